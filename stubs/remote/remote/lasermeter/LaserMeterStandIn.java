/*
 * Stand-in for a laser distance meter, for tests that run the app under Robolectric. It is not
 * part of the app.
 *
 * attach() makes the meter known to Robolectric's Bluetooth: the default adapter is switched on
 * and the meter's BluetoothDevice gets its name. Until the app is connected, the meter hands its
 * LE advertisement (name and manufacturer data) to every running LE scan five times a second, on
 * the main thread as the platform does, so the app's device search finds it. A thread of the meter
 * reads the app's frames, decodes them with the app's protocol classes (frame decoder, bit fields,
 * CRC), acts on them like the device does and answers with response frames; with auto-sync on, a
 * measurement taken on the meter (pressMeasureButton()) goes to the app as a report frame.
 *
 * Two families measure: Family.SYNC speaks the sync protocol (model number 100 in its name) over
 * the serial (RFCOMM) socket: Robolectric hands every socket request of a device the same socket,
 * and the meter takes its far end. Family.EDC_BLE (model number 120) speaks the EDC protocol over
 * Bluetooth Low Energy: when the app opens a GATT connection (Robolectric's ShadowBluetoothGatt),
 * the meter offers the serial service of the app's BLEConnection, hears the app's characteristic
 * writes and answers with notifications.
 *
 * Measuring modes of the meter: distance (1), area (2: two distances) and volume (3: three
 * distances); other modes measure a distance. Each measurement takes the next target given with
 * setTarget(float...), else the default target. One connection per attach: Robolectric does not
 * reopen a closed socket.
 *
 * Family.THERMO is the serial plumbing for the thermo detector stand-in that extends this class;
 * it has no measuring of its own.
 */
package remote.lasermeter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.bosch.measuringmaster.bluetooth.impl.BLEConnection;
import com.bosch.measuringmaster.bluetooth.impl.BluetoothConnection;
import com.bosch.measuringmaster.bluetooth.impl.BluetoothUtils;
import com.bosch.mtprotocol.glm100C.MtFrameConstants;
import com.bosch.mtprotocol.glm100C.frame.MtBaseFrame;
import com.bosch.mtprotocol.glm100C.frame.MtFrameDecoder;
import com.bosch.mtprotocol.glm100C.frame.MtRequestFrame;
import com.bosch.mtprotocol.glm100C.frame.MtResponseFrame;
import com.bosch.mtprotocol.glm100C.message.edc.EDCFrameFactory;
import com.bosch.mtprotocol.glm100C.message.edc.EDCInputMessage;
import com.bosch.mtprotocol.glm100C.message.edc.EDCMessageFactory;
import com.bosch.mtprotocol.glm100C.message.settings.SettingsFrameFactory;
import com.bosch.mtprotocol.glm100C.message.sync.SyncFrameFactory;
import com.bosch.mtprotocol.glm100C.message.sync.SyncInputMessage;
import com.bosch.mtprotocol.glm100C.message.sync.SyncMessageFactory;
import com.bosch.mtprotocol.glm100C.message.sync.SyncOutputMessage;
import com.bosch.mtprotocol.util.CastUtil;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LaserMeterStandIn implements MtFrameConstants {

    protected enum Family {
        SYNC(BluetoothUtils.MODEL_SYNC), EDC_BLE(BluetoothUtils.MODEL_EDC_BLE),
        /** a thermo detector (see remote.thermodetector.ThermoDetectorStandIn): serial, reports only */
        THERMO(0);

        final int modelNumber;

        Family(int modelNumber) {
            this.modelNumber = modelNumber;
        }
    }

    private static final String SYNC_METER_NAME = "Laser Meter 100";
    private static final String SYNC_METER_ADDRESS = "02:1B:35:10:00:01";
    private static final String BLE_METER_NAME = "Laser Meter 120";
    private static final String BLE_METER_ADDRESS = "02:1B:35:12:00:01";

    /** Bytes per BLE notification. */
    private static final int BLE_CHUNK_SIZE = 20;

    /** Milliseconds between two advertisements. */
    private static final long ADVERTISING_INTERVAL = 200;

    /** Seconds the meter has been switched on when it is attached. */
    private static final int UPTIME_AT_ATTACH = 3600;

    /** Metres a measurement gives when no target was set. */
    private static final float DEFAULT_TARGET = 1.5f;

    private final Family family;
    private final String name;
    private final String address;

    private BluetoothLeScanner scanner;
    private BluetoothSocket socket;
    private BluetoothDevice device;
    /** BLE: the app's GATT connection, the callback the app gave it, the notified characteristic. */
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback appCallback;
    private BluetoothGattCharacteristic rxCharacteristic;
    private volatile boolean bleConnected;
    private final ConcurrentLinkedQueue<byte[]> bleIncoming = new ConcurrentLinkedQueue<byte[]>();
    private PipedOutputStream toApp;
    private PipedInputStream fromApp;
    private Thread thread;
    private volatile boolean running;
    private long attachedAt;

    private Handler mainHandler;

    /** Work for the meter thread, so that all writes to the app come from that thread. */
    protected final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<Runnable>();
    private final MtFrameDecoder decoder = new MtFrameDecoder();

    // meter state, used on the meter thread only (or before attach)
    private boolean autoSync;
    private boolean laserOn;
    private int syncMode = 1;
    private int distReference = 1;
    private int angleReference;
    private int configUnits;
    private int soc = 80;
    private int temperature = 21;
    private int measId;
    private final Deque<Float> targets = new ArrayDeque<Float>();
    /** Distances taken so far of an area or volume measurement. */
    private final List<Float> parts = new ArrayList<Float>();

    /** The memory of a sync meter: one state per entry, index 0 first. */
    private final List<SyncInputMessage> syncMemory = new ArrayList<SyncInputMessage>();
    /** The memory of an EDC meter: one item per measurement, the final message last. */
    private final List<List<EDCInputMessage>> edcMemory = new ArrayList<List<EDCInputMessage>>();
    /** When each item of the EDC memory was measured: local time in seconds. */
    private final List<Integer> edcTimes = new ArrayList<Integer>();

    /** EDC: memory reads (mode 58) go unanswered, as when the memory cannot be read; how many so far. */
    private volatile boolean memoryUnreadable;
    private volatile int unansweredMemoryReads;

    private int spiritLevel = 1;
    private int dispRotation;
    private int speaker = 1;
    private int laserPointer;
    private int backlight = 1;
    private int angleUnit;
    private int measurementUnit;

    protected LaserMeterStandIn(Family family, String name, String address) {
        this.family = family;
        this.name = name;
        this.address = address;
    }

    public static LaserMeterStandIn syncMeter() {
        return new LaserMeterStandIn(Family.SYNC, SYNC_METER_NAME, SYNC_METER_ADDRESS);
    }

    public static LaserMeterStandIn bleMeter() {
        return new LaserMeterStandIn(Family.EDC_BLE, BLE_METER_NAME, BLE_METER_ADDRESS);
    }

    /**
     * Switches the default adapter on, registers the meter with Robolectric's Bluetooth and starts
     * the meter thread. Call it on the test thread before the app scans or connects.
     */
    public void attach() throws IOException {
        mainHandler = new Handler(Looper.getMainLooper());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
        shadowAdapter.setEnabled(true);
        shadowAdapter.setState(BluetoothAdapter.STATE_ON);

        device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);

        scanner = adapter.getBluetoothLeScanner();

        if (family == Family.EDC_BLE) {
            shadowDevice.setType(BluetoothDevice.DEVICE_TYPE_LE);
            shadowDevice.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
                @Override
                public void onNewGattConnection(BluetoothGatt newGatt) {
                    onGattConnection(newGatt);
                }
            });
        } else {
            shadowDevice.setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
            // Robolectric hands every RFCOMM socket request the same socket; the meter takes its
            // far end.
            socket = device.createRfcommSocketToServiceRecord(BluetoothConnection.SERIAL_PORT_UUID);
            ShadowBluetoothSocket shadowSocket = Shadow.extract(socket);
            toApp = shadowSocket.getInputStreamFeeder();
            fromApp = shadowSocket.getOutputStreamSink();
        }

        attachedAt = System.currentTimeMillis();
        running = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                loop();
            }
        }, "LaserMeterStandIn");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Stops the meter thread and closes its end of the socket, so the app sees the connection go.
     */
    public void detach() {
        running = false;
        if (thread != null) {
            try {
                thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        try {
            if (toApp != null) {
                toApp.close();
            }
        } catch (IOException e) {
            // already closed
        }
        if (bleConnected && appCallback != null) {
            bleConnected = false;
            appCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    /**
     * The distances (in metres) the next measurements give, in this order.
     */
    public void setTarget(final float... metres) {
        tasks.add(new Runnable() {
            @Override
            public void run() {
                for (float m : metres) {
                    targets.add(m);
                }
            }
        });
    }

    /**
     * Fills the meter's memory with distance measurements before the app connects (call before
     * {@link #attach()}).
     */
    public void storeInMemory(float... distances) {
        for (float d : distances) {
            if (family == Family.SYNC) {
                SyncInputMessage entry = syncState(1, d);
                entry.setDistance1(d);
                entry.setTimestamp(UPTIME_AT_ATTACH - 600 + syncMemory.size());
                syncMemory.add(entry);
            } else {
                List<EDCInputMessage> item = new ArrayList<EDCInputMessage>();
                measId++;
                item.add(edcMessage(1, d, d, 0));
                edcMemory.add(item);
                edcTimes.add(localSeconds() - 600 + edcMemory.size());
            }
        }
    }

    /**
     * Takes a measurement with the button of the meter, as a user holding it would. With the
     * laser off the first press switches it on. With auto-sync on, the result is reported to the
     * app.
     */
    public void pressMeasureButton() {
        tasks.add(new Runnable() {
            @Override
            public void run() {
                if (!laserOn) {
                    laserOn = true;
                    report(family == Family.SYNC ? encodeSync(syncState(syncMode, 0)) : encodeEdc(edcMessage(0, 0, 0, 0)));
                    return;
                }
                if (family == Family.SYNC) {
                    report(encodeSync(measureSync()));
                } else {
                    report(encodeEdc(measureEdc()));
                }
            }
        });
    }

    /**
     * From now on the meter leaves the app's memory reads unanswered (other requests are answered).
     */
    public void stopAnsweringMemoryReads() {
        memoryUnreadable = true;
    }

    public int getUnansweredMemoryReads() {
        return unansweredMemoryReads;
    }

    private boolean isConnected() {
        return family == Family.EDC_BLE ? bleConnected : socket.isConnected();
    }

    private int availableFromApp() {
        try {
            return fromApp != null ? fromApp.available() : 0;
        } catch (IOException e) {
            return 0;
        }
    }

    private void loop() {
        byte[] buffer = new byte[256];
        long nextAdvertisement = 0;
        while (running) {
            if (System.currentTimeMillis() >= nextAdvertisement && !isConnected()) {
                advertise();
                nextAdvertisement = System.currentTimeMillis() + ADVERTISING_INTERVAL;
            }
            Runnable task;
            while ((task = tasks.poll()) != null) {
                task.run();
            }
            byte[] chunk;
            boolean received = false;
            while ((chunk = bleIncoming.poll()) != null) {
                received = true;
                receive(chunk, chunk.length);
            }
            int available = availableFromApp();
            if (available > 0) {
                try {
                    receive(buffer, fromApp.read(buffer, 0, Math.min(available, buffer.length)));
                } catch (IOException e) {
                    // the app's end went away; keep listening until detached
                }
            } else if (!received) {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** Decodes bytes from the app and acts on each whole frame. */
    private void receive(byte[] bytes, int count) {
        for (int i = 0; i < count; i++) {
            MtBaseFrame frame = decoder.push(bytes[i]);
            if (frame != null) {
                onFrame(frame);
            }
        }
    }

    protected void send(MtBaseFrame frame) {
        byte[] bytes = frame.toByteArray();
        if (family == Family.EDC_BLE) {
            notifyApp(bytes);
            return;
        }
        try {
            toApp.write(bytes);
            toApp.flush();
        } catch (IOException e) {
            // the app is not reading any more
        }
    }

    /**
     * An empty report frame (a request the meter sends of its own accord) for the command.
     */
    protected static MtRequestFrame reportFrame(int payloadSize, byte command) {
        MtRequestFrame frame = new MtRequestFrame(payloadSize);
        frame.setFrameMode(FRAME_MODE_REQUEST_LONG);
        frame.setCommand(command);
        return frame;
    }

    /**
     * Sends a report of its own to the app, if auto-sync is on.
     */
    private void report(MtRequestFrame frame) {
        if (autoSync) {
            send(frame);
        }
    }

    private void onFrame(MtBaseFrame frame) {
        if (frame instanceof MtResponseFrame) {
            // the app's answer to a report
            onAppResponse(((MtResponseFrame) frame).getStatus());
            return;
        }
        MtRequestFrame request = (MtRequestFrame) frame;
        if (!request.isCrcValid()) {
            send(status(STATUS_CRC_ERROR));
            return;
        }
        MtBaseFrame response;
        switch (request.getCommand()) {
            case CMD_SYNC:
                response = onSync(request);
                break;
            case CMD_SYNC_LIST:
                response = onSyncList(request);
                break;
            case CMD_EDC:
                response = onEdc(request);
                break;
            case CMD_EDC_REMOTE_TRIGGER:
                response = onEdcTrigger(request);
                break;
            case CMD_GET_SETTINGS:
                response = settingsResponse();
                break;
            case CMD_SET_SETTINGS:
                response = onSetSettings(request);
                break;
            default:
                response = status(STATUS_UNKNOWN_COMMAND);
                break;
        }
        if (response != null) {
            send(response);
        }
    }

    /**
     * Called on the meter thread with the status of each answer the app gives to a report.
     */
    protected void onAppResponse(int status) {
    }

    private static MtResponseFrame status(int status) {
        MtResponseFrame frame = new MtResponseFrame(0);
        frame.setStatus(status);
        return frame;
    }

    private float nextTarget() {
        Float target = targets.poll();
        return target != null ? target : DEFAULT_TARGET;
    }

    /**
     * Seconds since 1970 on the meter's clock, which runs in local time.
     */
    private static int localSeconds() {
        long now = System.currentTimeMillis();
        return (int) ((now + java.util.TimeZone.getDefault().getOffset(now)) / 1000);
    }

    private int uptimeSeconds() {
        return UPTIME_AT_ATTACH + (int) ((System.currentTimeMillis() - attachedAt) / 1000);
    }

    private SyncInputMessage syncState(int mode, float result) {
        SyncInputMessage state = new SyncInputMessage();
        state.setMode(mode);
        state.setDistReference(distReference);
        state.setAngleReference(angleReference);
        state.setLaserOn(laserOn ? 1 : 0);
        state.setConfigUnits(configUnits);
        state.setSoc(soc);
        state.setTemperature(temperature);
        state.setMeasListIndex(syncMemory.size());
        state.setTimestamp(uptimeSeconds());
        state.setResult(result);
        return state;
    }

    /**
     * One press in the current mode: a distance, or one side of an area or volume.
     */
    private SyncInputMessage measureSync() {
        float distance = nextTarget();
        int needed = syncMode == 2 ? 2 : (syncMode == 3 ? 3 : 1);
        int mode = needed == 1 ? 1 : syncMode;
        parts.add(distance);
        if (parts.size() < needed) {
            SyncInputMessage partial = syncState(mode, 0);
            partial.setDistance1(parts.get(0));
            partial.setDistance2(parts.size() > 1 ? parts.get(1) : 0);
            return partial;
        }
        float result = 1;
        for (float p : parts) {
            result *= p;
        }
        laserOn = false;
        SyncInputMessage entry = syncState(mode, result);
        entry.setDistance1(parts.get(0));
        entry.setDistance2(parts.size() > 1 ? parts.get(1) : 0);
        entry.setDistance3(parts.size() > 2 ? parts.get(2) : 0);
        parts.clear();
        syncMemory.add(entry);
        entry.setMeasListIndex(syncMemory.size());
        return entry;
    }

    private MtBaseFrame onSync(MtRequestFrame request) {
        request.reset();
        SyncFrameFactory.ControlByte control = new SyncFrameFactory.ControlByte();
        control.setByte(request.popUint8FromPayloadData());
        int mode = CastUtil.uByteToInt(request.popUint8FromPayloadData());
        SyncFrameFactory.ReferenceByte references = new SyncFrameFactory.ReferenceByte();
        references.setByte(request.popUint8FromPayloadData());
        int switchMode = control.switchMode.getValue();

        autoSync = control.syncControl.getValue() == 1;
        SyncInputMessage state;
        if (switchMode == SyncOutputMessage.SWITCH_MODE_MEASURE) {
            if (!laserOn) {
                laserOn = true;
                state = syncState(syncMode, 0);
            } else {
                state = measureSync();
            }
        } else if (switchMode == SyncOutputMessage.SWITCH_MODE_SET_MODE) {
            if (mode != 0 && mode != syncMode) {
                syncMode = mode;
                parts.clear();
            }
            distReference = references.distReference.getValue();
            angleReference = references.angleReference.getValue();
            state = syncState(syncMode, 0);
        } else {
            state = syncState(syncMode, 0);
        }
        return respondSync(state);
    }

    private MtBaseFrame onSyncList(MtRequestFrame request) {
        request.reset();
        int from = CastUtil.uByteToInt(request.popUint8FromPayloadData());
        int to = CastUtil.uByteToInt(request.popUint8FromPayloadData());
        int last = Math.min(to, syncMemory.size() - 1);
        MtResponseFrame frame = new MtResponseFrame(MAX_PAYLOAD_SIZE);
        frame.pushUint8ToData((byte) from);
        frame.pushUint8ToData((byte) (last < from ? from - 1 : last));
        for (int i = from; i <= last; i++) {
            pushSyncState(frame, syncMemory.get(i));
        }
        return frame;
    }

    private static MtResponseFrame respondSync(SyncInputMessage state) {
        MtResponseFrame frame = new MtResponseFrame(SyncInputMessage.PAYLOAD_SIZE);
        pushSyncState(frame, state);
        return frame;
    }

    private static MtRequestFrame encodeSync(SyncInputMessage state) {
        MtRequestFrame frame = reportFrame(SyncInputMessage.PAYLOAD_SIZE, CMD_SYNC);
        pushSyncState(frame, state);
        return frame;
    }

    /**
     * The sync state as the meter sends it (see SyncInputMessage).
     */
    private static void pushSyncState(MtBaseFrame frame, SyncInputMessage state) {
        frame.pushUint8ToData((byte) state.getMode());
        SyncMessageFactory.StateByte flags = new SyncMessageFactory.StateByte();
        flags.calcIndicator.setValue(state.getCalcIndicator());
        flags.distReference.setValue(state.getDistReference());
        flags.angleReference.setValue(state.getAngleReference());
        flags.laserOn.setValue(state.getLaserOn());
        frame.pushUint8ToData(flags.getByte());
        frame.pushUint8ToData((byte) state.getConfigUnits());
        frame.pushUint8ToData((byte) state.getErrors());
        frame.pushUint8ToData((byte) state.getSoc());
        frame.pushUint8ToData((byte) state.getTemperature());
        frame.pushUint16ToData(state.getMeasListIndex());
        frame.pushUint32ToData(state.getTimestamp());
        frame.pushFloatToData(state.getResult());
        frame.pushFloatToData(state.getDistance1());
        frame.pushFloatToData(state.getDistance2());
        frame.pushFloatToData(state.getDistance3());
        frame.pushFloatToData(state.getAngle());
    }

    private EDCInputMessage edcMessage(int devMode, float result, float comp1, float comp2) {
        EDCInputMessage message = new EDCInputMessage();
        message.setDevMode(devMode);
        message.setRefEdge(distReference);
        message.setLaserOn(laserOn ? 1 : 0);
        message.setConfigUnits(configUnits);
        message.setMeasID(measId);
        message.setResult(result);
        message.setComp1(comp1);
        message.setComp2(comp2);
        return message;
    }

    /**
     * One press in the current mode; a finished measurement goes to the memory.
     */
    private EDCInputMessage measureEdc() {
        float distance = nextTarget();
        if (syncMode == 2) {
            parts.add(distance);
            if (parts.size() == 1) {
                measId++;
                return remember(null, edcMessage(3, 0, distance, 0));
            }
            laserOn = false;
            EDCInputMessage result = edcMessage(4, parts.get(0) * parts.get(1), parts.get(0), parts.get(1));
            parts.clear();
            return remember(result, result);
        }
        if (syncMode == 3) {
            parts.add(distance);
            if (parts.size() == 1) {
                measId++;
                return remember(null, edcMessage(5, 0, distance, 0));
            }
            if (parts.size() == 2) {
                return remember(null, edcMessage(6, 0, distance, 0));
            }
            laserOn = false;
            EDCInputMessage result = edcMessage(7, parts.get(0) * parts.get(1) * parts.get(2), distance, 0);
            parts.clear();
            return remember(result, result);
        }
        measId++;
        laserOn = false;
        EDCInputMessage result = edcMessage(1, distance, distance, 0);
        return remember(result, result);
    }

    private List<EDCInputMessage> currentItem;

    /**
     * Collects the messages of a measurement; the final one closes the memory item.
     */
    private EDCInputMessage remember(EDCInputMessage finalMessage, EDCInputMessage sent) {
        if (currentItem == null) {
            currentItem = new ArrayList<EDCInputMessage>();
        }
        currentItem.add(sent);
        if (finalMessage != null) {
            edcMemory.add(currentItem);
            edcTimes.add(localSeconds());
            currentItem = null;
        }
        return sent;
    }

    private MtBaseFrame onEdc(MtRequestFrame request) {
        request.reset();
        EDCFrameFactory.ControlByte control = new EDCFrameFactory.ControlByte();
        control.setByte(request.popUint8FromPayloadData());
        int devMode = CastUtil.uByteToInt(request.popUint8FromPayloadData());
        int data = CastUtil.uByteToInt(request.popUint8FromPayloadData());
        autoSync = control.syncControl.getValue() == 1;

        switch (devMode) {
            case 58: {
                if (memoryUnreadable) {
                    unansweredMemoryReads++;
                    return null;
                }
                int index = data & 0x3F;
                int indicator = data >>> 6;
                if (index < 1 || index > edcMemory.size()) {
                    return status(STATUS_INVALID_DATA);
                }
                List<EDCInputMessage> item = edcMemory.get(index - 1);
                if (indicator == 3) {
                    // the time the item was measured, as local seconds in the bits of the result
                    EDCInputMessage time = edcMessage(57, 0, 0, 0);
                    time.setResult(Float.intBitsToFloat(edcTimes.get(index - 1)));
                    return respondEdc(time);
                }
                // indicator 0: the final message, 1 and 2: the parts before it
                int position = indicator == 0 ? item.size() - 1 : indicator - 1;
                if (position >= item.size()) {
                    return status(STATUS_INVALID_DATA);
                }
                return respondEdc(item.get(position));
            }
            case 60: {
                int mode = EDCInputMessage.turnEDCModeToSyncMode(data);
                if (mode != 0) {
                    syncMode = mode;
                    parts.clear();
                }
                return respondEdc(edcMessage(60, data, 0, 0));
            }
            case 62:
                distReference = data & 0x03;
                return respondEdc(edcMessage(62, 0, 0, 0));
            default:
                return respondEdc(edcMessage(0, 0, 0, 0));
        }
    }

    private MtBaseFrame onEdcTrigger(MtRequestFrame request) {
        request.reset();
        int button = CastUtil.uByteToInt(request.popUint8FromPayloadData());
        if (button != 0) {
            return status(STATUS_INVALID_DATA);
        }
        if (!laserOn) {
            laserOn = true;
            return respondEdc(edcMessage(0, 0, 0, 0));
        }
        return respondEdc(measureEdc());
    }

    private static MtResponseFrame respondEdc(EDCInputMessage message) {
        MtResponseFrame frame = new MtResponseFrame(EDCInputMessage.PAYLOAD_SIZE);
        pushEdc(frame, message);
        return frame;
    }

    private static MtRequestFrame encodeEdc(EDCInputMessage message) {
        MtRequestFrame frame = reportFrame(EDCInputMessage.PAYLOAD_SIZE, CMD_EDC);
        pushEdc(frame, message);
        return frame;
    }

    /**
     * The EDC state as the meter sends it (see EDCInputMessage).
     */
    private static void pushEdc(MtBaseFrame frame, EDCInputMessage message) {
        EDCMessageFactory.ModeByte mode = new EDCMessageFactory.ModeByte();
        mode.devMode.setValue(message.getDevMode());
        mode.refEdge.setValue(message.getRefEdge());
        frame.pushUint8ToData(mode.getByte());
        EDCMessageFactory.StatusByte status = new EDCMessageFactory.StatusByte();
        status.laserOn.setValue(message.getLaserOn());
        status.configUnits.setValue(message.getConfigUnits());
        frame.pushUint8ToData(status.getByte());
        frame.pushUint16ToData(message.getMeasID());
        frame.pushFloatToData(message.getResult());
        frame.pushFloatToData(message.getComp1());
        frame.pushFloatToData(message.getComp2());
    }

    /**
     * The app opened a GATT connection: offer the serial service and let the connection come up.
     * The meter hears the app's writes by standing between the connection and the app's callback.
     */
    private void onGattConnection(final BluetoothGatt newGatt) {
        BluetoothGattService service = new BluetoothGattService(BLEConnection.SERIAL_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(BLEConnection.RX_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        rx.addDescriptor(new BluetoothGattDescriptor(BLEConnection.CCC_DESCRIPTOR_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(BLEConnection.TX_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(rx);
        service.addCharacteristic(tx);

        ShadowBluetoothGatt shadowGatt = Shadow.extract(newGatt);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(rx);
        final BluetoothGattCallback app = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                bleConnected = true;
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            @SuppressWarnings("deprecation")
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                byte[] value = characteristic.getValue();
                if (value != null && BLEConnection.TX_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                    bleIncoming.add(value.clone());
                }
                app.onCharacteristicWrite(g, characteristic, status);
            }
        });
        gatt = newGatt;
        appCallback = app;
        rxCharacteristic = rx;
        tasks.add(new Runnable() {
            @Override
            public void run() {
                app.onConnectionStateChange(newGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            }
        });
    }

    /**
     * Sends bytes to the app as notifications of the RX characteristic.
     */
    private void notifyApp(byte[] bytes) {
        if (!bleConnected || appCallback == null) {
            return;
        }
        for (int offset = 0; offset < bytes.length; offset += BLE_CHUNK_SIZE) {
            int length = Math.min(BLE_CHUNK_SIZE, bytes.length - offset);
            byte[] chunk = new byte[length];
            System.arraycopy(bytes, offset, chunk, 0, length);
            appCallback.onCharacteristicChanged(gatt, rxCharacteristic, chunk);
        }
    }

    private MtBaseFrame settingsResponse() {
        MtResponseFrame frame = new MtResponseFrame(5);
        SettingsFrameFactory.FlagsByte flags = new SettingsFrameFactory.FlagsByte();
        flags.spiritLevel.setValue(spiritLevel);
        flags.dispRotation.setValue(dispRotation);
        flags.speaker.setValue(speaker);
        flags.laserPointer.setValue(laserPointer);
        flags.backlightMode.setValue(backlight);
        frame.pushUint8ToData(flags.getByte());
        frame.pushUint8ToData((byte) angleUnit);
        frame.pushUint8ToData((byte) measurementUnit);
        // the EDC list counts from 1, so its last index is its size
        frame.pushUint16ToData(family != Family.SYNC ? edcMemory.size() : syncMemory.size());
        return frame;
    }

    private MtBaseFrame onSetSettings(MtRequestFrame request) {
        request.reset();
        SettingsFrameFactory.FlagsByte flags = new SettingsFrameFactory.FlagsByte();
        flags.setByte(request.popUint8FromPayloadData());
        spiritLevel = flags.spiritLevel.getValue();
        dispRotation = flags.dispRotation.getValue();
        speaker = flags.speaker.getValue();
        laserPointer = flags.laserPointer.getValue();
        backlight = flags.backlightMode.getValue();
        angleUnit = CastUtil.uByteToInt(request.popUint8FromPayloadData());
        measurementUnit = CastUtil.uByteToInt(request.popUint8FromPayloadData());
        return status(STATUS_OK);
    }

    /**
     * Hands the advertisement to every LE scan that is running, as the radio would while the meter
     * is not connected (the app scans without filters). Like the platform, it calls the scan
     * callbacks on the main thread.
     */
    private void advertise() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                deliverAdvertisement();
            }
        });
    }

    private void deliverAdvertisement() {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -50,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner shadowScanner = Shadow.extract(scanner);
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowScanner.getActiveScans()) {
            scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /**
     * The LE advertisement: flags, the complete local name and the manufacturer data the app's
     * MTDeviceParserImpl reads (connectable, charge state, address, serial number).
     */
    byte[] advertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        out.write(nameBytes.length + 1);
        out.write(0x09);
        out.write(nameBytes, 0, nameBytes.length);
        byte[] serial = ("SN" + family.modelNumber).getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(0xFF);
        data.write(0xFF);
        data.write(0x01); // connectable
        data.write(soc);
        for (String part : address.split(":")) {
            data.write(Integer.parseInt(part, 16));
        }
        data.write(serial.length);
        data.write(serial, 0, serial.length);
        data.write(0);
        byte[] manufacturer = data.toByteArray();
        out.write(manufacturer.length + 1);
        out.write(0xFF);
        out.write(manufacturer, 0, manufacturer.length);
        return out.toByteArray();
    }
}
