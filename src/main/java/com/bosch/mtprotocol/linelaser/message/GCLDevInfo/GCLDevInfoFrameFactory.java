/*
 * Builds the request frame for a GCLDevInfoOutputMessage: a long request with a fixed command byte
 * and a one-byte payload holding the message's sub-command.
 */
package com.bosch.mtprotocol.linelaser.message.GCLDevInfo;

import com.bosch.mtprotocol.MtFrame;
import com.bosch.mtprotocol.MtFrameFactory;
import com.bosch.mtprotocol.MtMessage;
import com.bosch.mtprotocol.glm100C.MtFrameConstants;
import com.bosch.mtprotocol.glm100C.frame.MtRequestFrame;
import com.bosch.mtprotocol.type.field.BitField;
import com.bosch.mtprotocol.type.field.Field;

public class GCLDevInfoFrameFactory implements MtFrameFactory, MtFrameConstants {

    /*
     * (non-Javadoc)
     * @see
     * com.bosch.mtprotocol.MtFrameFactory#createFrame(com.bosch.mtprotocol
     * .MtMessage)
     */
    @Override
    public MtFrame createFrame(MtMessage message) {
        // Null or any other message type is rejected with IllegalArgumentException.
        if (!(message instanceof GCLDevInfoOutputMessage)) {
            throw new IllegalArgumentException("Can't create MtFrame from " + message);
        }

        final GCLDevInfoOutputMessage gclDevInfoMessage = (GCLDevInfoOutputMessage) message;

        final MtRequestFrame frame = new MtRequestFrame(MAX_PAYLOAD_SIZE);
        frame.setFrameMode(FRAME_MODE_REQUEST_LONG);
        frame.setCommand((byte) 70);

        final GCLDeviceInfo commonGCLFlags = new GCLDeviceInfo();

        commonGCLFlags.subCommand.setValue(gclDevInfoMessage.getSubCommand());
        // Exactly one payload byte is pushed; no other data follows it.
        frame.pushUint8ToData(commonGCLFlags.getByte());

        return frame;
    }

    /**
     * A single field spanning all 8 bits, so getByte returns the sub-command as the whole byte.
     */
    class GCLDeviceInfo extends BitField {

        public Field subCommand = new Field(this, 8);
    }
}
