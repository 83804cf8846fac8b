/*
 * Decodes one raw advertisement, once and in the constructor, into fields that the getters then
 * only read back. parse walks the length-prefixed structures and hands the manufacturer block to
 * parseManufacturerData, which fills the status byte, the charge state, the address and the serial
 * and tool numbers. The name the system reports is kept only as a fallback for getDisplayName, and
 * isConnectable uses the status bit when there is one and otherwise asks only for a name. A null
 * record leaves every parsed field unset, so display name and connectability then rest on the
 * system name alone.
 */
package com.bosch.measuringmaster.bluetooth.impl;

import com.bosch.measuringmaster.bluetooth.MTDeviceParser;
import com.bosch.mtprotocol.type.field.BitField;
import com.bosch.mtprotocol.type.field.Field;
import com.bosch.mtprotocol.util.CastUtil;

import java.nio.charset.Charset;
import java.util.Locale;
import java.util.UUID;

/**
 * Reads a BLE advertisement: a list of structures {@code [length][type][data ...]}. It takes the
 * local name (types 0x08, 0x09), the first service UUID (0x02, 0x03: 16 bit; 0x06, 0x07: 128 bit)
 * and the manufacturer data (0xFF), which a measuring tool fills as follows:
 * <ol>
 * <li>company id (2 bytes)</li>
 * <li>status: bit 0 connectable, bit 1 tool locked, bit 2 wake-up allowed, bit 3 backup supply
 * low</li>
 * <li>charge state of the main supply in percent</li>
 * <li>MAC address (6 bytes, first byte of the written form first)</li>
 * <li>serial number: length byte, ASCII</li>
 * <li>bare tool number: length byte, ASCII</li>
 * </ol>
 * Without manufacturer data a device counts as connectable when it has a name.
 */
public class MTDeviceParserImpl implements MTDeviceParser {

    private static final int TYPE_SERVICE_UUIDS_16_INCOMPLETE = 0x02;
    private static final int TYPE_SERVICE_UUIDS_16 = 0x03;
    private static final int TYPE_SERVICE_UUIDS_128_INCOMPLETE = 0x06;
    private static final int TYPE_SERVICE_UUIDS_128 = 0x07;
    private static final int TYPE_SHORT_NAME = 0x08;
    private static final int TYPE_COMPLETE_NAME = 0x09;
    private static final int TYPE_MANUFACTURER_DATA = 0xFF;

    private static final Charset ASCII = Charset.forName("US-ASCII");

    /**
     * Name the platform reports for the device; used only when the advertisement carries no
     * non-empty name.
     */
    private final String systemName;

    private String advertisingName;
    private UUID serviceUUID;
    /**
     * Set only when the manufacturer block holds at least the status and charge bytes; it decides
     * which rule isConnectable uses.
     */
    private boolean hasManufacturerData;
    private final StatusByte status = new StatusByte();
    /**
     * Stays -1 until a manufacturer block with a charge byte has been parsed.
     */
    private int mainSupplyChargeState = -1;
    private String macAddress;
    private String serialNr;
    private String bareToolNr;

    public MTDeviceParserImpl(String systemName, byte[] scanRecord) {
        this.systemName = systemName;
        // A null record is skipped, leaving all parsed fields at their defaults.
        if (scanRecord != null) {
            parse(scanRecord);
        }
    }

    private void parse(byte[] record) {
        int position = 0;
        while (position < record.length) {
            // The length byte counts the type byte plus the data, so a structure takes 1 + length
            // bytes; e.g. {0x03, 0x09, 'A', 'B'} has length 3, type 0x09 and data "AB", and the
            // next structure starts at index 4.
            int length = CastUtil.uByteToInt(record[position]);
            // A zero length ends the useful part of the record, and a structure running past the
            // array end is cut off; at either, parsing stops and keeps what was read so far.
            if (length == 0 || position + 1 + length > record.length) {
                return;
            }
            int type = CastUtil.uByteToInt(record[position + 1]);
            int dataStart = position + 2;
            int dataLength = length - 1;
            switch (type) {
                case TYPE_SHORT_NAME:
                    // A short name is taken only while no name is known, but a complete name
                    // always overwrites, so the complete name wins whichever comes first.
                    if (advertisingName == null) {
                        advertisingName = new String(record, dataStart, dataLength, ASCII);
                    }
                    break;
                case TYPE_COMPLETE_NAME:
                    advertisingName = new String(record, dataStart, dataLength, ASCII);
                    break;
                case TYPE_SERVICE_UUIDS_16:
                case TYPE_SERVICE_UUIDS_16_INCOMPLETE:
                    // Only the first UUID of the first UUID list is kept; later lists and entries
                    // are ignored.
                    if (serviceUUID == null && dataLength >= 2) {
                        // Advertised UUIDs are little-endian: bytes 0x0F 0x18 give 0x180F, which
                        // is placed into the Bluetooth base UUID as
                        // 0000180f-0000-1000-8000-00805f9b34fb.
                        int shortUuid = CastUtil.uByteToInt(record[dataStart])
                                | (CastUtil.uByteToInt(record[dataStart + 1]) << 8);
                        serviceUUID = UUID.fromString(String.format(Locale.ROOT,
                                "%08x-0000-1000-8000-00805f9b34fb", shortUuid));
                    }
                    break;
                case TYPE_SERVICE_UUIDS_128:
                case TYPE_SERVICE_UUIDS_128_INCOMPLETE:
                    if (serviceUUID == null && dataLength >= 16) {
                        serviceUUID = uuidFromLittleEndian(record, dataStart);
                    }
                    break;
                case TYPE_MANUFACTURER_DATA:
                    parseManufacturerData(record, dataStart, dataLength);
                    break;
                default:
                    break;
            }
            // Steps past the length byte and the structure; the loop ends exactly at the array end
            // or at one of the checks above.
            position += 1 + length;
        }
    }

    /**
     * The first eight bytes fill the low half from its least significant byte up and the next
     * eight the high half, so the last byte becomes the most significant byte of the UUID. The
     * long cast before the shift is needed, since an int shift by 32 or more would wrap around.
     */
    private static UUID uuidFromLittleEndian(byte[] data, int start) {
        long most = 0;
        long least = 0;
        for (int i = 0; i < 8; i++) {
            least |= (long) CastUtil.uByteToInt(data[start + i]) << (8 * i);
            most |= (long) CastUtil.uByteToInt(data[start + 8 + i]) << (8 * i);
        }
        return new UUID(most, least);
    }

    private void parseManufacturerData(byte[] record, int start, int length) {
        int end = start + length;
        // The two company id bytes are skipped without being read.
        int position = start + 2; // company id
        // Status and charge bytes must both follow; with fewer than four data bytes the block is
        // ignored and hasManufacturerData stays false.
        if (position + 2 > end) {
            return;
        }
        hasManufacturerData = true;
        status.setByte(record[position++]);
        mainSupplyChargeState = CastUtil.uByteToInt(record[position++]);
        // The address is set only when all six bytes remain; each byte becomes two upper-case hex
        // digits, giving e.g. "00:1A:2B:3C:4D:5E".
        if (position + 6 <= end) {
            StringBuilder address = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                if (i > 0) {
                    address.append(':');
                }
                address.append(String.format(Locale.ROOT, "%02X", CastUtil.uByteToInt(record[position + i])));
            }
            macAddress = address.toString();
            position += 6;
        }
        if (position < end) {
            // Each string's length byte is capped at the bytes left in the block: a length of 10
            // with 4 bytes left yields a 4-character string, and the next field then finds nothing
            // to read.
            int serialLength = Math.min(CastUtil.uByteToInt(record[position++]), end - position);
            serialNr = new String(record, position, serialLength, ASCII);
            position += serialLength;
        }
        if (position < end) {
            int toolLength = Math.min(CastUtil.uByteToInt(record[position++]), end - position);
            bareToolNr = new String(record, position, toolLength, ASCII);
        }
    }

    @Override
    public String getMacAddress() {
        return macAddress;
    }

    @Override
    public String getAdvertisingName() {
        return advertisingName;
    }

    /**
     * @return percent, or -1 if the advertisement does not tell
     */
    @Override
    public int getMainSupplyChargeState() {
        return mainSupplyChargeState;
    }

    /**
     * @return the advertised name, else the name the system knows
     */
    @Override
    public String getDisplayName() {
        // An empty advertised name counts as absent; the fallback may itself be null.
        return advertisingName != null && advertisingName.length() > 0 ? advertisingName : systemName;
    }

    @Override
    public String getSerialNr() {
        return serialNr;
    }

    @Override
    public String getBareToolNr() {
        return bareToolNr;
    }

    @Override
    public UUID getServiceUUID() {
        return serviceUUID;
    }

    @Override
    public boolean isELOWakeUpAllowed() {
        // The status getters read the bits parsed from manufacturer data; without such data they
        // report the StatusByte's initial state.
        return status.wakeUpAllowed.getValue() == 1;
    }

    @Override
    public boolean isToolLocked() {
        return status.toolLocked.getValue() == 1;
    }

    @Override
    public boolean isBackupSupplyLow() {
        return status.backupSupplyLow.getValue() == 1;
    }

    @Override
    public boolean isConnectable() {
        // With manufacturer data only the connectable bit counts, even when a name is present.
        if (hasManufacturerData) {
            return status.connectable.getValue() == 1;
        }
        // Otherwise any non-null display name, advertised or from the system, makes the device
        // connectable.
        return getDisplayName() != null;
    }

    /**
     * Connectable, tool locked, wake-up allowed, backup supply low (1 bit each), four reserved bits.
     */
    static class StatusByte extends BitField {
        private static final long serialVersionUID = 1L;
        /**
         * Declared in the order the class comment gives the bits, one bit each; the getters above
         * treat a value of 1 as set.
         */
        public Field connectable = new Field(this, 1);
        public Field toolLocked = new Field(this, 1);
        public Field wakeUpAllowed = new Field(this, 1);
        public Field backupSupplyLow = new Field(this, 1);
        public Field reserved = new Field(this, 4);
    }
}
