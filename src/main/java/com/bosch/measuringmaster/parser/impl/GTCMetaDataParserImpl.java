/*
 * Extracts a length-prefixed meta data block from a raw byte array and decodes a meta data block
 * field by field into a GTCMetaDataContainer. parseMetaDataBytes copies its input into a
 * MetaDataConvert buffer and pops fields strictly in layout order, so every read depends on the
 * exact byte count of the reads before it. After the fixed fields it derives values from them:
 * setThermalValues converts the 120 by 160 temperature grid into degrees with min, max and centre,
 * and the first two display-settings bytes are expanded into boolean flags through binary strings.
 * Only meta data layout version 2.0.1 adds a three-character date code.
 */
package com.bosch.measuringmaster.parser.impl;

import android.util.Log;

import com.bosch.measuringmaster.model.GTCMetaDataContainer;
import com.bosch.measuringmaster.model.GTCVersionNo;
import com.bosch.measuringmaster.parser.IGTCMetaDataParser;
import com.bosch.measuringmaster.parser.MetaDataConvert;
import com.bosch.mtprotocol.util.CastUtil;

/**
 * This class implements functionality to parse Mass Storage meta data.
 */
public class GTCMetaDataParserImpl implements IGTCMetaDataParser {

    /**
     * Turns the two length bytes into a number by formatting each as two hex digits and parsing
     * the joined string, then copies that many bytes minus two, starting at offset 0x18. Input
     * shorter than the header, or a length whose result would be negative or run past the array
     * end, raises IllegalArgumentException instead of an array index error.
     */
    @Override
    public byte[] readMetaDataBytes(byte[] pdata) {
        // The meta data length is stored big-endian at offset 0x16, the meta data itself starts at 0x18
        if (pdata.length < 0x18) {
            throw new IllegalArgumentException("Meta data header is incomplete");
        }
        byte[] l_lengths = {pdata[0x16], pdata[0x17]};


        final StringBuilder l_LengthStrBuilder = new StringBuilder();
        int l_LengthasciiLen = l_lengths.length;

        for (int i = 0; i < l_LengthasciiLen; i++) {
            // Each byte is printed as two upper-case hex digits, negative bytes included, because
            // %X formats a Byte as its unsigned value; so the joined string always has four
            // digits.
            l_LengthStrBuilder.append(String.format("%02X", l_lengths[i]));
        }

        Log.d("--------------", "kk" + l_LengthStrBuilder.toString());
        // Parsing the four digits base 16 gives the big-endian value; for bytes 0x01 and 0x2C the
        // string is 012C, which is 300, so 298 bytes are copied. A stored length of 0 or 1 gives a
        // negative size and is rejected below.
        int l_QdmetaDataSize =Integer.parseInt(l_LengthStrBuilder.toString(),16)-2;
        if (l_QdmetaDataSize < 0 || l_QdmetaDataSize > pdata.length - 0x18) {
            throw new IllegalArgumentException("Meta data length does not match the available data");
        }
        byte[] l_metaDataRaw = new byte[l_QdmetaDataSize];
        System.arraycopy(pdata, 0x18, l_metaDataRaw, 0, l_QdmetaDataSize);

        return l_metaDataRaw;

    }

    /**
     * Expects the block to be long enough for every field popped below, since reads past the
     * ByteBuffer's capacity throw; extra trailing bytes are simply not read. The layout 2.0.1 path
     * reads three date-code bytes and one reserve word fewer than the other path.
     */
    @Override
    public GTCMetaDataContainer parseMetaDataBytes(byte[] pdata) {
        GTCMetaDataContainer metaDataContainer = new GTCMetaDataContainer();
        MetaDataConvert metaDataConvert = new MetaDataConvert(pdata.length);
        int l_ui8displaysettings1stVariable;
        int l_ui8DisplaySettings2ndVariable;

        for (int l_uiIndex = 0; l_uiIndex < pdata.length; l_uiIndex++) {
            metaDataConvert.pushUint8ToData(pdata[l_uiIndex]);
        }
        // Filling the buffer byte by byte leaves its position at the end; moving it back to 0
        // makes the pops start at the first byte.
        metaDataConvert.reset();

        // Layout version is read first and is checked later by isNewMetadataVersion, which decides
        // whether a date code precedes the reserve words.
        GTCVersionNo m_tyMetaDataLayoutVersion = new GTCVersionNo();
        m_tyMetaDataLayoutVersion.setUi8Main(metaDataConvert.popUint8FromPayloadData());
        m_tyMetaDataLayoutVersion.setUi8Sub(metaDataConvert.popUint8FromPayloadData());
        m_tyMetaDataLayoutVersion.setUi8Bug(metaDataConvert.popUint8FromPayloadData());
        m_tyMetaDataLayoutVersion.setUi8Dummy(metaDataConvert.popUint8FromPayloadData());

        metaDataContainer.setTyMetaDataLayoutVersion(m_tyMetaDataLayoutVersion);


        GTCVersionNo m_tySwVersion = new GTCVersionNo();
        m_tySwVersion.setUi8Main(metaDataConvert.popUint8FromPayloadData());
        m_tySwVersion.setUi8Sub(metaDataConvert.popUint8FromPayloadData());
        m_tySwVersion.setUi8Bug(metaDataConvert.popUint8FromPayloadData());
        m_tySwVersion.setUi8Dummy(metaDataConvert.popUint8FromPayloadData());
        metaDataContainer.setTySwVersion(m_tySwVersion);

        // The device name bytes are collected as hex and converted back to ASCII
        final StringBuilder l_metaName = new StringBuilder();
        for (int l_ui8Index = 0; l_ui8Index < 19; l_ui8Index++) {
            l_metaName.append(String.format("%02X", metaDataConvert.popUint8FromPayloadData()));
        }
        metaDataContainer.setStrDeviceName(hexToASCII(l_metaName.toString()));
        metaDataContainer.setArrui8Aligning01(CastUtil.uByteToInt(metaDataConvert.popUint8FromPayloadData()));
        metaDataContainer.setUi32DeviceSerialNoNumericalPart(metaDataConvert.popUint32FromPayloadData());
        int[][] m_arrui16FrameBufferTempDataInCentiDegC = new int[120][160];
        for (int m_arrui16FrameBufferTempDataInCentiDegCRowCount = 0;
        m_arrui16FrameBufferTempDataInCentiDegCRowCount < 120; m_arrui16FrameBufferTempDataInCentiDegCRowCount++) {
            for (int m_arrui16FrameBufferTempDataInCentiDegCColumnCount = 0;
            m_arrui16FrameBufferTempDataInCentiDegCColumnCount < 160; m_arrui16FrameBufferTempDataInCentiDegCColumnCount++) {
                // popUint16FromPayloadData takes the first byte as low and the second as high, so
                // bytes 0x39 0x30 give 0x3039 = 12345; values fill row 0 columns 0 to 159, then
                // row 1, and so on.
                m_arrui16FrameBufferTempDataInCentiDegC[m_arrui16FrameBufferTempDataInCentiDegCRowCount][m_arrui16FrameBufferTempDataInCentiDegCColumnCount] = metaDataConvert.popUint16FromPayloadData();
            }
        }
        metaDataContainer.setArrui16FrameBufferTempDataInCentiDegC(m_arrui16FrameBufferTempDataInCentiDegC);
        metaDataContainer.setFlScaleTempMinInDegC(metaDataConvert.popFloatFromPayloadData());
        metaDataContainer.setFlScaleTempMaxInDegC(metaDataConvert.popFloatFromPayloadData());
        metaDataContainer.setDisplaySettingsfirstByte(CastUtil.uByteToInt(metaDataConvert.popUint8FromPayloadData()));
        metaDataContainer.setDisplaySettingsSecondByte(CastUtil.uByteToInt(metaDataConvert.popUint8FromPayloadData()));
        metaDataContainer.setDisplaySettingsthirdByte(CastUtil.uByteToInt(metaDataConvert.popUint8FromPayloadData()));
        metaDataContainer.setDisplaySettingsfourthByte(CastUtil.uByteToInt(metaDataConvert.popUint8FromPayloadData()));

        metaDataContainer.setUi8ColorPalletteIndex(CastUtil.uByteToInt(metaDataConvert.popUint8FromPayloadData()));
        metaDataContainer.setArrui8Aligning02(CastUtil.uByteToInt(metaDataConvert.popUint8FromPayloadData()));
        metaDataContainer.setUi16PicInPicSizeX(metaDataConvert.popUint16FromPayloadData());
        metaDataContainer.setUi16PicInPicSizeY(metaDataConvert.popUint16FromPayloadData());
        metaDataContainer.setUi8Opacity(CastUtil.uByteToInt(metaDataConvert.popUint8FromPayloadData()));
        metaDataContainer.setUi8HotSeekerThdInPer(CastUtil.uByteToInt(metaDataConvert.popUint8FromPayloadData()));
        metaDataContainer.setUi8ColdSeekerThdInPer(CastUtil.uByteToInt(metaDataConvert.popUint8FromPayloadData()));
        metaDataContainer.setUi8CenterFieldOfInterestRadius(CastUtil.uByteToInt(metaDataConvert.popUint8FromPayloadData()));
        metaDataContainer.setArrui8Aligning03(metaDataConvert.popUint16FromPayloadData());
        metaDataContainer.setFlReflectedTempInDegC(metaDataConvert.popFloatFromPayloadData());
        metaDataContainer.setFlSysTemperatureInDegC(metaDataConvert.popFloatFromPayloadData());
        metaDataContainer.setFlUserEmissionDegree(metaDataConvert.popFloatFromPayloadData());
        metaDataContainer.setUi8EmissivityMaterial(metaDataConvert.popUint8FromPayloadData());
        metaDataContainer.setArrui8Aligning05(new int[]{metaDataConvert.popUint8FromPayloadData(), metaDataConvert.popUint8FromPayloadData(), metaDataConvert.popUint8FromPayloadData()});
        // The unsigned 16-bit value is cast to short to read it as a signed offset, so 0xFFFE
        // becomes -2.
        metaDataContainer.setI16VisCamShiftVgaX((short) metaDataConvert.popUint16FromPayloadData());
        metaDataContainer.setI16VisCamShiftVgaY((short) metaDataConvert.popUint16FromPayloadData());
        metaDataContainer.setUi8VisCamFlipX(CastUtil.uByteToInt(metaDataConvert.popUint8FromPayloadData()));
        metaDataContainer.setUi8VisCamFlipY(CastUtil.uByteToInt(metaDataConvert.popUint8FromPayloadData()));
        metaDataContainer.setArrui8Aligning04(metaDataConvert.popUint16FromPayloadData());
        metaDataContainer.setFlVisCamScaleVgaQvga(metaDataConvert.popFloatFromPayloadData());
        metaDataContainer.setUi8WarmupModeActive(metaDataConvert.popUint8FromPayloadData());
        metaDataContainer.setUi8IrGainMode(metaDataConvert.popUint8FromPayloadData());
        metaDataContainer.setI16InaccuracyWarningLowGainLowTempThdInDegC((short) metaDataConvert.popUint16FromPayloadData());
        metaDataContainer.setI16InaccuracyWarningHighGainHighTempThdInDegC((short) metaDataConvert.popUint16FromPayloadData());
        metaDataContainer.setArrui8Aligning06(metaDataConvert.popUint16FromPayloadData());


        // Six reserve words normally; layout 2.0.1 inserts a three-byte date code and then reads
        // one word fewer.
        int l_reserveSectionLength = 6;
        if (isNewMetadataVersion(metaDataContainer.getTyMetaDataLayoutVersion())) {
            final StringBuilder l_DeviceDateCode = new StringBuilder();
            for (int l_11uiIndex = 0; l_11uiIndex < 3; l_11uiIndex++) {
                l_DeviceDateCode.append(String.format("%02X", metaDataConvert.popUint8FromPayloadData()));

            }
            // Each date-code byte becomes one char, giving a three-character string.
            metaDataContainer.setStrDeviceDateCode(hexToASCII(l_DeviceDateCode.toString()));
            l_reserveSectionLength = 5;
        }

        int[] m_arrui32Reserve = new int[l_reserveSectionLength];
        for (int i = 0; i <l_reserveSectionLength; i++) {
            m_arrui32Reserve[i] = metaDataConvert.popUint32FromPayloadData();
        }
        metaDataContainer.setArrui32Reserve(m_arrui32Reserve);

        // Runs after all pops because it needs the picture-in-picture sizes, which are read later
        // than the temperature grid.
        setThermalValues(m_arrui16FrameBufferTempDataInCentiDegC, metaDataContainer.getUi16PicInPicSizeX(), metaDataContainer.getUi16PicInPicSizeY(), metaDataContainer);

        l_ui8displaysettings1stVariable = metaDataContainer.getDisplaySettingsfirstByte();
        String l_binaryString = Integer.toBinaryString(l_ui8displaysettings1stVariable);
        // Padding to eight digits makes index 0 of the string bit 7 and index 7 bit 0; for 0x81
        // the string is 10000001, which sets the cold spot and automatic temperature scale flags.
        l_binaryString = convertToEightBitFormat(l_binaryString, false);
        storeDisplaySettingsBitByBit(l_binaryString, metaDataContainer);

        l_ui8DisplaySettings2ndVariable = metaDataContainer.getDisplaySettingsSecondByte();
        String l_binarySecString = Integer.toBinaryString(l_ui8DisplaySettings2ndVariable);
        // The second byte is padded only to two digits, so for values 0 to 3 index 0 is bit 1 and
        // index 1 is bit 0; a value of 4 or more keeps its full binary length, which changes which
        // bits those indices see.
        l_binarySecString = convertToEightBitFormat(l_binarySecString, true);
        storeDisplaySettingsBitByBitSecondByte(l_binarySecString, metaDataContainer);
        return metaDataContainer;
    }

    /**
     * True only for layout version 2.0.1 exactly; the dummy byte is not compared, and any other
     * version, older or newer, takes the six-word reserve path.
     */
    private boolean isNewMetadataVersion(GTCVersionNo metaDataLayoutVersion) {
        return metaDataLayoutVersion.getUi8Main() == 2
                && metaDataLayoutVersion.getUi8Sub() == 0
                && metaDataLayoutVersion.getUi8Bug() == 1;
    }

    /**
     * Flags are only ever set to true, so a zero digit leaves the freshly created container's
     * default; digits past index 1 are ignored, e.g. 10 sets degrees F and 01 sets the centre
     * spot.
     */
    private void storeDisplaySettingsBitByBitSecondByte(String pSecValue, GTCMetaDataContainer metaDataContainer) {
        char[] l_char = pSecValue.toCharArray();
        for (int l_iIndex = 0; l_iIndex < l_char.length; l_iIndex++) {
            if (l_char[l_iIndex] == '1') {
                switch (l_iIndex) {
                    case 0:
                        metaDataContainer.setDisplayInDegF(true);
                        break;
                    case 1:
                        metaDataContainer.setCenterSpotEnabled(true);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Left-pads with zeros up to 8 digits, or 2 when isSecValue is true; a longer string is
     * returned unchanged, e.g. 5 with width 2 stays 101.
     */
    private String convertToEightBitFormat(String pBinaryString, boolean isSecValue) {
        StringBuilder l_strbuilder = new StringBuilder(pBinaryString);
        int l_ilength = 8;

        if (isSecValue == true) {
            l_ilength = 2;
        }

        while (l_strbuilder.length() < l_ilength) {

            l_strbuilder.insert(0, '0');
        }
        return l_strbuilder.toString();
    }

    /**
     * Only a window centred in the grid is converted; cells outside it stay 0 in the stored
     * thermal array, and the offsets are saved so readers know where the window starts. Min and
     * max cover only the window, while the centre comes from the raw grid regardless of the
     * window.
     */
    private void setThermalValues(int[][] parrui16FrameBufferTempDataInCentiDegC, int xsize, int ysize, GTCMetaDataContainer metaDataContainer) {
        // The margin is 320 minus the size, halved for each side and halved again for the 160 by
        // 120 grid: a size of 160 gives (320 - 160) / 4 = 40, leaving columns 40 to 119; integer
        // division makes 161 give 39. Sizes above 320 or 240 make the offsets negative and the
        // loops index outside the array.
        int m_xOffset = (320 - xsize) / 4;
        int m_yOffset = (240 - ysize) / 4;
        float m_fcenter = 0;
        float[][] m_parryCenterValue = null;
        float m_center = 0;
        float m_min = 0;
        float m_max = 0;
        m_fcenter = calcAvgCenterSpot(parrui16FrameBufferTempDataInCentiDegC);
        m_center = getTempInDegrees(m_fcenter);
        m_parryCenterValue = new float[120][160];

        for (int iRowCount = m_yOffset; iRowCount < 120 - m_yOffset; iRowCount++) {
            for (int iColCount = m_xOffset; iColCount < 160 - m_xOffset; iColCount++) {
                // Raw values are hundredths of a degree offset by 10000, so 12345 becomes (12345 -
                // 10000) / 100 = 23.45 degrees C; the F suffix keeps the division in floating
                // point.
                m_parryCenterValue[iRowCount][iColCount] = (parrui16FrameBufferTempDataInCentiDegC[iRowCount][iColCount] - 10000) / 100F;
            }
        }

        // Min and max start from the window's first cell rather than from 0, so a window that is
        // entirely below zero still reports its real max.
        m_min = m_parryCenterValue[m_yOffset][m_xOffset];
        m_max = m_min;

        for (int i = m_yOffset; i < 120 - m_yOffset; i++) {
            for (int j = m_xOffset; j < 160 - m_xOffset; j++) {
                if (m_min > m_parryCenterValue[i][j]) {
                    m_min = m_parryCenterValue[i][j];
                }
                if (m_max < m_parryCenterValue[i][j]) {
                    m_max = m_parryCenterValue[i][j];
                }
            }
        }

        metaDataContainer.setMin(m_min);
        metaDataContainer.setMax(m_max);
        metaDataContainer.setCenter(m_center);
        metaDataContainer.setThermalValues(m_parryCenterValue);
        metaDataContainer.setxOffset(m_xOffset);
        metaDataContainer.setyOffset(m_yOffset);

    }

    /**
     * Averages the four cells at rows 59 and 60, columns 79 and 80, the 2 by 2 block around the
     * centre of the 120 by 160 grid, still in raw units; the float sum keeps the division by 4
     * from truncating.
     */
    private float calcAvgCenterSpot(int[][] parrui16FrameBufferTempDataInCentiDegC) {
        float l_fSpotAverage = 0;
        for (int row = 59; row < 61; row++) {
            for (int col = 79; col < 81; col++) {
                l_fSpotAverage += parrui16FrameBufferTempDataInCentiDegC[row][col];
            }
        }
        return (l_fSpotAverage / 4);
    }

    /**
     * Uses the same offset and scale as the grid conversion, e.g. an average of 12345 gives 23.45.
     */
    private float getTempInDegrees(float m_fcenter) {

        return ((m_fcenter - 10000) / 100);
    }

    /**
     * Expects the eight-digit string from convertToEightBitFormat, where index 0 is the most
     * significant bit, so bit 7 maps to the cold spot and bit 0 to the automatic scale; as with
     * the second byte, only true values are written.
     */
    private void storeDisplaySettingsBitByBit(String pBinaryValue, GTCMetaDataContainer metaDataContainer) {
        char[] l_char = pBinaryValue.toCharArray();
        for (int l_iIndex = 0; l_iIndex < l_char.length; l_iIndex++) {
            if (l_char[l_iIndex] == '1') {
                switch (l_iIndex) {
                    case 0:
                        metaDataContainer.setColdSpotEnabled(true);
                        break;
                    case 1:
                        metaDataContainer.setHotSpotEnabled(true);
                        break;
                    case 2:
                        metaDataContainer.setColdSeeker(true);
                        break;
                    case 3:
                        metaDataContainer.setHotSeeker(true);
                        break;
                    case 4:
                        metaDataContainer.setPicInPicEnabled(true);
                        break;
                    case 5:
                        metaDataContainer.setAlphaEnabled(true);
                        break;
                    case 6:
                        metaDataContainer.setVisCamColor(true);
                        break;
                    case 7:
                        metaDataContainer.setTempScaleAuto(true);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Turns each pair of hex digits back into the char with that code, so 4142 gives AB; strings
     * built with %02X always have even length, and zero bytes are kept as NUL chars rather than
     * trimmed.
     */
    private static String hexToASCII(String hexValue) {
        StringBuilder output = new StringBuilder("");
        for (int i = 0; i < hexValue.length(); i += 2) {
            String str = hexValue.substring(i, i + 2);
            output.append((char) Integer.parseInt(str, 16));
        }
        return output.toString();
    }

}
