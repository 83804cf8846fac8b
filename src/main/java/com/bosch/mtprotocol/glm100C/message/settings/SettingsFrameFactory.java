/*
 * Builds long-mode request frames for the settings. A GetSettingsMessage becomes a frame with an
 * empty payload. A SettingsMessage becomes a five-byte payload: flags byte, angle unit,
 * measurement unit and 16-bit list index. Any other message is rejected. SettingsMessageFactory
 * also uses FlagsByte to read the answer, so changing it changes both directions.
 */
package com.bosch.mtprotocol.glm100C.message.settings;

import com.bosch.mtprotocol.MtFrame;
import com.bosch.mtprotocol.MtFrameFactory;
import com.bosch.mtprotocol.MtMessage;
import com.bosch.mtprotocol.glm100C.MtFrameConstants;
import com.bosch.mtprotocol.glm100C.frame.MtRequestFrame;
import com.bosch.mtprotocol.type.field.BitField;
import com.bosch.mtprotocol.type.field.Field;

/**
 * Builds the frames that read and write the settings; see {@link SettingsMessage} for the
 * payload.
 */
public class SettingsFrameFactory implements MtFrameFactory, MtFrameConstants {

	@Override
	public MtFrame createFrame(MtMessage message) {
		if (message instanceof GetSettingsMessage) {
			// A read request carries no payload, so the frame is sized 0.
			final MtRequestFrame frame = new MtRequestFrame(0);
			frame.setFrameMode(FRAME_MODE_REQUEST_LONG);
			frame.setCommand(CMD_GET_SETTINGS);
			return frame;
		}
		if (message instanceof SettingsMessage) {
			final SettingsMessage settings = (SettingsMessage) message;
			// 1 flags byte + 2 unit bytes + 2 index bytes = 5.
			final MtRequestFrame frame = new MtRequestFrame(5);
			frame.setFrameMode(FRAME_MODE_REQUEST_LONG);
			frame.setCommand(CMD_SET_SETTINGS);

			final FlagsByte flags = new FlagsByte();
			flags.spiritLevel.setValue(settings.getSpiritLevelEnabled());
			flags.dispRotation.setValue(settings.getDispRotationEnabled());
			flags.speaker.setValue(settings.getSpeakerEnabled());
			flags.laserPointer.setValue(settings.getLaserPointerEnabled());
			flags.backlightMode.setValue(settings.getBacklightMode());
			frame.pushUint8ToData(flags.getByte());
			frame.pushUint8ToData((byte) settings.getAngleUnit());
			frame.pushUint8ToData((byte) settings.getMeasurementUnit());
			// The list index is sent even though the device ignores it on write, which keeps the
			// payload at five bytes.
			frame.pushUint16ToData(settings.getLastUsedListIndex());
			return frame;
		}
		throw new IllegalArgumentException("Can't create MtFrame from " + message);
	}

	/**
	 * Spirit level, display rotation, speaker, laser pointer (1 bit each), backlight mode (2 bits),
	 * two reserved bits.
	 */
	public static class FlagsByte extends BitField {
		private static final long serialVersionUID = 1L;
		/**
		 * The widths 1 + 1 + 1 + 1 + 2 + 2 make one byte. Backlight mode gets 2 bits, so it holds
		 * 0 to 3.
		 */
		public Field spiritLevel = new Field(this, 1);
		public Field dispRotation = new Field(this, 1);
		public Field speaker = new Field(this, 1);
		public Field laserPointer = new Field(this, 1);
		public Field backlightMode = new Field(this, 2);
		public Field reserved = new Field(this, 2);
	}
}
