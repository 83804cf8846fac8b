/*
 * Drives a measuring device over the MT protocol: init picks a BLE or a classic protocol
 * implementation, registers this object as observer and switches automatic sync on, and every
 * device reply then comes back through onEvent. Live messages become MTSyncContainer broadcasts
 * and DistanceMeasurement objects passed to OnDeviceMessageHandler. A history download walks the
 * device's measurement list, and each reply triggers the request for the next part or index. The
 * ready flag serialises traffic: sending methods act only while it is true and clear it, and
 * onEvent sets it again. syncHistoryState decides whether replies go to the history handlers or
 * the live handlers, and the nonFinal, finalHistoryMes and timestampHistoryMes fields carry
 * partial multi-message measurements from one reply to the next.
 */
package com.bosch.measuringmaster.bluetooth.impl;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.bluetooth.OnDeviceMessageHandler;
import com.bosch.measuringmaster.model.device.DeviceSettings;
import com.bosch.measuringmaster.model.device.GLMDevice;
import com.bosch.measuringmaster.model.device.MTSyncContainer;
import com.bosch.measuringmaster.model.measurement.DistanceMeasurement;
import com.bosch.mtprotocol.MtConnection;
import com.bosch.mtprotocol.MtMessage;
import com.bosch.mtprotocol.MtProtocol;
import com.bosch.mtprotocol.glm100C.MtFrameConstants;
import com.bosch.mtprotocol.glm100C.MtProtocolBLEImpl;
import com.bosch.mtprotocol.glm100C.MtProtocolImpl;
import com.bosch.mtprotocol.glm100C.event.MtProtocolFatalErrorEvent;
import com.bosch.mtprotocol.glm100C.event.MtProtocolReceiveMessageEvent;
import com.bosch.mtprotocol.glm100C.event.MtProtocolRequestTimeoutEvent;
import com.bosch.mtprotocol.glm100C.message.SimpleMessage;
import com.bosch.mtprotocol.glm100C.message.edc.EDCDoRemoteTriggerButtonMessage;
import com.bosch.mtprotocol.glm100C.message.edc.EDCInputMessage;
import com.bosch.mtprotocol.glm100C.message.edc.EDCOutputMessage;
import com.bosch.mtprotocol.glm100C.message.settings.GetSettingsMessage;
import com.bosch.mtprotocol.glm100C.message.settings.SettingsMessage;
import com.bosch.mtprotocol.glm100C.message.sync.SyncInputMessage;
import com.bosch.mtprotocol.glm100C.message.sync.SyncOutputMessage;
import com.bosch.mtprotocol.glm100C.message.sync.list.SyncListInputMessage;
import com.bosch.mtprotocol.glm100C.message.sync.list.SyncListOutputMessage;
import com.bosch.mtprotocol.type.field.BitField;
import com.bosch.mtprotocol.type.field.Field;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Holds one protocol instance at a time; init attaches it as observer and destroy detaches it, so
 * events only arrive between those two calls.
 */
public class GLMDeviceController implements MtProtocol.MTProtocolEventObserver
{
    private static final String TAG = "GLMDeviceController";

    public static final String ACTION_MEASUREMENT_CREATED = "GLM_MEASUEMENT_CREATED";

    public static final String ACTION_GLM_DEVICE_STATUS = "GLM_DEVICE_STATUS";

    /**
     * Broadcast when a settings reply requested by startHistorySync or retryHistorySync arrives;
     * EXTRA_COUNT_OF_GLM50_HISTORY_ITEMS then holds the new lastMeasurementIndex.
     */
    public static final String ACTION_COUNT_OF_HISTORY_ITEMS = "GLM_50_COUNT_OF_HISTORY_ITEMS";
    public static final String EXTRA_COUNT_OF_GLM50_HISTORY_ITEMS = "GLM_50_HISTORY_ITEMS";
    /**
     * Progress, finished and error broadcasts all use this action and tell themselves apart by the
     * EXTRA_DOWNLOAD_STATUS value.
     */
    public static final String ACTION_HISTORY_DOWNLOAD_STATUS = "GLM_HISTORY_DOWNLOAD_STATUS";
    /**
     * syncHistoryState only ever holds IDLE, RUNNING or CANCELED; FINISHED and ERROR are reported
     * to listeners but never stored. While the state is not IDLE, onEvent routes replies to the
     * history handlers.
     */
    public static final int DOWNLOAD_IDLE = 0;
    public static final int DOWNLOAD_RUNNING = 1;
    public static final int DOWNLOAD_FINISHED = 2;
    public static final int DOWNLOAD_ERROR = 3;
    public static final int DOWNLOAD_CANCELED = 4;

    /**
     * In ACTION_ERROR broadcasts this same key carries currentMeasIndex rather than a DOWNLOAD_
     * value.
     */
    public static final String EXTRA_DOWNLOAD_STATUS = "DOWNLOAD_STATUS";
    /**
     * Progress is the list index just requested and total is lastMeasurementIndex, both taken from
     * requestHistoryItem.
     */
    public static final String EXTRA_DOWNLOAD_PROGRESS = "DOWNLOAD_PROGRESS";
    public static final String EXTRA_DOWNLOAD_TOTAL = "DOWNLOAD_TOTAL";
    public static final String EXTRA_MEASUREMENT_ID = "MEASUREMENT_ID";

    public static final String ACTION_ERROR = "ERROR";

    public static final String ACTION_SYNC_CONTAINER_RECEIVED = "SYNC_CONTAINER_RECEIVED";
    public static final String EXTRA_SYNC_CONTAINER = "SYNC_CONTAINER";

    /**
     * Values for the 2-bit indicator field of RemoteCtrlByte; they select which message of a
     * history item the device returns, so all four fit into 0 to 3.
     */
    public static final int INDICATOR_FINAL_MESSAGE = 0;
    public static final int INDICATOR_FIRST_MESSAGE = 1;
    public static final int INDICATOR_SECOND_MESSAGE = 2;
    public static final int INDICATOR_TIMESTAMP_MESSAGE = 3;

    private final OnDeviceMessageHandler onDeviceMessageHandler;

    private Context mContext;
    private GLMDevice currentDevice;
    private MtProtocol protocol;

    /**
     * True when no request is outstanding; cleared by each sending method and set again by every
     * event in onEvent.
     */
    private boolean ready;

    /**
     * Set by init and cleared after the first event, so only the first sync or EDC reply is
     * treated as the subscribe message that sets up currentDevice without being saved.
     */
    private boolean initSyncRequest;

    private MTBluetoothDevice bluetoothDevice;

    /**
     * True when the first message reports config units 0.
     */
    private boolean metricDevice;
    
    private int referenceLevel;
    
    private int measurementMode;
    
    private int angleReference;
    
    private int lastReceivedMessage;

    /**
     * List index of the EDC history item being fetched; a fresh download starts at 1, a retry
     * resumes from the index given to retryHistorySync, and error broadcasts report it.
     */
    private int currentMeasIndex = 0;
    /**
     * Set by retryHistorySync so the settings reply keeps currentMeasIndex instead of restarting
     * at 1.
     */
    private boolean mIsRetry = false;
    /**
     * Highest list index on the device; it ends the EDC loop, is the progress total and comes from
     * settings replies or from every live sync message.
     */
    private int lastMeasurementIndex = 0;

    private int syncHistoryState = DOWNLOAD_IDLE;

    /**
     * Tells onEvent that the next SettingsMessage should start an EDC history download, not just
     * update settings.
     */
    private boolean lastIndexRequested = false;

    private MTSyncContainer lastSyncContainer;

    /**
     * Last final message turned into a measurement; a later final message with the same measID is
     * logged as a user correction.
     */
    private EDCInputMessage finalMes;

    /**
     * First partial message of a multi-message measurement; its comp1 is merged into the final
     * message's values.
     */
    private EDCInputMessage nonFinal1;

    /**
     * Second partial message; used by modes 7 and 26 together with nonFinal1.
     */
    private EDCInputMessage nonFinal2;

    /**
     * Final message of the history item being assembled, held until its partial and timestamp
     * messages have arrived.
     */
    private EDCInputMessage finalHistoryMes = null;

    /**
     * Timestamp reply for the current history item; saveEDCMessage uses it once for the creation
     * date and then clears it.
     */
    private EDCInputMessage timestampHistoryMes = null;

    public GLMDeviceController(Context context, OnDeviceMessageHandler onDeviceMessageHandler) {
        mContext = context;
        this.onDeviceMessageHandler = onDeviceMessageHandler;
    }

    /**
     * Only marks the download; the reply already in flight still arrives, and the history handler
     * then sees CANCELED between items, resets to IDLE and stops instead of requesting the next
     * index. If that reply was the last index, the download ends as finished instead.
     */
    public void cancelHistorySync() {
        if (syncHistoryState == DOWNLOAD_RUNNING ) {
            syncHistoryState = DOWNLOAD_CANCELED;
            onDeviceMessageHandler.onDownloadCancelled(DOWNLOAD_CANCELED);
        }
    }

    /**
     * A running download is reported as DOWNLOAD_ERROR first, because after the protocol is gone
     * no reply can finish it. The observer is removed before destroy so no more events reach this
     * object.
     */
    public void destroy() {
        if ( syncHistoryState==DOWNLOAD_RUNNING ) {

            handleSyncHistoryError();
        }

        if (protocol != null) {
            protocol.removeObserver(this);
            protocol.destroy();
            protocol = null;
        }
    }

    public int getHistorySize() {
        return lastMeasurementIndex;
    }

    public MTSyncContainer getLastSyncContainer() {
        return lastSyncContainer;
    }

    /**
     * Does nothing while a request is outstanding; the SettingsMessage reply is handled in
     * onEvent.
     */
    private void getSettings() {
        if (isReady()) {
            ready = false;
            protocol.sendMessage(new GetSettingsMessage());
        }
    }

    /**
     * Assembles one EDC history item. The first request uses INDICATOR_FINAL_MESSAGE; a final mode
     * that needs partials asks for the first part, modes 5 and 24 then ask for the second, and
     * devices passing validateGLM120Name also ask for a timestamp message (mode 57). Trace for
     * mode 7 at index 3 on another device: final 7 is held, part 5 becomes nonFinal1, part 6
     * becomes nonFinal2, the item is saved and index 4 is requested.
     */
    private void handleEDCMessageForList(EDCInputMessage mes) {
        setLastMeasurementMode(EDCInputMessage.turnEDCModeToSyncMode(mes.getDevMode()));

        // Mode 57 is the timestamp reply, which is always the last step of an item, so the item is
        // saved here and the loop falls through to advance.
        if (mes.getDevMode() == 57) {
            timestampHistoryMes = mes;
            saveReceivedHistoryItem();
        } else if (hasMoreEDCMessages(mes.getDevMode())) {
            //Don't save EDC message when received
            // get First message
            this.finalHistoryMes = mes;
            requestHistoryItem(currentMeasIndex, INDICATOR_FIRST_MESSAGE);
            return;
        } else if (isFirstNonFinalEDCMessage(mes.getDevMode())) {
            //Don't save EDC message when received
            nonFinal1 = mes;
            // Only these first-part modes have a second part; the others continue straight to the
            // timestamp or to saving.
            if (mes.getDevMode() == 5 || mes.getDevMode() == 24) {
                // get second message
                requestHistoryItem(currentMeasIndex, INDICATOR_SECOND_MESSAGE);
                return;
            }
            // Clears the previous item's second part so saveReceivedHistoryItem does not save it
            // again with this item.
            this.nonFinal2 = null;
            // On these devices saving waits for the mode 57 reply, which reaches the first branch
            // above.
            if (BluetoothUtils.validateGLM120Name(bluetoothDevice)) {
                requestHistoryItem(currentMeasIndex, INDICATOR_TIMESTAMP_MESSAGE);
                return;
            } else {
                saveReceivedHistoryItem();
            }
            
        } else if (isSecondNonFinalEDCMessage(mes.getDevMode())) {
            //Don't save EDC message when received
            nonFinal2 = mes;

            if (BluetoothUtils.validateGLM120Name(bluetoothDevice)) {
                // get timestamp message
                requestHistoryItem(currentMeasIndex, INDICATOR_TIMESTAMP_MESSAGE);
                return;
            } else {
                saveReceivedHistoryItem();
            }
        } else {
            // A final message with no parts clears both partial fields, so stale parts from the
            // previous item are not saved with it.
            finalHistoryMes = mes;
            nonFinal1 = null;
            nonFinal2 = null;
            if (BluetoothUtils.validateGLM120Name(bluetoothDevice)) {
                // get timestamp message
                requestHistoryItem(currentMeasIndex, INDICATOR_TIMESTAMP_MESSAGE);
                return;
            } else {
                saveReceivedHistoryItem();
            }
        }

        // Reached only after the item was saved; for example with lastMeasurementIndex 5, saving
        // index 5 ends the download as finished.
        if (currentMeasIndex == lastMeasurementIndex) {
            handleSyncHistoryFinished();
        } else {

            // Cancellation is checked only between items, so a cancelled download still completes
            // the item it was fetching.
            if (syncHistoryState == DOWNLOAD_CANCELED) {
                // cancelled
                syncHistoryState = DOWNLOAD_IDLE;
                ready = true;
                return;
            }
            
            // Pauses the calling thread for 50 ms before the next request.
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Log.e(TAG, "InterruptedException ", e);
            }

            // Moves to the next index and restarts the per-item sequence with its final message.
            currentMeasIndex = ++currentMeasIndex;
            requestHistoryItem(currentMeasIndex, INDICATOR_FINAL_MESSAGE);
        }
    }

    /**
     * Partials go first because saveEDCMessage only stores first and second parts in nonFinal1 and
     * nonFinal2 and returns; the final message then finds them by matching measID.
     */
    private void saveReceivedHistoryItem() {
        if (nonFinal1 != null) {
            saveEDCMessage(nonFinal1);
        }

        if (nonFinal2 != null) {
            saveEDCMessage(nonFinal2);
        }

        saveEDCMessage(finalHistoryMes);
    }

    /**
     * Final modes whose values depend on partial messages, so the history loop fetches those parts
     * before saving; every mode here is also in isFinalEDCMessage.
     */
    private boolean hasMoreEDCMessages(int devMode) {
        return (devMode == 4
                || devMode == 7
                || devMode == 13
                || devMode == 15
                || devMode == 26);
    }

    /**
     * Modes saveEDCMessage turns into a measurement; any other mode that is not a partial is
     * logged and dropped.
     */
    private static boolean isFinalEDCMessage(int devMode) {
        return (devMode == 1 ||
                devMode == 2 ||
                devMode == 4 ||
                devMode == 7 ||
                devMode == 8 ||
                devMode == 22 ||
                devMode == 9 ||
                devMode == 10 ||
                devMode == 11 ||
                devMode == 13 ||
                devMode == 15 ||
                devMode == 16 ||
                devMode == 17 ||
                devMode == 18 ||
                devMode == 19 ||
                devMode == 20 ||
                devMode == 21 ||
                devMode == 26);
    }

    /**
     * First partial modes; saveEDCMessage stores these in nonFinal1 instead of saving them.
     */
    private static boolean isFirstNonFinalEDCMessage(int devMode) {
        return (devMode == 3
                || devMode == 5
                || devMode == 12
                || devMode == 14
                || devMode == 24);
    }

    /**
     * Second partial modes; saveEDCMessage stores these in nonFinal2.
     */
    private static boolean isSecondNonFinalEDCMessage(int devMode) {
        return (devMode == 6 ||
                devMode == 25);
    }

    /**
     * Live EDC path: the first message after init creates currentDevice with the current time as
     * birth date, every message is broadcast as an MTSyncContainer with distances taken from the
     * stored partials, and every message except that first one is passed to saveEDCMessage, which
     * also updates the partial fields.
     */
    private void handleEDCMessage(EDCInputMessage mes) {

        if (initSyncRequest) {
            // first subscribe message
            metricDevice = (mes.getConfigUnits() == 0);

            if (currentDevice == null && bluetoothDevice != null) {
                currentDevice = new GLMDevice();
                currentDevice.setName(bluetoothDevice.getDisplayName());
                currentDevice.setMacAddress(bluetoothDevice.getDevice().getAddress());
                currentDevice.setBirthDate(new Date());
            }
        }

        // The container starts from this message; the branches below only overwrite distance
        // fields where a stored first or second part exists.
        lastSyncContainer = new MTSyncContainer(mes);
        // take over the distances of the preceding non-final messages
        if (mes.getDevMode() == 6 && nonFinal1 != null) {
            lastSyncContainer.setDistance1(nonFinal1.getComp1());
        }

        if (mes.getDevMode() == 7
                && nonFinal1 != null && nonFinal2 != null) {
            lastSyncContainer.setDistance1(nonFinal1.getComp1());
            lastSyncContainer.setDistance2(nonFinal2.getComp1());
        }

        if (mes.getDevMode() == 13
                && nonFinal1 != null) {
            lastSyncContainer.setDistance1(nonFinal1.getComp1());
        }
        
        if (mes.getDevMode() == 15
                && nonFinal1 != null) {
            lastSyncContainer.setDistance1(nonFinal1.getComp1());
        }
        if (mes.getDevMode() == 25
                && nonFinal1 != null) {
            lastSyncContainer.setDistance1(nonFinal1.getComp1());
        }

        if (mes.getDevMode() == 26
                && nonFinal1 != null && nonFinal2 != null) {
            lastSyncContainer.setDistance1(nonFinal1.getComp1());
            lastSyncContainer.setDistance2(nonFinal2.getComp1());
        }

        // Laser state is forced to 1 on these devices whatever the message reports.
        if (BluetoothUtils.validateGLM120Name(bluetoothDevice)) {
            // Always set laser on for the GLM120
            lastSyncContainer.setLaserOn(1);
        }

        Intent intent = new Intent(ACTION_SYNC_CONTAINER_RECEIVED);
        intent.putExtra(EXTRA_SYNC_CONTAINER, lastSyncContainer);

        mContext.sendBroadcast(intent);

        setLastMeasurementMode(EDCInputMessage.turnEDCModeToSyncMode(mes.getDevMode()));
        setReferenceLevel(mes.getRefEdge());

        // Angle reference becomes 1 for EDC devices and 0 for devices passing validateGLM100Name,
        // and stays unchanged for any other device.
        if (BluetoothUtils.validateEDCDevice(bluetoothDevice)) {
            setAngleReference(1);
        } else if (BluetoothUtils.validateGLM100Name(bluetoothDevice)) {
            setAngleReference(0);
        }
        
        // The subscribe reply is consumed here; every later message is saved.
        if (initSyncRequest) {
            initSyncRequest = false;
        } else {
            saveEDCMessage(mes);
        }
    }

    /**
     * Only CMD_SET_SETTINGS acknowledgements reach the handler; other simple messages are dropped.
     */
    private void handleSimpleMessage(SimpleMessage mes) {
        if (mes.getCommand() == MtFrameConstants.CMD_SET_SETTINGS) {
            onDeviceMessageHandler.onSettingsUpdated(mes);
        }
    }

    /**
     * History path for sync-list devices. Each reply's containers are saved, then the next range
     * starts at indexTo + 1; an empty or null list ends the download as finished. With
     * lastMeasurementIndex 4 and replies echoing the requested range, requests go 0–1, 2–3, 4–5
     * and the 4–5 reply ends it.
     */
    private void handleSyncListMessage(SyncListInputMessage lm) {
        if (lm.getSyncContainers() != null && !lm.getSyncContainers().isEmpty()) {
            for (SyncInputMessage mes : lm.getSyncContainers()) {
                saveSyncMessage(mes);
            }

            if (lm.getIndexFrom() == lastMeasurementIndex) {
                // then end
                handleSyncHistoryFinished();
            } else {
                if (syncHistoryState == DOWNLOAD_CANCELED) {
                    // cancelled
                    syncHistoryState = DOWNLOAD_IDLE;
                    ready = true;
                    return;
                }

                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Log.e(TAG, "InterruptedException ", e);
                }
                // get next bunch
                requestHistoryItem(lm.getIndexTo() + 1, INDICATOR_FINAL_MESSAGE);
            }
        } else {
            handleSyncHistoryFinished();
        }
    }

    /**
     * Live sync path: the first message after init creates currentDevice, every message is
     * broadcast and also passed to onSyncContainerReceived, and every message except that first
     * one is saved.
     */
    private void handleSyncMessage(SyncInputMessage mes) {

        if (initSyncRequest) {
            // first subscribe message
            metricDevice = (mes.getConfigUnits() == 0);
            // The list index is taken from every sync message, which is what lets startHistorySync
            // begin a list download on these devices.
            lastMeasurementIndex = mes.getMeasListIndex();

            if (currentDevice == null && bluetoothDevice != null) {
                currentDevice = new GLMDevice();
                currentDevice.setName(bluetoothDevice.getDisplayName());
                currentDevice.setMacAddress(bluetoothDevice.getDevice().getAddress());

                // Birth date is now minus the message timestamp in seconds, and saveSyncMessage
                // adds each timestamp back; if the first message reports 1000, a later one
                // reporting 1060 is dated 60 s after the first message arrived.
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.SECOND, -mes.getTimestamp());
                currentDevice.setBirthDate(cal.getTime());
            }
        }
        lastMeasurementIndex = mes.getMeasListIndex();

        lastSyncContainer = new MTSyncContainer(mes);

        Intent intent = new Intent(ACTION_SYNC_CONTAINER_RECEIVED);
        intent.putExtra(EXTRA_SYNC_CONTAINER, lastSyncContainer);

        mContext.sendBroadcast(intent);
        // Unlike the EDC path, the container also goes directly to the handler.
        onDeviceMessageHandler.onSyncContainerReceived(lastSyncContainer);
        
        setLastMeasurementMode(mes.getMode());
        setReferenceLevel(mes.getDistReference());

        if (BluetoothUtils.validateEDCDevice(bluetoothDevice)) {
            setAngleReference(1);
        } else if (BluetoothUtils.validateGLM100Name(bluetoothDevice)) {
            setAngleReference(0);
        }
        
        if (initSyncRequest) {
            initSyncRequest = false;
        } else {
            saveSyncMessage(mes);
        }
    }

    /**
     * destroy runs first so an earlier protocol is detached and a running download is reported.
     * ready must be true before turnAutoSyncOn, which checks isReady, and initSyncRequest marks
     * its reply as the subscribe message.
     */
    public void init(MtConnection connection, MTBluetoothDevice mtBluetoothDevice) {

        destroy();

        bluetoothDevice = mtBluetoothDevice;

        if (connection instanceof BLEConnection) {
            protocol = new MtProtocolBLEImpl();
        } else {
            protocol = new MtProtocolImpl();
        }

        protocol.addObserver(this);
        // The timeout value is passed as is; its unit is set by the protocol implementation.
        protocol.setTimeout(500);
        protocol.initialize(connection);
        ready = true;

        initSyncRequest = true;

        turnAutoSyncOn();
    }

    /**
     * False before init and after destroy, and also while a request is outstanding.
     */
    public boolean isReady() {
        return protocol != null && ready;
    }

    /**
     * Every event first sets ready again. While a download is active, list and EDC replies go to
     * the history handlers; any other event, including a timeout or a live sync message, aborts
     * the download with an error and then also falls through to the normal handling below.
     */
    @Override
    public void onEvent(MtProtocol.MTProtocolEvent event) {

        ready = true;

        if ( syncHistoryState != DOWNLOAD_IDLE ) {
            if ( event instanceof MtProtocolReceiveMessageEvent ) {
                MtMessage message = ((MtProtocolReceiveMessageEvent) event).getMessage();
                if ( message instanceof SyncListInputMessage ) {
                    handleSyncListMessage((SyncListInputMessage)message);
                    return;
                }
                else if ( message instanceof EDCInputMessage ) {
                    handleEDCMessageForList((EDCInputMessage)message);
                    return;
                }
            }

            handleSyncHistoryError();
        }

        if (event instanceof MtProtocolFatalErrorEvent) {
            ready = true;
            Log.d(TAG, "Received MtProtocolFatalErrorEvent");
            // The protocol is reset and the error is both broadcast and passed to the handler.
            protocol.reset();

            Intent intent = new Intent(ACTION_ERROR);
            intent.putExtra(EXTRA_DOWNLOAD_STATUS, currentMeasIndex);

            mContext.sendBroadcast(intent);
            onDeviceMessageHandler.onError("Received MtProtocolFatalErrorEvent");

        } else if (event instanceof MtProtocolReceiveMessageEvent) {
            MtMessage mes = ((MtProtocolReceiveMessageEvent)event).getMessage();

            if (mes instanceof SyncInputMessage) {
                ready = true;
                handleSyncMessage((SyncInputMessage) mes);
            }
            else if (mes instanceof EDCInputMessage) {
                ready = true;
                handleEDCMessage((EDCInputMessage) mes);
            }
            else if (mes instanceof SimpleMessage) {
                ready = true;
                handleSimpleMessage((SimpleMessage) mes);
            }
            else if (mes instanceof SettingsMessage) {
                ready = true;
                SettingsMessage settings = (SettingsMessage)mes;

                Log.d(TAG, "Received Settings message "+settings.toString());
                
                // A settings reply that starts an EDC download: a fresh start begins at index 1, a
                // retry keeps the index given to retryHistorySync but clamps it, for example 12
                // with 10 on the device resumes at 10. With no items, only the count is broadcast
                // and the state stays IDLE.
                if ( lastIndexRequested ) {

                    lastMeasurementIndex = settings.getLastUsedListIndex();
                    lastIndexRequested = false;

                    Intent intent = new Intent(ACTION_COUNT_OF_HISTORY_ITEMS);
                    intent.putExtra(EXTRA_COUNT_OF_GLM50_HISTORY_ITEMS, lastMeasurementIndex);
                    mContext.sendBroadcast(intent);

                    if ( lastMeasurementIndex > 0 ) {
                        if (!mIsRetry) {
                            currentMeasIndex = 1;
                        } else { // retry sync
                            if (currentMeasIndex > lastMeasurementIndex) {
                                // resume from the last item still on the device
                                currentMeasIndex = lastMeasurementIndex;
                            }
                        }

                        requestHistoryItem(currentMeasIndex, INDICATOR_FINAL_MESSAGE);
                    }
                }
                
                // Settings are forwarded for every settings reply, including those that start a
                // download.
                DeviceSettings dt = new DeviceSettings(settings);
                onDeviceMessageHandler.onSettingsReceived(dt);
            }
            else {
                ready = true;
                Log.d(TAG, "Received Unknown message");
            }
        } else if (event instanceof MtProtocolRequestTimeoutEvent) {
            ready = true;
            Log.d(TAG, "Received MtProtocolRequestTimeoutEvent");

            onDeviceMessageHandler.onError("Received MtProtocolRequestTimeoutEvent");
        } else {
            ready = true;
            Log.e(TAG, "Received unknown event");
        }

        // Any event clears the subscribe flag, so a timeout on the first request also means no
        // later message is treated as the subscribe message.
        initSyncRequest = false;
    }

    /**
     * Messages are dropped without notice while a request is outstanding; every message accepted
     * is sent whatever its type, and the type checks only affect logging.
     */
    public void sendCommand(MtMessage mes) {
        
        if (isReady()) {
            ready = false;
            if (mes instanceof EDCOutputMessage) {
                EDCOutputMessage ems = (EDCOutputMessage) mes;
            }
            else if (mes instanceof SyncOutputMessage) {
                SyncOutputMessage sm = (SyncOutputMessage) mes;
            }
            else if (mes instanceof EDCDoRemoteTriggerButtonMessage) {
                EDCDoRemoteTriggerButtonMessage triggerMessage = (EDCDoRemoteTriggerButtonMessage)mes;
            }
            else {
                Log.w(TAG, "Send other message");
            }

            protocol.sendMessage(mes);
        }
    }

    /**
     * Copies seven settings fields into a new SettingsMessage; nothing is sent while a request is
     * outstanding.
     */
    public void setSettings(DeviceSettings dt) {
        if (isReady()) {
            ready = false;

            SettingsMessage settings = new SettingsMessage();
            settings.setSpiritLevelEnabled(dt.getSpiritLevelEnabled());
            settings.setDispRotationEnabled(dt.getDispRotationEnabled());
            settings.setSpeakerEnabled(dt.getSpeakerEnabled());
            settings.setLaserPointerEnabled(dt.getLaserPointerEnabled());
            settings.setBacklightMode(dt.getBacklightMode());
            settings.setAngleUnit(dt.getAngleUnit());
            settings.setMeasurementUnit(dt.getMeasurementUnit());

            protocol.sendMessage(settings);
        }
    }

    /**
     * EDC devices get their item count from a settings reply, whose handler starts the loop;
     * devices passing validateGLM100Name start a list download at index 0 only if live sync
     * messages already reported a non-zero index. Other devices get nothing.
     */
    public void startHistorySync() {
        if ( isReady() ) {
            mIsRetry = false;
            if (BluetoothUtils.validateEDCDevice(bluetoothDevice)) {

                // the settings reply carries the last used list index
                lastIndexRequested = true;
                getSettings();
            }
            else if (BluetoothUtils.validateGLM100Name(bluetoothDevice) ) {

                if ( lastMeasurementIndex !=0 ) {
                    requestHistoryItem(0, INDICATOR_FINAL_MESSAGE);
                }
            }
        }
    }

    /**
     * currentMeasIndex is set after getSettings is sent; the settings reply reads it to choose the
     * resume index.
     */
    public void retryHistorySync(int index) {
        if ( isReady() ) {
            // Only EDC support this action
            if (BluetoothUtils.validateEDCDevice(bluetoothDevice)) {
                lastIndexRequested = true;
                mIsRetry = true;
                getSettings();
                currentMeasIndex = index;
            }
        }
    }

    /**
     * Subscribes to automatic sync with sync control 1; the EDC variant also sends dev mode 0. The
     * reply is handled as the subscribe message.
     */
    private void turnAutoSyncOn() {
        if (isReady()) {
            ready = false;

            if (bluetoothDevice != null) {
                if ( BluetoothUtils.validateGLM100Name(bluetoothDevice) ) {
                    SyncOutputMessage syncOutputMessage = new SyncOutputMessage();
                    syncOutputMessage.setSyncControl(1);

                    protocol.sendMessage(syncOutputMessage);
                    Log.d(TAG, "Sync started GLM 100...");
                }
                else if ( BluetoothUtils.validateEDCDevice(bluetoothDevice) ) {
                    EDCOutputMessage message = new EDCOutputMessage();

                    message.setSyncControl(1);
                    message.setDevMode(0);

                    protocol.sendMessage(message);
                    Log.d(TAG, "Sync started GLM 50...");
                }
            }
        }
    }

    /**
     * Resets to IDLE and reports DOWNLOAD_ERROR with CURRENT_INDEX, the index retryHistorySync can
     * resume from.
     */
    private void handleSyncHistoryError() {
        syncHistoryState = DOWNLOAD_IDLE;
        ready = true;

        onDeviceMessageHandler.onDownloadStatusChanged(DOWNLOAD_ERROR);

        Intent intent = new Intent(ACTION_HISTORY_DOWNLOAD_STATUS);
        intent.putExtra(EXTRA_DOWNLOAD_STATUS, DOWNLOAD_ERROR);
        intent.putExtra("CURRENT_INDEX", currentMeasIndex);
        mContext.sendBroadcast(intent);
    }

    /**
     * Resets to IDLE and reports completion to both the handler and broadcast listeners.
     */
    private void handleSyncHistoryFinished() {
        syncHistoryState = DOWNLOAD_IDLE;
        ready = true;

        onDeviceMessageHandler.onDownloadStatusChanged(DOWNLOAD_FINISHED);

        Intent mIntent = new Intent(ACTION_HISTORY_DOWNLOAD_STATUS);
        mIntent.putExtra(EXTRA_DOWNLOAD_STATUS, DOWNLOAD_FINISHED);
        mContext.sendBroadcast(mIntent);
    }

    /**
     * Sends without checking ready. CANCELED is kept so a cancel made during an item survives the
     * remaining part requests of that item.
     */
    private void requestHistoryItem(int measIndex, int indicator) {
        if ( syncHistoryState != DOWNLOAD_CANCELED ) {
            syncHistoryState = DOWNLOAD_RUNNING;
        }
        ready = false;
        
        onDeviceMessageHandler.onSyncHistoryProgress(measIndex, lastMeasurementIndex, DOWNLOAD_RUNNING);
        
        broadcastSyncHistoryProgress(measIndex, lastMeasurementIndex);

        if (BluetoothUtils.validateEDCDevice(bluetoothDevice)) {
            EDCOutputMessage newMessage = new EDCOutputMessage();
            // EDC history requests use dev mode 58 with the index and indicator packed into the
            // remote control byte; the index field is 6 bits wide, so it holds 0 to 63.
            newMessage.setDevMode(58);
            newMessage.setSyncControl(1);

            RemoteCtrlByte remote = new RemoteCtrlByte();
            remote.listIndex.setValue(measIndex);
            remote.indicator.setValue(indicator);
            newMessage.setRemoteCtrlData(remote.getValue());
            protocol.sendMessage(newMessage);
        } else if (BluetoothUtils.validateGLM100Name(bluetoothDevice)) {
            SyncListOutputMessage syncListOutputMessage = new SyncListOutputMessage();
            // List requests cover two indexes, measIndex and measIndex + 1.
            syncListOutputMessage.setIndexFrom(measIndex);
            syncListOutputMessage.setIndexTo(measIndex + 1);
            protocol.sendMessage(syncListOutputMessage);
        }
    }

    private void broadcastSyncHistoryProgress(int proggress, int total) {
        Intent intent = new Intent(ACTION_HISTORY_DOWNLOAD_STATUS);
        intent.putExtra(EXTRA_DOWNLOAD_STATUS, DOWNLOAD_RUNNING);
        intent.putExtra(EXTRA_DOWNLOAD_PROGRESS, proggress);
        intent.putExtra(EXTRA_DOWNLOAD_TOTAL, total);
        mContext.sendBroadcast(intent);
    }

    /**
     * Turns an EDC message into a DistanceMeasurement. Messages without a result or with errors
     * are dropped, partial parts are only stored, the pending timestamp sets the date, modes
     * outside isFinalEDCMessage are dropped, and each final mode sets result and value types.
     * Multi-part modes 7, 13, 15 and 26 are saved only when their parts carry the same measID.
     */
    private void saveEDCMessage(EDCInputMessage mes) {

        if (currentDevice == null) {
            Log.d(TAG, "Current device is null. Ignore EDC message: " + mes.toString());
            return;
        }

        Log.d("GLM controller ", "EDC Message received: " + mes);

        int type = mes.getDevMode();

        setLastMeasurementMode(EDCInputMessage.turnEDCModeToSyncMode(type));

        if (type == 0 ||
                type == 59 ||
                type == 60 ||
                type == 61 ||
                type == 62) {

            Log.d(TAG, "Ignore EDCMessage without result: " + mes.toString());
            return;
        }

        if (type == 63) {
            Log.d(TAG, "Ignore EDCMessage with errors: " + mes.toString());
            return;
        }

        // Operator is 1 for modes 16, 18 and 20, 2 for modes 17, 19 and 21, and 0 for all others.
        int calcIndicator = 0;
        if (type == 16 ||
                type == 18
                || type == 20) {
            calcIndicator = 1;
        } else if (type == 17 ||
                type == 19 ||
                type == 21) {
            calcIndicator = 2;
        }

        if (isFirstNonFinalEDCMessage(type)) {
            nonFinal1 = mes;
            return;
        }

        if (isSecondNonFinalEDCMessage(type)) {
            nonFinal2 = mes;
            return;
        }

        // Without a timestamp message the measurement is dated at the time it is received.
        Date createdDate = new Date();

        if (timestampHistoryMes != null) {

            // The result holds seconds, which become milliseconds minus the zone offset in effect
            // now; for example 1000 in a UTC+1 zone without DST gives 1,000,000 − 3,600,000 ms.
            // The current DST state is used, not the state at the measurement time.
            TimeZone tz = new GregorianCalendar().getTimeZone();

            long offsetMs = tz.getRawOffset();
            if (tz.inDaylightTime(new Date())) {
                offsetMs += tz.getDSTSavings();
            }

            createdDate = new Date((
                    (long) EDCInputMessage.mtCastFromFloatToInt(timestampHistoryMes.getResult())* 1000) - offsetMs);
            timestampHistoryMes = null;
        }

        // The timestamp has already been consumed at this point, so it is cleared even when this
        // message is dropped.
        if (!isFinalEDCMessage(type)) {
            Log.d(TAG, "Ignore EDCMessage with unknown or unhandled type: " + mes.toString());
            return;
        }

        DistanceMeasurement m = new DistanceMeasurement();
        m.setCreatedDate(createdDate);
        m.setModifiedDate(createdDate);

        m.setDeviceId(currentDevice.getId());

        m.setOperator(calcIndicator);

        // This name is overwritten a few lines below; only modes 4, 7, 8 and 15 end up with a name
        // other than measurement_pdf.
        m.setResultName(mContext.getResources().getString(R.string.container));
        m.setResultValue(mes.getResult());
        m.setResultTimestamp(createdDate.getTime());
        m.setTimestamp1(m.getResultTimestamp());
        m.setTimestamp2(m.getResultTimestamp());
        m.setTimestamp3(m.getResultTimestamp());

        m.setName1(mContext.getResources().getString(R.string.a));
        m.setName2(mContext.getResources().getString(R.string.b));
        m.setName3(mContext.getResources().getString(R.string.c));

        // Defaults for modes whose branch does not set values; the multi-part branches replace
        // them with the partials' comp1 values.
        m.setValue1(mes.getComp1());
        m.setValue2(mes.getComp2());
        m.setValue3(0);
        m.setType3(0);
        m.setId(mes.getMeasID());

        m.setResultName(mContext.getResources().getString(R.string.measurement_pdf));

        boolean isEdit = false;
        if (type == 1) {
            m.setResultType(1);
        } else if (type == 2) {
            // Mode 2 swaps the two components, so value1 holds comp2.
            m.setResultType(6);
            m.setType1(1);
            m.setType2(1);
            m.setValue1(mes.getComp2());
            m.setValue2(mes.getComp1());
        } else if (type == 4) {
            m.setResultName(mContext.getResources().getString(R.string.area));
            m.setResultType(2);
            m.setType1(1);
            m.setType2(1);
            // A final message with the same measID as the previous saved one only sets isEdit,
            // which is logged; the measurement is still passed on as new.
            if (finalMes != null && mes.getMeasID() == finalMes.getMeasID()) {
                isEdit = true;
            }
        } else if (type == 7) {
            EDCInputMessage diff = nonFinal1;
            EDCInputMessage diff2 = nonFinal2;
            // Both parts must carry this message's measID; otherwise the measurement is dropped
            // and finalMes stays unchanged.
            if (diff == null || diff.getMeasID() != mes.getMeasID()
                    || diff2 == null || diff2.getMeasID() != mes.getMeasID()) {
                // incomplete multi message measurement, will not be saved
                Log.w(TAG, "Invalid measurement: Missing package of a multi message measurement");
                return;
            }
            m.setResultType(3);
            m.setResultName(mContext.getResources().getString(R.string.container));
            m.setType1(1);
            m.setType2(1);
            m.setType3(1);
            m.setValue1(nonFinal1.getComp1());
            m.setValue2(nonFinal2.getComp1());
            m.setValue3(mes.getComp1());
            if (finalMes != null && mes.getMeasID() == finalMes.getMeasID()) {
                isEdit = true;
            }
        } else if (type == 8) {
            m.setResultName(mContext.getResources().getString(R.string.angle));
            m.setResultType(4);
        } else if (type == 9) {
            m.setResultType(4);
            m.setType1(4);
            m.setType2(4);
        } else if (type == 10) {
            m.setResultType(7);
            m.setType1(1);
            m.setType2(4);
        } else if (type == 11) {
            m.setResultType(8);
            m.setType1(1);
            m.setType2(4);
        } else if (type == 13) {
            EDCInputMessage diff = nonFinal1;
            if (diff == null || diff.getMeasID() != mes.getMeasID()) {
                // incomplete multi message measurement, will not be saved
                Log.w(TAG, "Invalid measurement: Missing package of a multi message measurement");
                return;
            }

            m.setResultType(9);
            m.setType1(1);
            m.setType2(1);
            m.setType3(4);
            m.setValue1(nonFinal1.getComp1());
            m.setValue2(mes.getComp1());
            m.setValue3(mes.getComp2());
            if (finalMes != null && mes.getMeasID() == finalMes.getMeasID()) {
                isEdit = true;
            }

        } else if (type == 15) {
            EDCInputMessage diff = nonFinal1;
            if (diff == null || diff.getMeasID() != mes.getMeasID()) {
                // incomplete multi message measurement, will not be saved
                Log.w(TAG, "Invalid measurement: Missing package of a multi message measurement");
                return;
            }
            m.setResultType(10);
            m.setResultName(mContext.getResources().getString(R.string.area));
            m.setType1(1);
            m.setType2(1);
            m.setType3(1);
            m.setValue1(nonFinal1.getComp1());
            m.setValue2(mes.getComp1());
            m.setValue3(mes.getComp2());
            if (finalMes != null && mes.getMeasID() == finalMes.getMeasID()) {
                isEdit = true;
            }
        } else if (type == 16 || type == 17) {
            m.setResultType(1);
            m.setType1(1);
            m.setType2(1);
        } else if (type == 18 || type == 19) {
            m.setResultType(2);
            m.setType1(2);
            m.setType2(2);
        } else if (type == 20 || type == 21) {
            m.setResultType(3);
            m.setType1(3);
            m.setType2(3);
        } else if (type == 22) {
            m.setResultType(22);
        } 
        else if (type == 26) {
            EDCInputMessage diff = nonFinal1;
            EDCInputMessage diff2 = nonFinal2;
            if (diff == null || diff.getMeasID() != mes.getMeasID()
                    || diff2 == null || diff2.getMeasID() != mes.getMeasID()) {
                // incomplete multi message measurement, will not be saved
                Log.w(TAG, "Invalid measurement: Missing package of a multi message measurement");
                return;
            }
            
            m.setResultType(14);
            m.setType1(1);
            m.setType2(1);
            m.setType3(1);
            m.setValue1(nonFinal1.getComp1());
            m.setValue2(nonFinal2.getComp1());
            m.setValue3(mes.getComp1());
            if (finalMes != null && mes.getMeasID() == finalMes.getMeasID()) {
                isEdit = true;
            }
        }

        // Only messages that get this far update finalMes, so dropped ones never count for the
        // correction check.
        finalMes = mes;


        if (isEdit) {
            Log.w(TAG, "Unhandled correction of final message by user -> will be saved as new measurement");
        }

        // The flag is true only while a download is RUNNING; a cancelled one counts as false.
        onDeviceMessageHandler.onGLMMeasurementCreated(m, syncHistoryState == DOWNLOAD_RUNNING);
    }

    public void notifyDataSyncFinished() {
        onDeviceMessageHandler.onGLMMeasurementFinished();
    }

    public void notifyDataSyncStarted() {
        onDeviceMessageHandler.onGLMDownloadStarted();
    }

    /**
     * Turns a sync message into a DistanceMeasurement: empty results, error counts above 2,
     * unknown calc indicators and modes outside the listed set are dropped. The date is birth date
     * plus the message timestamp in seconds.
     */
    private void saveSyncMessage(SyncInputMessage syncMessage) {

        if (currentDevice == null) {
            Log.d(TAG, "Current device is null. Ignore sync message: " + syncMessage);
        }

        Log.e("GLM controller ", " saveSyncMessage -- syncMessage" + syncMessage);

        // Angle reference is taken from every sync message, even ones dropped below.
        setAngleReference(syncMessage.getAngleReference());

        int type = syncMessage.getMode();
        if (syncMessage.getResult() == 0) {
            Log.d(TAG, "Ignore syncMessage with empty result: " + syncMessage);
            return;
        }

        if (syncMessage.getErrors() > 2) {
            Log.d(TAG, "Ignore syncMessage with errors: " + syncMessage);
            return;
        }

        Date createdDate;
        // A missing currentDevice or birth date throws inside this try, so the message is logged
        // and dropped.
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(currentDevice.getBirthDate());
            cal.add(Calendar.SECOND, syncMessage.getTimestamp());
            createdDate = cal.getTime();
        } catch (Exception ex) {
            Log.e(TAG, "Exception ", ex);
            return;
        }

        int calcIndicator = 0;
        // calcIndicator
        if (syncMessage.getCalcIndicator() == 0) {
            calcIndicator = 0;
        } else if (syncMessage.getCalcIndicator() == 3 || syncMessage.getCalcIndicator() == 4) {
            calcIndicator = 2;
        } else {
            Log.d(TAG, "Ignore syncMessage with invalid calcIndicator: " + syncMessage);
            return;
        }

        // Measurements
        if (type == 1 ||
                type == 2 ||
                type == 3 ||
                type == 4 ||
                type == 6 ||
                type == 7 ||
                type == 8 ||
                type == 9 ||
                type == 10) {

            DistanceMeasurement m = new DistanceMeasurement();
            m.setCreatedDate(createdDate);
            m.setModifiedDate(createdDate);

            m.setDeviceId(currentDevice.getId());

            m.setOperator(calcIndicator);

            m.setResultType(type);
            m.setResultValue(syncMessage.getResult());
            m.setResultTimestamp(createdDate.getTime());
            m.setTimestamp1(m.getResultTimestamp());
            m.setTimestamp2(m.getResultTimestamp());
            m.setTimestamp3(m.getResultTimestamp());

            m.setName1(mContext.getResources().getString(R.string.a));
            m.setName2(mContext.getResources().getString(R.string.b));
            m.setName3(mContext.getResources().getString(R.string.c));
            
            if ( type == 2 ) {
                m.setResultName(mContext.getResources().getString(R.string.area));
            }
            else if ( type == 3 ) {
                m.setResultName(mContext.getResources().getString(R.string.container));
            }
            else if ( type == 10 ) {
                m.setResultName(mContext.getResources().getString(R.string.area));
            }
            else if ( type == 4 ) {
                m.setResultName(mContext.getResources().getString(R.string.angle));
            }
            else {
                m.setResultName(mContext.getResources().getString(R.string.measurement_pdf));
            }

            
            // Without a calculation all three distances are copied and value types depend on the
            // mode; with one, both value types mirror the result type and value2 comes from
            // distance3.
            if (calcIndicator == 0) {

                m.setValue1(syncMessage.getDistance1());
                m.setValue2(syncMessage.getDistance2());
                m.setValue3(syncMessage.getDistance3());

                if (type == 2) {

                    m.setType1(1);
                    m.setType2(1);

                } else if (type == 3) {

                    m.setType1(1);
                    m.setType2(1);
                    m.setType3(1);

                } else if (type == 6) {
                    m.setType1(1);
                    m.setType2(1);
                } else if (type == 7
                        || type == 8) {
                    m.setType1(1);
                    m.setType2(4);
                }
                else if (type == 9) {
                    m.setType1(1);
                    m.setType2(1);
                    m.setType3(4);
                } else if (type == 10) {
                    m.setType1(1);
                    m.setType2(1);
                    m.setType3(1);
                }
            } else {

                m.setType1(m.getResultType());
                m.setType2(m.getResultType());
                m.setValue1(syncMessage.getDistance1());
                m.setValue2(syncMessage.getDistance3());
            }

            onDeviceMessageHandler.onGLMMeasurementCreated(m, syncHistoryState == DOWNLOAD_RUNNING);
        }
        Log.d(TAG, "Ignore syncMessage with type: " + syncMessage);
    }

    public MTBluetoothDevice getBTDevice() {
        return bluetoothDevice;
    }
    
    /**
     * Set from refEdge on EDC messages and from distReference on sync messages.
     */
    public int getReferenceLevel() {
        return referenceLevel;
    }

    public void setReferenceLevel(int referenceLevel) {
        this.referenceLevel = referenceLevel;
    }
    
    /**
     * Set from the device type for live messages and from each saved sync message.
     */
    public int getAngleReference() {
        return angleReference;
    }

    public void setAngleReference(int angleReference) {
        this.angleReference = angleReference;
    }
    
    /**
     * EDC modes are converted with turnEDCModeToSyncMode before being stored, so both paths report
     * sync-mode numbers.
     */
    public int getLastMeasurementMode() {
        return measurementMode;
    }

    public void setLastMeasurementMode(int measurementMode) {
        this.measurementMode = measurementMode;
    }
    
    /**
     * Only changed through its setter.
     */
    public int getLastReceivedMessage() {
        return lastReceivedMessage;
    }

    public void setLastReceivedMessage(int lastReceivedMessage) {
        this.lastReceivedMessage = lastReceivedMessage;
    }
    

    // list index (6 bits) and message indicator (2 bits) packed into one byte
    class RemoteCtrlByte extends BitField {
        private static final long serialVersionUID = 1L;
        public Field listIndex = new Field(this, 6);
        public Field indicator = new Field(this, 2);
    }
}
