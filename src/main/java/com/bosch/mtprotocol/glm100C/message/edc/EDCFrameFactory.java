/*
 * Turns the two EDC request messages into long-mode request frames. The EDC message becomes a
 * three-byte payload: control byte, device mode and remote control data. The trigger message
 * becomes a one-byte payload holding the button number. Any other message is rejected.
 */
package com.bosch.mtprotocol.glm100C.message.edc;

import com.bosch.mtprotocol.MtFrame;
import com.bosch.mtprotocol.MtFrameFactory;
import com.bosch.mtprotocol.MtMessage;
import com.bosch.mtprotocol.glm100C.MtFrameConstants;
import com.bosch.mtprotocol.glm100C.frame.MtRequestFrame;
import com.bosch.mtprotocol.type.field.BitField;
import com.bosch.mtprotocol.type.field.Field;

/**
 * Builds the EDC request and the remote trigger frames; see {@link EDCOutputMessage} and
 * {@link EDCDoRemoteTriggerButtonMessage} for the payloads.
 */
public class EDCFrameFactory implements MtFrameFactory, MtFrameConstants {

	@Override
	public MtFrame createFrame(MtMessage message) {
		if (message instanceof EDCOutputMessage) {
			final EDCOutputMessage edcMessage = (EDCOutputMessage) message;

			// Sized for the three bytes pushed below, and the push order is the payload order.
			final MtRequestFrame frame = new MtRequestFrame(3);
			frame.setFrameMode(FRAME_MODE_REQUEST_LONG);
			frame.setCommand(CMD_EDC);

			final ControlByte control = new ControlByte();
			control.syncControl.setValue(edcMessage.getSyncControl());
			control.keypadBypass.setValue(edcMessage.getKeypadBypass());
			frame.pushUint8ToData(control.getByte());
			// These casts keep only the low eight bits, so a device mode of 60 goes out as is,
			// while 300 would go out as 44.
			frame.pushUint8ToData((byte) edcMessage.getDevMode());
			frame.pushUint8ToData((byte) edcMessage.getRemoteCtrlData());
			return frame;
		}
		if (message instanceof EDCDoRemoteTriggerButtonMessage) {
			final MtRequestFrame frame = new MtRequestFrame(1);
			frame.setFrameMode(FRAME_MODE_REQUEST_LONG);
			frame.setCommand(CMD_EDC_REMOTE_TRIGGER);
			frame.pushUint8ToData((byte) ((EDCDoRemoteTriggerButtonMessage) message).getButtonNumber());
			return frame;
		}
		throw new IllegalArgumentException("Can't create MtFrame from " + message);
	}

	/**
	 * Sync control (1 bit), keypad bypass (1 bit), six reserved bits.
	 */
	public static class ControlByte extends BitField {
		/**
		 * The widths 1 + 1 + 6 fill exactly one byte, declared in the bit order the EDC request
		 * documents.
		 */
		private static final long serialVersionUID = 1L;
		public Field syncControl = new Field(this, 1);
		public Field keypadBypass = new Field(this, 1);
		public Field reserved = new Field(this, 6);
	}
}
