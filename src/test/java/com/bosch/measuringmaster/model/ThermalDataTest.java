/*
 * Builds a camera JPEG with ThermalImageFiles, using a temperature frame and known metadata
 * values. The parser works in two stages: readMetaDataBytes cuts the metadata block out of the
 * file, and parseMetaDataBytes decodes it. The first test checks the decoded values and display
 * flags; the second checks that cut-off or altered input is refused at either stage.
 */
package com.bosch.measuringmaster.model;

import com.bosch.measuringmaster.parser.IGTCMetaDataParser;
import com.bosch.measuringmaster.parser.impl.GTCMetaDataParserImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import remote.thermalcamera.ThermalImageFiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ThermalDataTest {

    private final IGTCMetaDataParser parser = new GTCMetaDataParserImpl();

    private static byte[] cameraImage() throws Exception {
        float[][] frame = ThermalImageFiles.temperatureFrame(18f, 31f);
        // The same frame goes into the image and its metadata, so the decoded temperatures must
        // match the frame's range of 18 to 31.
        return ThermalImageFiles.thermalJpeg(frame, ThermalImageFiles.metaData("Cam", 4711, frame, 0.95f, 21f));
    }

    @Test
    public void cameraImageGivesTemperaturesAndDisplaySettings() throws Exception {
        GTCMetaDataContainer data = parser.parseMetaDataBytes(parser.readMetaDataBytes(cameraImage()));
        // Only the start of the device name is checked.
        assertTrue(data.getStrDeviceName().startsWith("Cam"));
        assertEquals(4711, data.getUi32DeviceSerialNoNumericalPart());
        assertEquals(31f, data.getCenter(), 0.1);
        assertEquals(18f, data.getMin(), 0.2);
        assertEquals(31f, data.getMax(), 0.1);
        assertEquals(0.95f, data.getFlUserEmissionDegree(), 1e-6);
        assertEquals(21f, data.getFlReflectedTempInDegC(), 1e-6);
        assertTrue(data.isHotSpotEnabled() && data.isColdSpotEnabled() && data.isTempScaleAuto());
        assertTrue(data.isCenterSpotEnabled());
        assertFalse(data.isDisplayInDegF() || data.isPicInPicEnabled());
    }

    @Test
    public void damagedImagesAreRefused() throws Exception {
        byte[] image = cameraImage();
        // A file cut to 0x10 bytes and one cut to 4000 bytes are both refused when the block is
        // read.
        assertThrows(IllegalArgumentException.class, () -> parser.readMetaDataBytes(Arrays.copyOf(image, 0x10)));
        assertThrows(IllegalArgumentException.class, () -> parser.readMetaDataBytes(Arrays.copyOf(image, 4000)));
        byte[] shortBlock = image.clone();
        // After these two bytes change, the read still succeeds but gives a 64-byte block, which
        // the decoding stage then refuses.
        shortBlock[0x16] = 0;
        shortBlock[0x17] = 66;
        byte[] block = parser.readMetaDataBytes(shortBlock);
        assertEquals(64, block.length);
        assertThrows(RuntimeException.class, () -> parser.parseMetaDataBytes(block));
    }
}
