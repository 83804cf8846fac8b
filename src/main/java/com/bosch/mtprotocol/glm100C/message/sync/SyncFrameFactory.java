/*
 * Builds the sync request as a long-mode frame with a three-byte payload. The payload is a control
 * byte packing sync control and switch mode, the mode byte, and a reference byte packing the
 * distance and angle references. Any message other than SyncOutputMessage is rejected.
 */
package com.bosch.mtprotocol.glm100C.message.sync;

import com.bosch.mtprotocol.MtFrame;
import com.bosch.mtprotocol.MtFrameFactory;
import com.bosch.mtprotocol.MtMessage;
import com.bosch.mtprotocol.glm100C.MtFrameConstants;
import com.bosch.mtprotocol.glm100C.frame.MtRequestFrame;
import com.bosch.mtprotocol.type.field.BitField;
import com.bosch.mtprotocol.type.field.Field;

/**
 * Builds the sync request frame; see {@link SyncOutputMessage} for the payload.
 */
public class SyncFrameFactory implements MtFrameFactory, MtFrameConstants {

	@Override
	public MtFrame createFrame(MtMessage message) {
		if (!(message instanceof SyncOutputMessage)) {
			throw new IllegalArgumentException("Can't create MtFrame from " + message);
		}
		final SyncOutputMessage syncMessage = (SyncOutputMessage) message;

		// Sized for the three bytes pushed below, in that order.
		final MtRequestFrame frame = new MtRequestFrame(3);
		frame.setFrameMode(FRAME_MODE_REQUEST_LONG);
		frame.setCommand(CMD_SYNC);

		final ControlByte control = new ControlByte();
		control.syncControl.setValue(syncMessage.getSyncControl());
		control.switchMode.setValue(syncMessage.getSwitchMode());
		frame.pushUint8ToData(control.getByte());

		// Only the low eight bits of the mode go out.
		frame.pushUint8ToData((byte) syncMessage.getMode());

		final ReferenceByte references = new ReferenceByte();
		references.distReference.setValue(syncMessage.getDistReference());
		references.angleReference.setValue(syncMessage.getAngleReference());
		frame.pushUint8ToData(references.getByte());

		return frame;
	}

	/**
	 * Sync control (2 bits), switch mode (2 bits), four reserved bits.
	 */
	public static class ControlByte extends BitField {
		private static final long serialVersionUID = 1L;
		/**
		 * Two-bit fields take 0 to 3, and 2 + 2 + 4 fills one byte.
		 */
		public Field syncControl = new Field(this, 2);
		public Field switchMode = new Field(this, 2);
		public Field reserved = new Field(this, 4);
	}

	/**
	 * Distance reference (2 bits), angle reference (2 bits), four reserved bits.
	 */
	public static class ReferenceByte extends BitField {
		private static final long serialVersionUID = 1L;
		/**
		 * Same split as the control byte: 2 + 2 bits of references and four reserved bits.
		 */
		public Field distReference = new Field(this, 2);
		public Field angleReference = new Field(this, 2);
		public Field reserved = new Field(this, 4);
	}
}
