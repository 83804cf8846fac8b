package com.bosch.mtprotocol.glm100C.message.gis;

import com.bosch.mtprotocol.MtMessage;

/**
 * One segment of the picture (a JPEG) that the thermo detector took with a measurement. The
 * detector reports the segments in order with command
 * {@link com.bosch.mtprotocol.glm100C.MtFrameConstants#CMD_GIS_PICTURE_SEGMENT}, each after the
 * app answered the one before. Payload:
 * <ol>
 * <li>measurement id (2 bytes) of the {@link GISMeasurementMessage} the picture belongs to</li>
 * <li>segment index (2 bytes), counting from 0</li>
 * <li>segment count (2 bytes): the segments of the whole picture</li>
 * <li>the picture bytes of the segment: the rest of the payload, at least one byte</li>
 * </ol>
 * A segment without picture bytes, or whose index is not below the count, is invalid.
 */
public class GISPictureSegmentMessage implements MtMessage {

	/** Payload bytes before the picture bytes. */
	public static final int HEADER_SIZE = 6;

	/**
	 * Matches the id of the measurement the picture was taken with.
	 */
	private int measID;

	/**
	 * Counts from 0; toString shows it plus one, e.g. index 0 of 3 reads "segment 1 of 3".
	 */
	private int segmentIndex;

	private int segmentCount;

	/**
	 * At least one byte when built by the factory; null until set, which toString shows as 0
	 * bytes.
	 */
	private byte[] data;

	public int getMeasID() {
		return measID;
	}

	public void setMeasID(int measID) {
		this.measID = measID;
	}

	public int getSegmentIndex() {
		return segmentIndex;
	}

	public void setSegmentIndex(int segmentIndex) {
		this.segmentIndex = segmentIndex;
	}

	public int getSegmentCount() {
		return segmentCount;
	}

	public void setSegmentCount(int segmentCount) {
		this.segmentCount = segmentCount;
	}

	public byte[] getData() {
		return data;
	}

	/**
	 * The array is kept as given; later changes by the caller show in the message.
	 */
	public void setData(byte[] data) {
		this.data = data;
	}

	@Override
	public String toString() {
		return "GISPictureSegmentMessage[measID=" + measID + ", segment " + (segmentIndex + 1) + " of " + segmentCount
				+ ", " + (data != null ? data.length : 0) + " bytes]";
	}
}
