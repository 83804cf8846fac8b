/*
 * Part of the thermal camera stand-in (see ThermalCamera), for tests; it is not part of the app.
 * Makes the image files the thermal camera stores. Each shot is a pair named "RB" + five-digit
 * image number + "0000" + "X.JPG" (the thermal image) or "Y.JPG" (the visual image). Both are JPEG
 * files whose second segment (right after the JFIF header, at offset 0x14) carries the camera's
 * measurement data: layout and software version, device name, serial number, a 160 x 120 frame of
 * temperatures in centi-degrees plus 10000, the colour scale and the display settings, all
 * little-endian.
 */
package remote.thermalcamera;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.imageio.ImageIO;

public final class ThermalImageFiles {

    private static final int FRAME_COLUMNS = 160;
    private static final int FRAME_ROWS = 120;

    private ThermalImageFiles() {
    }

    /** Name of the thermal image of the given shot, e.g. "RB000070000X.JPG". */
    static String thermalName(int imageNumber) {
        return String.format(Locale.ROOT, "RB%05d0000X.JPG", imageNumber);
    }

    /** Name of the visual image of the given shot. */
    static String visualName(int imageNumber) {
        return String.format(Locale.ROOT, "RB%05d0000Y.JPG", imageNumber);
    }

    /**
     * Temperatures of the shot in degrees Celsius, [row][column]: a warm spot in the middle
     * (centre of the frame at centreTemp) fading to baseTemp at the edges.
     */
    public static float[][] temperatureFrame(float baseTemp, float centreTemp) {
        float[][] frame = new float[FRAME_ROWS][FRAME_COLUMNS];
        double maxDistance = Math.hypot(FRAME_COLUMNS / 2.0, FRAME_ROWS / 2.0);
        for (int row = 0; row < FRAME_ROWS; row++) {
            for (int col = 0; col < FRAME_COLUMNS; col++) {
                double distance = Math.hypot(col - (FRAME_COLUMNS - 1) / 2.0, row - (FRAME_ROWS - 1) / 2.0);
                frame[row][col] = (float) (centreTemp + (baseTemp - centreTemp) * (distance / maxDistance));
            }
        }
        return frame;
    }

    /** The lowest and the highest temperature of the frame. */
    private static float[] range(float[][] temperatures) {
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (float[] row : temperatures) {
            for (float t : row) {
                min = Math.min(min, t);
                max = Math.max(max, t);
            }
        }
        return new float[]{min, max};
    }

    /**
     * The measurement data block as the camera writes it.
     */
    public static byte[] metaData(String deviceName, int serialNumber, float[][] temperatures, float emissivity,
                                  float reflectedTemp) {
        float[] range = range(temperatures);
        ByteBuffer buffer = ByteBuffer.allocate(4 + 4 + 19 + 1 + 4 + FRAME_ROWS * FRAME_COLUMNS * 2 + 200)
                .order(ByteOrder.LITTLE_ENDIAN);
        // layout version 1.0.0, software version 1.2.0
        buffer.put(new byte[]{1, 0, 0, 0});
        buffer.put(new byte[]{1, 2, 0, 0});
        byte[] name = new byte[19];
        byte[] nameBytes = deviceName.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(nameBytes, 0, name, 0, Math.min(nameBytes.length, name.length));
        buffer.put(name);
        buffer.put((byte) 0);
        buffer.putInt(serialNumber);
        for (int row = 0; row < FRAME_ROWS; row++) {
            for (int col = 0; col < FRAME_COLUMNS; col++) {
                buffer.putShort((short) Math.round(temperatures[row][col] * 100f + 10000f));
            }
        }
        buffer.putFloat(range[0]);
        buffer.putFloat(range[1]);
        // display settings: hot spot, cold spot and automatic scale on; degrees Celsius, centre spot on
        buffer.put((byte) 0xC1);
        buffer.put((byte) 0x01);
        buffer.put((byte) 0);
        buffer.put((byte) 0);
        buffer.put((byte) 2);           // colour palette: iron
        buffer.put((byte) 0);           // aligning
        buffer.putShort((short) 320);   // picture in picture, full frame
        buffer.putShort((short) 240);
        buffer.put((byte) 100);         // opacity
        buffer.put((byte) 20);          // hot seeker threshold
        buffer.put((byte) 20);          // cold seeker threshold
        buffer.put((byte) 4);           // centre field radius
        buffer.putShort((short) 0);     // aligning
        buffer.putFloat(reflectedTemp);
        buffer.putFloat(25.0f);         // system temperature
        buffer.putFloat(emissivity);
        buffer.put((byte) 0);           // emissivity material
        buffer.put(new byte[3]);        // aligning
        buffer.putShort((short) 0);     // visual camera shift x
        buffer.putShort((short) 0);     // visual camera shift y
        buffer.put((byte) 0);           // flip x
        buffer.put((byte) 0);           // flip y
        buffer.putShort((short) 0);     // aligning
        buffer.putFloat(2.0f);          // VGA to QVGA scale
        buffer.put((byte) 0);           // warm-up
        buffer.put((byte) 0);           // gain mode
        buffer.putShort((short) -20);   // inaccuracy warning, low gain
        buffer.putShort((short) 250);   // inaccuracy warning, high gain
        buffer.putShort((short) 0);     // aligning
        for (int i = 0; i < 6; i++) {
            buffer.putInt(0);           // reserve
        }
        byte[] data = new byte[buffer.position()];
        buffer.flip();
        buffer.get(data);
        return data;
    }

    /**
     * The thermal image of a shot: the temperature frame in false colour (blue cold, red hot),
     * 320 x 240, with the measurement data.
     */
    public static byte[] thermalJpeg(float[][] temperatures, byte[] metaData) throws IOException {
        float[] range = range(temperatures);
        float min = range[0];
        float max = range[1];
        BufferedImage image = new BufferedImage(FRAME_COLUMNS * 2, FRAME_ROWS * 2, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                float t = temperatures[y / 2][x / 2];
                float share = max > min ? (t - min) / (max - min) : 0f;
                int red = Math.round(255 * share);
                int blue = Math.round(255 * (1 - share));
                int green = Math.round(255 * (1 - Math.abs(2 * share - 1)) / 2);
                image.setRGB(x, y, (red << 16) | (green << 8) | blue);
            }
        }
        return withMetaData(image, metaData);
    }

    /**
     * The visual image of a shot: a plain grey wall with a darker frame, 640 x 480, with the
     * measurement data.
     */
    static byte[] visualJpeg(byte[] metaData) throws IOException {
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                boolean frame = x < 40 || x >= 600 || y < 40 || y >= 440;
                int grey = frame ? 0x60 : 0xB0;
                image.setRGB(x, y, (grey << 16) | (grey << 8) | grey);
            }
        }
        return withMetaData(image, metaData);
    }

    /**
     * Encodes the picture as JPEG and puts the measurement data into an APP5 segment that follows
     * a 16-byte JFIF header, so that it starts at offset 0x18 with its length at 0x16.
     */
    private static byte[] withMetaData(BufferedImage image, byte[] metaData) throws IOException {
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", encoded);
        byte[] jpeg = encoded.toByteArray();
        // skip SOI and the encoder's own APP0 segment, if any
        int rest = 2;
        if ((jpeg[2] & 0xFF) == 0xFF && (jpeg[3] & 0xFF) == 0xE0) {
            rest = 4 + (((jpeg[4] & 0xFF) << 8) | (jpeg[5] & 0xFF));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0xFF, (byte) 0xD8});
        // JFIF APP0, 16 bytes: version 1.1, no density unit, 1:1, no thumbnail
        out.write(new byte[]{(byte) 0xFF, (byte) 0xE0, 0x00, 0x10, 'J', 'F', 'I', 'F', 0x00, 0x01, 0x01, 0x00,
                0x00, 0x01, 0x00, 0x01, 0x00, 0x00});
        int length = metaData.length + 2;
        out.write(new byte[]{(byte) 0xFF, (byte) 0xE5, (byte) (length >> 8), (byte) length});
        out.write(metaData);
        out.write(jpeg, rest, jpeg.length - rest);
        return out.toByteArray();
    }
}
