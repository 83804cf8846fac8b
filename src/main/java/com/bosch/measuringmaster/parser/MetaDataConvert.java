package com.bosch.measuringmaster.parser;

import com.bosch.mtprotocol.type.UnionFloat;
import com.bosch.mtprotocol.type.UnionUint32;
import com.bosch.mtprotocol.type.field.Field;
import com.bosch.mtprotocol.util.CastUtil;

import java.nio.ByteBuffer;

/**
 * This class providing functionality to convert from byte[] to defined union types.
 */
public class MetaDataConvert {

    // ------------------------------------------------------------------------
    // Module Attributes
    // ------------------------------------------------------------------------

    /** The Payload data. */
    private ByteBuffer m_PayloadData;

    // ------------------------------------------------------------------------
    // Public Methods
    // ------------------------------------------------------------------------

    /**
     * The constructor of MetaDataConvert object.
     *
     * @param pui16payloadSize The Byte Buffer Size
     */
    public MetaDataConvert(int pui16payloadSize) {
        // Capacity is fixed. Pushing past it throws BufferOverflowException, and popping past it
        // after reset throws BufferUnderflowException.
        m_PayloadData = ByteBuffer.allocate(pui16payloadSize);
    }

    /**
     * This method storing uint8 data into payload data.
     *
     * @param ui8Value  The Uint8 Data
     */
    public void pushUint8ToData(byte ui8Value) {
        // Pushes and pops share one position, so reset must run between filling the buffer and
        // reading from it.
        m_PayloadData.put(ui8Value);
    }

    /**
     * This method providing pop out uint8 data from payload data
     *
     * @return The Uint8 Data
     */
    public byte popUint8FromPayloadData() {
        return m_PayloadData.get();
    }

    /**
     * This method providing pop out float(4 bytes) data from payload data
     *
     * @return The float Data
     */
    public float popFloatFromPayloadData() {
        UnionFloat l_PayloadFloat = new UnionFloat();

        // Consumes exactly four bytes, one per union field, in the union's own field order.
        for (Field l_Field : l_PayloadFloat) {
            l_Field.setValue(m_PayloadData.get());
        }

        return l_PayloadFloat.getFloat();
    }

    /**
     * This method providing pop out uint32(4 bytes) data from payload data
     *
     * @return The uint32 Data
     */
    public int popUint32FromPayloadData() {
        UnionUint32 l_PayloadUint32 = new UnionUint32();

        for (Field l_Field : l_PayloadUint32) {
            l_Field.setValue(m_PayloadData.get());
        }

        return l_PayloadUint32.getValue();
    }

    /**
     * This method providing pop out uint16(2 bytes) data from payload data
     *
     * @return The uint16 Data
     */
    public int popUint16FromPayloadData() {
        int l_ui16Result = 0;

        byte l_Byte2 = m_PayloadData.get();
        byte l_Byte1 = m_PayloadData.get();
        // The first byte is the low byte, so 0x10 then 0x27 gives 0x2710 = 10000. The result is 0
        // to 65535 and is never negative.
        l_ui16Result = (CastUtil.uByteToInt(l_Byte1) << 8) | CastUtil.uByteToInt(l_Byte2);

        return l_ui16Result;
    }

    /**
     * This method providing reset method before get data.
     */
    public void reset() {
        // Only rewinds the position. The stored bytes and the limit stay as they are.
        m_PayloadData.position(0);
    }
}
