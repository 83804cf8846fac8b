/*
 * Builds the request frame that carries a ClearCalibrationEventsMessage: a long request with a
 * fixed command byte and a one-byte payload holding the message's clear-events flag in a bit
 * field.
 */
package com.bosch.mtprotocol.linelaser.message.ClearCalibrationEvents;

import com.bosch.mtprotocol.MtFrame;
import com.bosch.mtprotocol.MtFrameFactory;
import com.bosch.mtprotocol.MtMessage;
import com.bosch.mtprotocol.glm100C.MtFrameConstants;
import com.bosch.mtprotocol.glm100C.frame.MtRequestFrame;
import com.bosch.mtprotocol.type.field.BitField;
import com.bosch.mtprotocol.type.field.Field;

public class ClearCalibrationEventsFrameFactory implements MtFrameFactory, MtFrameConstants {

    /*
     * (non-Javadoc)
     * @see
     * com.bosch.mtprotocol.MtFrameFactory#createFrame(com.bosch.mtprotocol
     * .MtMessage)
     */
    @Override
    public MtFrame createFrame(MtMessage message) {
        // Null or any other message type is rejected with IllegalArgumentException.
        if (!(message instanceof ClearCalibrationEventsMessage)) {
            throw new IllegalArgumentException("Can't create MtFrame from " + message);
        }

        final ClearCalibrationEventsMessage gclClearCalibrationEventsMessage = (ClearCalibrationEventsMessage) message;

        final MtRequestFrame frame = new MtRequestFrame(MAX_PAYLOAD_SIZE);
        frame.setFrameMode(FRAME_MODE_REQUEST_LONG);
        frame.setCommand((byte) 78);

        final ClearCalEventsMessageFlags commonGCLFlags = new ClearCalEventsMessageFlags();

        // Only clearEvents is set; the reserved bits keep whatever value the new bit field starts
        // with.
        commonGCLFlags.clearEvents.setValue(gclClearCalibrationEventsMessage.getClearEvents());
        frame.pushUint8ToData(commonGCLFlags.getByte());

        return frame;
    }

    /**
     * A 1-bit and a 7-bit field, 8 bits in all, matching the single byte pushed into the payload.
     */
    class ClearCalEventsMessageFlags extends BitField {

        public Field clearEvents = new Field(this, 1);

        public Field reserved = new Field(this, 7);
    }
}
