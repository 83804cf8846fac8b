/*
 * Decodes an EDC state frame into an EDCInputMessage by reading its payload front to back. A mode
 * byte and a status byte are split into bit fields, then come the 16-bit measurement id and three
 * floats. Frames that are not base frames are rejected.
 */
package com.bosch.mtprotocol.glm100C.message.edc;

import com.bosch.mtprotocol.MtFrame;
import com.bosch.mtprotocol.MtMessage;
import com.bosch.mtprotocol.MtMessageFactory;
import com.bosch.mtprotocol.glm100C.frame.MtBaseFrame;
import com.bosch.mtprotocol.type.field.BitField;
import com.bosch.mtprotocol.type.field.Field;

/**
 * Reads an EDC state; see {@link EDCInputMessage} for the payload.
 */
public class EDCMessageFactory implements MtMessageFactory {

	@Override
	public MtMessage createMessage(MtFrame frame) {
		if (!(frame instanceof MtBaseFrame)) {
			throw new IllegalArgumentException("Can't create EDCInputMessage from " + frame);
		}
		final MtBaseFrame baseFrame = (MtBaseFrame) frame;
		// Reset comes before the first pop. The pops below must keep the payload order, since
		// moving one shifts every field after it.
		baseFrame.reset();

		final EDCInputMessage message = new EDCInputMessage();

		final ModeByte mode = new ModeByte();
		mode.setByte(baseFrame.popUint8FromPayloadData());
		message.setDevMode(mode.devMode.getValue());
		message.setRefEdge(mode.refEdge.getValue());

		final StatusByte status = new StatusByte();
		status.setByte(baseFrame.popUint8FromPayloadData());
		message.setLaserOn(status.laserOn.getValue());
		message.setConfigUnits(status.configUnits.getValue());

		// 1 + 1 + 2 + 3 × 4 = 16 bytes, matching PAYLOAD_SIZE.
		message.setMeasID(baseFrame.popUint16FromPayloadData());
		message.setResult(baseFrame.popFloatFromPayloadData());
		message.setComp1(baseFrame.popFloatFromPayloadData());
		message.setComp2(baseFrame.popFloatFromPayloadData());
		return message;
	}

	/**
	 * Device mode (6 bits), reference edge (2 bits).
	 */
	public static class ModeByte extends BitField {
		private static final long serialVersionUID = 1L;
		/**
		 * The mode and status bytes each add up to eight bits (6 + 2 and 1 + 3 + 4).
		 */
		public Field devMode = new Field(this, 6);
		public Field refEdge = new Field(this, 2);
	}

	/**
	 * Laser on (1 bit), config units (3 bits), four reserved bits.
	 */
	public static class StatusByte extends BitField {
		private static final long serialVersionUID = 1L;
		public Field laserOn = new Field(this, 1);
		public Field configUnits = new Field(this, 3);
		public Field reserved = new Field(this, 4);
	}
}
