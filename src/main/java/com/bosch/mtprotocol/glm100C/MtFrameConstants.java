package com.bosch.mtprotocol.glm100C;

/**
 * Frame layout and command numbers.
 * <p>
 * A request frame is {@code [mode][command][length][payload ...][crc]}. The mode byte has its
 * highest bit set; 192 marks a request with a length byte and a payload, to be answered with a
 * response frame. A response frame is {@code [status][length][payload ...][crc]}; its status byte
 * has the highest bit clear and is 0 when the request was carried out. The length counts the
 * payload bytes only (0 to 255). The crc is a CRC-8 (polynomial 0x07, start value 0xFF) over all
 * bytes before it. Numbers of more than one byte go least significant byte first, floats as IEEE
 * 754 single precision.
 * <p>
 * The app sends requests and the device answers them. A device in auto-sync mode also sends
 * requests of its own (a sync or EDC report) when a measurement is taken on it; the app answers
 * those with an empty response. A thermo detector reports each measurement, and the picture of
 * it, the same way.
 */
public interface MtFrameConstants {

	/**
	 * The length byte can hold at most 255, so no payload is larger; MtBaseFrame refuses a bigger
	 * buffer.
	 */
	int MAX_PAYLOAD_SIZE = 255;

	/** Set in the first byte of every request frame, clear in every response frame. */
	int FRAME_TYPE_REQUEST = 0x80;

	/** Request with a length byte and payload, expecting a response. */
	int FRAME_MODE_REQUEST_LONG = 192;

	/**
	 * Applied most significant bit first; with start value 0xFF the single byte 0x00 gives 0xF3.
	 */
	int CRC8_POLYNOMIAL = 0x07;

	int CRC8_INITIAL_VALUE = 0xFF;

	// Response status codes
	int STATUS_OK = 0;
	/**
	 * Sent back for a device report with a wrong checksum; a response carrying it makes the
	 * request go out again.
	 */
	int STATUS_CRC_ERROR = 2;
	/**
	 * Sent back for a device report whose command has no registered factory.
	 */
	int STATUS_UNKNOWN_COMMAND = 3;
	/**
	 * Sent back when the registered factory can't read the report's payload.
	 */
	int STATUS_INVALID_DATA = 4;

	// Commands
	/** Range of list entries; payload: first and last index (1 byte each). */
	byte CMD_SYNC_LIST = 81;
	/** Read the device settings; no payload, the response carries the settings. */
	byte CMD_GET_SETTINGS = 83;
	/** Write the device settings; the response is empty. */
	byte CMD_SET_SETTINGS = 84;
	/** Sync: set the mode and auto-sync, or trigger; the response and the device reports carry the sync state. */
	byte CMD_SYNC = 85;
	/** EDC: set the device mode and auto-sync; the response and the device reports carry an EDC state. */
	byte CMD_EDC = 86;
	/** EDC: press a button of the device remotely; the response carries the resulting EDC state. */
	byte CMD_EDC_REMOTE_TRIGGER = 87;
	/** Thermo detector report: a measurement; see GISMeasurementMessage. */
	byte CMD_GIS_MEASUREMENT = 90;
	/** Thermo detector report: one segment of the picture of a measurement; see GISPictureSegmentMessage. */
	byte CMD_GIS_PICTURE_SEGMENT = 91;
}
