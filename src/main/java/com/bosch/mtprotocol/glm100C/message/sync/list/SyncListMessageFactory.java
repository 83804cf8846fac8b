/*
 * Builds a SyncListInputMessage from a received frame: two payload bytes give an index range, then
 * one sync record per index is parsed from the same frame.
 */
package com.bosch.mtprotocol.glm100C.message.sync.list;

import com.bosch.mtprotocol.MtFrame;
import com.bosch.mtprotocol.MtMessage;
import com.bosch.mtprotocol.MtMessageFactory;
import com.bosch.mtprotocol.glm100C.frame.MtBaseFrame;
import com.bosch.mtprotocol.glm100C.message.sync.SyncInputMessage;
import com.bosch.mtprotocol.glm100C.message.sync.SyncMessageFactory;
import com.bosch.mtprotocol.util.CastUtil;

public class SyncListMessageFactory implements MtMessageFactory {

	@Override
	public MtMessage createMessage(MtFrame frame) {
		if (!(frame instanceof MtBaseFrame)) {
			throw new IllegalArgumentException("Can't create SyncListInputMessage from " + frame);
		}
		final MtBaseFrame baseFrame = (MtBaseFrame) frame;
		baseFrame.reset();

		final SyncListInputMessage message = new SyncListInputMessage();
		message.setIndexFrom(CastUtil.uByteToInt(baseFrame.popUint8FromPayloadData()));
		message.setIndexTo(CastUtil.uByteToInt(baseFrame.popUint8FromPayloadData()));

		// The range is inclusive: from 3 to 5 parses three records, while a to-index below the
		// from-index parses none and leaves the list empty.
		for (int i = message.getIndexFrom(); i <= message.getIndexTo(); ++i) {
			// Each call gets the same frame, so records are taken in payload order.
			final SyncInputMessage syncMessage = new SyncMessageFactory().createSyncInputMessage(baseFrame);

			message.getSyncContainers().add(syncMessage);
		}

		return message;
	}
}
