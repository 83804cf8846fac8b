/*
 * Stand-in for a thermo detector, for tests that run the app under Robolectric. It is not part of
 * the app.
 *
 * The Bluetooth side is the laser meter stand-in's serial plumbing (attach(), advertisement, the
 * far end of the RFCOMM socket, detach()); the name carries the word by which the app knows a
 * thermo detector. The detector sends reports only, built with the app's protocol classes:
 * measure(int, float, float, float...) reports a measurement, sendPicture(byte[]) the picture of
 * the last one in segments. Each report goes out once the app has answered the one before; one the
 * app found corrupt goes again.
 */
package remote.thermodetector;

import com.bosch.mtprotocol.glm100C.frame.MtRequestFrame;
import com.bosch.mtprotocol.glm100C.message.gis.GISMeasurementMessage;
import com.bosch.mtprotocol.glm100C.message.gis.GISMessageFactory;
import com.bosch.mtprotocol.glm100C.message.gis.GISPictureSegmentMessage;

import java.util.ArrayDeque;
import java.util.Deque;

import remote.lasermeter.LaserMeterStandIn;

public class ThermoDetectorStandIn extends LaserMeterStandIn {

    private static final String NAME = "Thermo Stand-In";
    private static final String ADDRESS = "02:1B:35:71:00:01";

    /** Picture bytes per segment. */
    private static final int SEGMENT_SIZE = 200;

    /** Settings of the detector. */
    private static final float EMISSIVITY = 0.95f;
    private static final float THERMAL_LEAK_DELTA = 3f;

    /** Reports not yet answered by the app, the one on the way first (meter thread only). */
    private final Deque<MtRequestFrame> outbox = new ArrayDeque<MtRequestFrame>();

    private int measId;

    public ThermoDetectorStandIn() {
        super(Family.THERMO, NAME, ADDRESS);
    }

    /**
     * Takes a measurement in the mode (0 surface temperature, 1 thermal bridge, 2 dew point, 3 user
     * mode) and reports it (see GISMeasurementMessage). The surface temperatures are those read
     * while the button is held; the last is the reading, the others count for minimum, maximum and
     * average. The dew point follows from the ambient temperature and the humidity (Magnus
     * formula); the probe lies in the room air; the scale value runs from 0 at the dew point to 100
     * at 10 degrees above it. No alarms or warnings.
     */
    public void measure(final int mode, final float ambient, final float humidity, final float... surface) {
        tasks.add(new Runnable() {
            @Override
            public void run() {
                float min = surface[0], max = surface[0], sum = 0;
                for (float t : surface) {
                    min = Math.min(min, t);
                    max = Math.max(max, t);
                    sum += t;
                }
                float reading = surface[surface.length - 1];
                double gamma = Math.log(humidity / 100.0) + 17.62 * ambient / (243.12 + ambient);
                float dewPoint = (float) (243.12 * gamma / (17.62 - gamma));
                float scale = Math.max(0, Math.min(100, (reading - dewPoint) * 10));

                MtRequestFrame frame = reportFrame(GISMeasurementMessage.PAYLOAD_SIZE, CMD_GIS_MEASUREMENT);
                GISMessageFactory.StateByte state = new GISMessageFactory.StateByte();
                state.measMode.setValue(mode);
                frame.pushUint8ToData(state.getByte());
                frame.pushUint16ToData(++measId);
                // surface reading, minimum, maximum, average; ambient, humidity, dew point, probe;
                // emissivity, scale value, thermal leak delta
                for (float value : new float[]{reading, min, max, sum / surface.length, ambient, humidity,
                        dewPoint, ambient, EMISSIVITY, scale, THERMAL_LEAK_DELTA}) {
                    frame.pushFloatToData(value);
                }
                queue(frame);
            }
        });
    }

    /**
     * Sends the picture (JPEG bytes) of the last measurement.
     */
    public void sendPicture(final byte[] jpeg) {
        tasks.add(new Runnable() {
            @Override
            public void run() {
                int count = (jpeg.length + SEGMENT_SIZE - 1) / SEGMENT_SIZE;
                for (int i = 0; i < count; i++) {
                    int length = Math.min(SEGMENT_SIZE, jpeg.length - i * SEGMENT_SIZE);
                    MtRequestFrame frame = reportFrame(GISPictureSegmentMessage.HEADER_SIZE + length,
                            CMD_GIS_PICTURE_SEGMENT);
                    frame.pushUint16ToData(measId);
                    frame.pushUint16ToData(i);
                    frame.pushUint16ToData(count);
                    for (int b = 0; b < length; b++) {
                        frame.pushUint8ToData(jpeg[i * SEGMENT_SIZE + b]);
                    }
                    queue(frame);
                }
            }
        });
    }

    private void queue(MtRequestFrame report) {
        outbox.add(report);
        if (outbox.size() == 1) {
            send(report);
        }
    }

    @Override
    protected void onAppResponse(int status) {
        if (outbox.isEmpty()) {
            return;
        }
        if (status != STATUS_CRC_ERROR) {
            outbox.poll();
        }
        if (!outbox.isEmpty()) {
            send(outbox.peek());
        }
    }
}
