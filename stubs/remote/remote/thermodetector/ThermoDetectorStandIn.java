package remote.thermodetector;

import com.bosch.mtprotocol.glm100C.frame.MtRequestFrame;
import com.bosch.mtprotocol.glm100C.message.gis.GISMeasurementMessage;
import com.bosch.mtprotocol.glm100C.message.gis.GISMessageFactory;
import com.bosch.mtprotocol.glm100C.message.gis.GISPictureSegmentMessage;

import java.util.ArrayDeque;
import java.util.Deque;

import remote.lasermeter.LaserMeterStandIn;

/**
 * Stand-in for a thermo detector, for tests that run the app under Robolectric. It is not part of
 * the app.
 * <p>
 * The Bluetooth side is the laser meter stand-in's serial plumbing ({@link #attach()},
 * advertisement, the far end of the RFCOMM socket, {@link #detach()}); the name carries the word
 * by which the app knows a thermo detector. The detector sends reports only, built with the app's
 * protocol classes: {@link #measure(int, float, float, float...)} reports a measurement,
 * {@link #sendPicture(byte[])} the picture of the last one in segments. Each report goes out once
 * the app has answered the one before; one the app found corrupt goes again.
 */
public class ThermoDetectorStandIn extends LaserMeterStandIn {

    public static final String NAME = "Thermo Stand-In";
    public static final String ADDRESS = "00:1B:35:71:00:01";

    /** Picture bytes per segment. */
    public static final int SEGMENT_SIZE = 200;

    /** Settings of the detector. */
    public static final float EMISSIVITY = 0.95f;
    public static final float THERMAL_LEAK_DELTA = 3f;

    /** Reports not yet answered by the app, the one on the way first (meter thread only). */
    private final Deque<MtRequestFrame> outbox = new ArrayDeque<MtRequestFrame>();

    private int measId;

    public ThermoDetectorStandIn() {
        super(Family.THERMO, NAME, ADDRESS);
    }

    /**
     * Takes a measurement in the mode (0 surface temperature, 1 thermal bridge, 2 dew point, 3 user
     * mode) and reports it. The surface temperatures are those read while the button is held; the
     * last is the reading, the others count for minimum, maximum and average. The dew point
     * follows from the ambient temperature and the humidity (Magnus formula); the probe lies in the
     * room air; the scale value runs from 0 at the dew point to 100 at 10 degrees above it. No
     * alarms or warnings.
     */
    public void measure(final int mode, final float ambient, final float humidity, final float... surface) {
        tasks.add(new Runnable() {
            @Override
            public void run() {
                GISMeasurementMessage m = new GISMeasurementMessage();
                m.setMeasMode(mode);
                m.setMeasID(++measId);
                float min = surface[0], max = surface[0], sum = 0;
                for (float t : surface) {
                    min = Math.min(min, t);
                    max = Math.max(max, t);
                    sum += t;
                }
                float reading = surface[surface.length - 1];
                double gamma = Math.log(humidity / 100.0) + 17.62 * ambient / (243.12 + ambient);
                float dewPoint = (float) (243.12 * gamma / (17.62 - gamma));
                m.setTempIR(reading);
                m.setTempIRMin(min);
                m.setTempIRMax(max);
                m.setTempIRAvg(sum / surface.length);
                m.setTempAmb(ambient);
                m.setHumidity(humidity);
                m.setTempDewPoint(dewPoint);
                m.setTempK(ambient);
                m.setEmissionDegree(EMISSIVITY);
                m.setScaleValue(Math.max(0, Math.min(100, (reading - dewPoint) * 10)));
                m.setThermalLeakDelta(THERMAL_LEAK_DELTA);
                queue(encode(m));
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
                    MtRequestFrame frame = new MtRequestFrame(GISPictureSegmentMessage.HEADER_SIZE + length);
                    frame.setFrameMode(FRAME_MODE_REQUEST_LONG);
                    frame.setCommand(CMD_GIS_PICTURE_SEGMENT);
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

    /**
     * The measurement report as the detector sends it (see GISMeasurementMessage).
     */
    private static MtRequestFrame encode(GISMeasurementMessage m) {
        MtRequestFrame frame = new MtRequestFrame(GISMeasurementMessage.PAYLOAD_SIZE);
        frame.setFrameMode(FRAME_MODE_REQUEST_LONG);
        frame.setCommand(CMD_GIS_MEASUREMENT);
        GISMessageFactory.StateByte state = new GISMessageFactory.StateByte();
        state.measMode.setValue(m.getMeasMode());
        state.alarm.setValue(m.getMeasAlarm());
        state.warnAmbTemp.setValue(m.getWarnAmbTemp());
        state.warnHumidity.setValue(m.getWarnHumidity());
        state.warnDewPoint.setValue(m.getWarnDewPoint());
        frame.pushUint8ToData(state.getByte());
        frame.pushUint16ToData(m.getMeasID());
        for (float value : new float[]{m.getTempIR(), m.getTempIRMin(), m.getTempIRMax(), m.getTempIRAvg(),
                m.getTempAmb(), m.getHumidity(), m.getTempDewPoint(), m.getTempK(), m.getEmissionDegree(),
                m.getScaleValue(), m.getThermalLeakDelta()}) {
            frame.pushFloatToData(value);
        }
        return frame;
    }
}
