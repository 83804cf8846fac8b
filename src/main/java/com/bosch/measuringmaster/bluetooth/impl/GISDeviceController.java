/*
 * Wires a protocol to a connection for a thermo detector and turns the reports it receives into
 * measurements and pictures for the handler. init picks the low-energy or classic protocol by the
 * connection's type, registers the two report types with one message factory and starts the
 * protocol. From then on onEvent gets the protocol's events and dispatches errors and messages.
 * lastMeasurement, picture and lastSegment carry state from one report to the next, which is how a
 * picture is matched to the measurement that came before it.
 */
package com.bosch.measuringmaster.bluetooth.impl;

import android.content.Context;
import android.util.Log;

import com.bosch.measuringmaster.bluetooth.OnDeviceMessageHandler;
import com.bosch.measuringmaster.model.measurement.ThermoMeasurement;
import com.bosch.mtprotocol.MtMessage;
import com.bosch.mtprotocol.MtProtocol;
import com.bosch.mtprotocol.glm100C.MtFrameConstants;
import com.bosch.mtprotocol.glm100C.MtProtocolBLEImpl;
import com.bosch.mtprotocol.glm100C.MtProtocolImpl;
import com.bosch.mtprotocol.glm100C.connection.MtAsyncConnection;
import com.bosch.mtprotocol.glm100C.event.MtProtocolFatalErrorEvent;
import com.bosch.mtprotocol.glm100C.event.MtProtocolReceiveMessageEvent;
import com.bosch.mtprotocol.glm100C.event.MtProtocolRequestTimeoutEvent;
import com.bosch.mtprotocol.glm100C.message.gis.GISMeasurementMessage;
import com.bosch.mtprotocol.glm100C.message.gis.GISMessageFactory;
import com.bosch.mtprotocol.glm100C.message.gis.GISPictureSegmentMessage;

import java.io.ByteArrayOutputStream;
import java.util.Date;

/**
 * Controller for a thermo detector connected over Bluetooth. The detector reports its
 * measurements and their pictures on its own; the protocol answers the reports, and the
 * controller turns them into {@link ThermoMeasurement}s and pictures for the message handler.
 * <p>
 * A picture comes in segments after its measurement; after each segment the handler hears the
 * progress in percent, and once the last one is in it gets the picture with that measurement. A
 * new measurement, or a segment that does not follow the one before (another measurement, count
 * or index), drops the picture in progress; a picture whose measurement is not the last one
 * received is dropped.
 */
public class GISDeviceController implements MtProtocol.MTProtocolEventObserver {

    private static final String TAG = "GISDeviceController";

    private final OnDeviceMessageHandler onDeviceMessageHandler;

    private MtProtocol protocol;

    private MTBluetoothDevice bluetoothDevice;

    /**
     * Set by each measurement report and read when a picture completes; cleared by destroy.
     */
    private ThermoMeasurement lastMeasurement;

    /** The picture being received: its segments so far, or null. */
    private ByteArrayOutputStream picture;

    /**
     * The segment last appended, checked against the next one. destroy does not clear it, but with
     * picture null any segment other than index 0 is dropped anyway.
     */
    private GISPictureSegmentMessage lastSegment;

    public GISDeviceController(Context context, OnDeviceMessageHandler onDeviceMessageHandler) {
        this.onDeviceMessageHandler = onDeviceMessageHandler;
    }

    public void init(MtAsyncConnection connection, MTBluetoothDevice mtBluetoothDevice) {
        // Tears down any earlier protocol first, so calling init again replaces the old protocol
        // and its observer.
        destroy();
        bluetoothDevice = mtBluetoothDevice;
        // A BLEConnection gets the low-energy variant of the protocol; any other connection gets
        // the classic one.
        MtProtocolImpl detectorProtocol = connection instanceof BLEConnection ? new MtProtocolBLEImpl() : new MtProtocolImpl();
        GISMessageFactory factory = new GISMessageFactory();
        // Only these two report commands are registered, and the same factory builds both.
        detectorProtocol.registerReportType(MtFrameConstants.CMD_GIS_MEASUREMENT, factory);
        detectorProtocol.registerReportType(MtFrameConstants.CMD_GIS_PICTURE_SEGMENT, factory);
        protocol = detectorProtocol;
        protocol.addObserver(this);
        protocol.initialize(connection);
    }

    public void destroy() {
        // protocol is null after destroy, so a second destroy leaves it alone and only clears the
        // picture and measurement again.
        if (protocol != null) {
            protocol.removeObserver(this);
            protocol.destroy();
            protocol = null;
        }
        picture = null;
        lastMeasurement = null;
    }

    @Override
    public void onEvent(MtProtocol.MTProtocolEvent event) {
        // A fatal error resets the protocol before the handler hears the reason; a request timeout
        // is only reported. Other event types are ignored.
        if (event instanceof MtProtocolFatalErrorEvent) {
            protocol.reset();
            onDeviceMessageHandler.onError(((MtProtocolFatalErrorEvent) event).getReason());
        } else if (event instanceof MtProtocolRequestTimeoutEvent) {
            onDeviceMessageHandler.onError("Received MtProtocolRequestTimeoutEvent");
        } else if (event instanceof MtProtocolReceiveMessageEvent) {
            MtMessage message = ((MtProtocolReceiveMessageEvent) event).getMessage();
            // Messages of any other type are logged and dropped.
            if (message instanceof GISMeasurementMessage) {
                handleMeasurement((GISMeasurementMessage) message);
            } else if (message instanceof GISPictureSegmentMessage) {
                handlePictureSegment((GISPictureSegmentMessage) message);
            } else {
                Log.d(TAG, "Message from " + bluetoothDevice + " dropped: " + message);
            }
        }
    }

    /**
     * Copies every field of the report into a new measurement stamped with the current time. It
     * becomes the one later pictures must match, and any picture in progress is dropped.
     */
    private void handleMeasurement(GISMeasurementMessage message) {
        ThermoMeasurement measurement = new ThermoMeasurement();
        measurement.setModifiedDate(new Date());
        measurement.setMeasID(message.getMeasID());
        measurement.setMeasMode(message.getMeasMode());
        measurement.setMeasAlarm(message.getMeasAlarm());
        measurement.setWarnAmbTemp(message.getWarnAmbTemp());
        measurement.setWarnHumidity(message.getWarnHumidity());
        measurement.setWarnDewPoint(message.getWarnDewPoint());
        measurement.setTempIR(message.getTempIR());
        measurement.setTempIRMin(message.getTempIRMin());
        measurement.setTempIRMax(message.getTempIRMax());
        measurement.setTempIRAvg(message.getTempIRAvg());
        measurement.setTempAmb(message.getTempAmb());
        measurement.setHumidity(message.getHumidity());
        measurement.setTempDewPoint(message.getTempDewPoint());
        measurement.setTempK(message.getTempK());
        measurement.setEmissionDegree(message.getEmissionDegree());
        measurement.setScaleValue(message.getScaleValue());
        measurement.setThermalLeakDelta(message.getThermalLeakDelta());
        lastMeasurement = measurement;
        picture = null;
        onDeviceMessageHandler.onGISMeasurementCreated(measurement);
    }

    private void handlePictureSegment(GISPictureSegmentMessage segment) {
        // Index 0 always starts a new picture and drops any half-received one. Any other segment
        // must continue the previous one: same measurement ID, same segment count and an index one
        // higher. Otherwise the partial picture is dropped, and later segments are dropped too
        // until the next index 0.
        if (segment.getSegmentIndex() == 0) {
            picture = new ByteArrayOutputStream();
        } else if (picture == null || segment.getMeasID() != lastSegment.getMeasID()
                || segment.getSegmentCount() != lastSegment.getSegmentCount()
                || segment.getSegmentIndex() != lastSegment.getSegmentIndex() + 1) {
            Log.w(TAG, "Picture dropped, " + segment + " does not follow " + lastSegment);
            picture = null;
            return;
        }
        lastSegment = segment;
        picture.write(segment.getData(), 0, segment.getData().length);
        // Progress in percent from the segments received so far, using integer division: segment
        // index 2 of 5 gives (2 + 1) * 100 / 5 = 60, and the last one, index 4, gives 100.
        onDeviceMessageHandler.onGISPictureSegment((segment.getSegmentIndex() + 1) * 100 / segment.getSegmentCount());
        // Only the last segment, where index + 1 equals the count, goes on to finish the picture.
        if (segment.getSegmentIndex() + 1 < segment.getSegmentCount()) {
            return;
        }
        // The buffer is released before the match check, so it is also released when the picture
        // is then dropped.
        byte[] jpeg = picture.toByteArray();
        picture = null;
        // The picture goes out only with the most recent measurement, and only if the IDs match; a
        // picture whose measurement report never arrived, or was replaced by a newer one, is
        // logged and dropped.
        if (lastMeasurement == null || lastMeasurement.getMeasID() != segment.getMeasID()) {
            Log.w(TAG, "Picture of an unknown measurement " + segment.getMeasID() + " dropped");
            return;
        }
        onDeviceMessageHandler.onGISPictureReceived(lastMeasurement, jpeg);
    }
}
