/*
 * Decodes the thermo detector's own reports, choosing the parser by the frame's command. A
 * measurement is a state byte, a 16-bit id and eleven floats. A picture segment is a six-byte
 * header followed by picture bytes. Each parser reads the payload in order and throws
 * IllegalArgumentException on a value it can't accept, so the caller gets a complete message or
 * none.
 */
package com.bosch.mtprotocol.glm100C.message.gis;

import com.bosch.mtprotocol.MtFrame;
import com.bosch.mtprotocol.MtMessage;
import com.bosch.mtprotocol.MtMessageFactory;
import com.bosch.mtprotocol.glm100C.MtFrameConstants;
import com.bosch.mtprotocol.glm100C.frame.MtBaseFrame;
import com.bosch.mtprotocol.type.field.BitField;
import com.bosch.mtprotocol.type.field.Field;

/**
 * Reads the reports of the thermo detector: a {@link GISMeasurementMessage} or a
 * {@link GISPictureSegmentMessage}, by the command of the frame.
 */
public class GISMessageFactory implements MtMessageFactory, MtFrameConstants {

	@Override
	public MtMessage createMessage(MtFrame frame) {
		if (!(frame instanceof MtBaseFrame)) {
			throw new IllegalArgumentException("Can't create a thermo detector message from " + frame);
		}
		final MtBaseFrame baseFrame = (MtBaseFrame) frame;
		// Reset once here, before either parser pops its first byte.
		baseFrame.reset();
		switch (baseFrame.getCommand()) {
			case CMD_GIS_MEASUREMENT:
				return createMeasurement(baseFrame);
			case CMD_GIS_PICTURE_SEGMENT:
				return createPictureSegment(baseFrame);
			default:
				throw new IllegalArgumentException("Not a thermo detector report: " + frame);
		}
	}

	private static GISMeasurementMessage createMeasurement(MtBaseFrame frame) {
		final GISMeasurementMessage message = new GISMeasurementMessage();

		final StateByte state = new StateByte();
		state.setByte(frame.popUint8FromPayloadData());
		// The mode field has 3 bits, so 0 to 7 can arrive. Modes 4 to 7 are unused and are
		// rejected before anything is stored, e.g. a mode of 5 throws.
		if (state.measMode.getValue() > GISMeasurementMessage.MAX_MEAS_MODE) {
			throw new IllegalArgumentException("Unknown measurement mode " + state.measMode.getValue());
		}
		message.setMeasMode(state.measMode.getValue());
		message.setMeasAlarm(state.alarm.getValue());
		message.setWarnAmbTemp(state.warnAmbTemp.getValue());
		message.setWarnHumidity(state.warnHumidity.getValue());
		message.setWarnDewPoint(state.warnDewPoint.getValue());

		message.setMeasID(frame.popUint16FromPayloadData());
		// Each float goes through popValue, so the first NaN or infinite value aborts the whole
		// message.
		message.setTempIR(popValue(frame));
		message.setTempIRMin(popValue(frame));
		message.setTempIRMax(popValue(frame));
		message.setTempIRAvg(popValue(frame));
		message.setTempAmb(popValue(frame));
		message.setHumidity(popValue(frame));
		message.setTempDewPoint(popValue(frame));
		message.setTempK(popValue(frame));
		message.setEmissionDegree(popValue(frame));
		message.setScaleValue(popValue(frame));
		message.setThermalLeakDelta(popValue(frame));
		return message;
	}

	/**
	 * @throws IllegalArgumentException if the value is not a finite number
	 */
	private static float popValue(MtBaseFrame frame) {
		float value = frame.popFloatFromPayloadData();
		if (Float.isNaN(value) || Float.isInfinite(value)) {
			throw new IllegalArgumentException("Invalid value " + value);
		}
		return value;
	}

	private static GISPictureSegmentMessage createPictureSegment(MtBaseFrame frame) {
		final GISPictureSegmentMessage message = new GISPictureSegmentMessage();
		message.setMeasID(frame.popUint16FromPayloadData());
		message.setSegmentIndex(frame.popUint16FromPayloadData());
		message.setSegmentCount(frame.popUint16FromPayloadData());
		// This is checked after the header is read. Index 3 of count 3 throws, as does a count of
		// 0 with index 0. A segment with no bytes left after the six header bytes also throws.
		if (message.getSegmentIndex() >= message.getSegmentCount() || frame.getRemainingPayloadSize() == 0) {
			throw new IllegalArgumentException("Invalid picture segment: " + message);
		}
		// The array is sized from the remaining payload once, before the loop pops the bytes one
		// by one into it.
		final byte[] data = new byte[frame.getRemainingPayloadSize()];
		for (int i = 0; i < data.length; i++) {
			data[i] = frame.popUint8FromPayloadData();
		}
		message.setData(data);
		return message;
	}

	/**
	 * Measurement mode (3 bits), alarm (1 bit), ambient temperature, humidity and dew point
	 * warnings (1 bit each), one reserved bit.
	 */
	public static class StateByte extends BitField {
		private static final long serialVersionUID = 1L;
		/**
		 * The widths 3 + 1 + 1 + 1 + 1 + 1 make one byte, in the bit order documented for the
		 * measurement payload.
		 */
		public Field measMode = new Field(this, 3);
		public Field alarm = new Field(this, 1);
		public Field warnAmbTemp = new Field(this, 1);
		public Field warnHumidity = new Field(this, 1);
		public Field warnDewPoint = new Field(this, 1);
		public Field reserved = new Field(this, 1);
	}
}
