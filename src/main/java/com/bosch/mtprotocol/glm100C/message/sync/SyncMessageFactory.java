package com.bosch.mtprotocol.glm100C.message.sync;

import com.bosch.mtprotocol.MtFrame;
import com.bosch.mtprotocol.MtMessage;
import com.bosch.mtprotocol.MtMessageFactory;
import com.bosch.mtprotocol.glm100C.frame.MtBaseFrame;
import com.bosch.mtprotocol.type.field.BitField;
import com.bosch.mtprotocol.type.field.Field;
import com.bosch.mtprotocol.util.CastUtil;

/**
 * Reads the sync state of the device; see {@link SyncInputMessage} for the payload.
 */
public class SyncMessageFactory implements MtMessageFactory {

	@Override
	public MtMessage createMessage(MtFrame frame) {
		// A null frame fails the instanceof check too and throws here.
		if (!(frame instanceof MtBaseFrame)) {
			throw new IllegalArgumentException("Can't create SyncInputMessage from " + frame);
		}
		final MtBaseFrame baseFrame = (MtBaseFrame) frame;
		// Only the single-message path rewinds. createSyncInputMessage reads from wherever the
		// frame stands.
		baseFrame.reset();
		return createSyncInputMessage(baseFrame);
	}

	/**
	 * Reads one sync state from the current read position of the frame and moves the position
	 * past it.
	 */
	public SyncInputMessage createSyncInputMessage(MtBaseFrame frame) {
		final SyncInputMessage message = new SyncInputMessage();

		message.setMode(CastUtil.uByteToInt(frame.popUint8FromPayloadData()));

		final StateByte state = new StateByte();
		// Example: 0xA5 gives calc indicator 5, distance reference 0, angle reference 1, laser on
		// 1.
		state.setByte(frame.popUint8FromPayloadData());
		message.setCalcIndicator(state.calcIndicator.getValue());
		message.setDistReference(state.distReference.getValue());
		message.setAngleReference(state.angleReference.getValue());
		message.setLaserOn(state.laserOn.getValue());

		// uByteToInt keeps these as 0 to 255 rather than negative for bytes above 0x7F.
		message.setConfigUnits(CastUtil.uByteToInt(frame.popUint8FromPayloadData()));
		message.setErrors(CastUtil.uByteToInt(frame.popUint8FromPayloadData()));
		message.setSoc(CastUtil.uByteToInt(frame.popUint8FromPayloadData()));
		// signed: the temperature may be below zero
		message.setTemperature(frame.popUint8FromPayloadData());
		message.setMeasListIndex(frame.popUint16FromPayloadData());
		message.setTimestamp(frame.popUint32FromPayloadData());
		message.setResult(frame.popFloatFromPayloadData());
		message.setDistance1(frame.popFloatFromPayloadData());
		message.setDistance2(frame.popFloatFromPayloadData());
		message.setDistance3(frame.popFloatFromPayloadData());
		message.setAngle(frame.popFloatFromPayloadData());

		return message;
	}

	/**
	 * Calc indicator (3 bits), distance reference (2 bits), angle reference (2 bits), laser on (1
	 * bit).
	 */
	public static class StateByte extends BitField {
		private static final long serialVersionUID = 1L;
		/**
		 * Fields take bits from the lowest up, so calc indicator is bits 0-2 and laser on is bit
		 * 7. Keep this order.
		 */
		public Field calcIndicator = new Field(this, 3);
		public Field distReference = new Field(this, 2);
		public Field angleReference = new Field(this, 2);
		public Field laserOn = new Field(this, 1);
	}
}
