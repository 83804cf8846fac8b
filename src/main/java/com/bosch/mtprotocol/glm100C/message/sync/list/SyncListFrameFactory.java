package com.bosch.mtprotocol.glm100C.message.sync.list;

import com.bosch.mtprotocol.MtFrame;
import com.bosch.mtprotocol.MtFrameFactory;
import com.bosch.mtprotocol.MtMessage;
import com.bosch.mtprotocol.glm100C.MtFrameConstants;
import com.bosch.mtprotocol.glm100C.frame.MtRequestFrame;

/**
 * Builds the request frame that asks the device for a range of list entries, given as a start and
 * an end index of one byte each.
 */
public class SyncListFrameFactory implements MtFrameFactory, MtFrameConstants {

    /*
     * (non-Javadoc)
     * @see
     * com.bosch.mtprotocol.MtFrameFactory#createFrame(com.bosch.mtprotocol
     * .MtMessage)
     */
        @Override
        public MtFrame createFrame(MtMessage message) {
            if (message instanceof SyncListOutputMessage) {
                final SyncListOutputMessage syncListMessage = (SyncListOutputMessage) message;

                final MtRequestFrame frame = new MtRequestFrame(MAX_PAYLOAD_SIZE);
                frame.setFrameMode(FRAME_MODE_REQUEST_LONG);
                frame.setCommand(CMD_SYNC_LIST);

                // This is the check for the valid data of object
                if (this.isValidMessage(syncListMessage)) {
                    // indexInputFrom and indexInputTo
                    frame.pushUint8ToData(
                            (byte) syncListMessage.getIndexFrom());
                    frame.pushUint8ToData(
                            (byte) syncListMessage.getIndexTo());
                    return frame;
                }
            }
            // Reached both for a message of another type and for an invalid index range, so the
            // caller cannot tell the two apart.
            throw new IllegalArgumentException(
                            "Can't create MtFrame from " + message);
        }

        /**
         * Runs the validation to the object SyncListOutputMessage
         *
         * @param message
         *            Message object for validation
         * @return true if the object is valid, otherwise false
         */
        private boolean isValidMessage(SyncListOutputMessage message) {
                // indexFrom needs no upper check of its own: it must be at least 0 and at most
                // indexTo, which is itself at most 255, so both fit one unsigned byte. An equal
                // pair such as 5 and 5 is valid and asks for one entry.
                return message.getIndexTo() >= 0 && message.getIndexTo() <= 255 &&
                        message.getIndexFrom() >= 0 && message.getIndexTo() >= message.getIndexFrom();
    }
}
