/*
 * Decodes the device's settings answer into a SettingsMessage. It reads the same five-byte layout
 * that SettingsFrameFactory writes and reuses its FlagsByte for the first byte.
 */
package com.bosch.mtprotocol.glm100C.message.settings;

import com.bosch.mtprotocol.MtFrame;
import com.bosch.mtprotocol.MtMessage;
import com.bosch.mtprotocol.MtMessageFactory;
import com.bosch.mtprotocol.glm100C.frame.MtBaseFrame;
import com.bosch.mtprotocol.util.CastUtil;

/**
 * Reads the settings the device sends; see {@link SettingsMessage} for the payload.
 */
public class SettingsMessageFactory implements MtMessageFactory {

	@Override
	public MtMessage createMessage(MtFrame frame) {
		if (!(frame instanceof MtBaseFrame)) {
			throw new IllegalArgumentException("Can't create SettingsMessage from " + frame);
		}
		final MtBaseFrame baseFrame = (MtBaseFrame) frame;
		// Reset before the pops, which must follow the payload order: flags, angle unit,
		// measurement unit, list index.
		baseFrame.reset();

		final SettingsMessage settings = new SettingsMessage();
		final SettingsFrameFactory.FlagsByte flags = new SettingsFrameFactory.FlagsByte();
		flags.setByte(baseFrame.popUint8FromPayloadData());
		settings.setSpiritLevelEnabled(flags.spiritLevel.getValue());
		settings.setDispRotationEnabled(flags.dispRotation.getValue());
		settings.setSpeakerEnabled(flags.speaker.getValue());
		settings.setLaserPointerEnabled(flags.laserPointer.getValue());
		settings.setBacklightMode(flags.backlightMode.getValue());
		// The unit bytes are widened as unsigned, so a byte held as -1 is stored as 255.
		settings.setAngleUnit(CastUtil.uByteToInt(baseFrame.popUint8FromPayloadData()));
		settings.setMeasurementUnit(CastUtil.uByteToInt(baseFrame.popUint8FromPayloadData()));
		settings.setLastUsedListIndex(baseFrame.popUint16FromPayloadData());
		return settings;
	}
}
