/*
 * Tests MtProtocolImpl against an MtConnection, built in initialize(), that records each written
 * frame and keeps the data listener, so the test speaks for the device by calling receive(). Each
 * test sends requests, feeds back frames built by frame() with a CRC from MtBaseFrame.crc8, and
 * checks what the protocol wrote and which events its observer got. The rules covered are
 * reassembly of split frames, the retry limit for corrupt data, refusals, and the 500 ms timeout
 * with one request at a time. Also covered are acknowledgement of device reports and the checks on
 * sync-list ranges and thermo reports.
 */
package com.bosch.measuringmaster.device;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.mtprotocol.MtConnection;
import com.bosch.mtprotocol.MtProtocol;
import com.bosch.mtprotocol.glm100C.MtProtocolImpl;
import com.bosch.mtprotocol.glm100C.event.MtProtocolFatalErrorEvent;
import com.bosch.mtprotocol.glm100C.event.MtProtocolReceiveMessageEvent;
import com.bosch.mtprotocol.glm100C.event.MtProtocolRequestTimeoutEvent;
import com.bosch.mtprotocol.glm100C.frame.MtBaseFrame;
import com.bosch.mtprotocol.glm100C.message.gis.GISMeasurementMessage;
import com.bosch.mtprotocol.glm100C.message.gis.GISMessageFactory;
import com.bosch.mtprotocol.glm100C.message.sync.SyncInputMessage;
import com.bosch.mtprotocol.glm100C.message.sync.SyncOutputMessage;
import com.bosch.mtprotocol.glm100C.message.sync.list.SyncListInputMessage;
import com.bosch.mtprotocol.glm100C.message.sync.list.SyncListOutputMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The protocol over a connection whose far end the test plays. */
@RunWith(RobolectricTestRunner.class)
public class MtProtocolTest {

    /** Sync state: area, calc 3, reference 1, laser on, -5 °C, 258 entries, uptime 0x01020304 s, 6 m² of 2 x 3 m. */
    private static final int[] STATE = {2, 0x8B, 0, 1, 80, 0xFB, 2, 1, 4, 3, 2, 1, 0, 0, 0xC0, 0x40,
            0, 0, 0, 0x40, 0, 0, 0x40, 0x40, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * JUnit creates a new instance for each test, so every test starts with a fresh protocol,
     * write log and event log.
     */
    private final MtProtocolImpl protocol = new MtProtocolImpl();
    private final List<byte[]> written = new ArrayList<>();
    private final List<MtProtocol.MTProtocolEvent> events = new ArrayList<>();
    /**
     * The listener the protocol hands to the connection; calling it is how bytes arrive from the
     * device.
     */
    private MtConnection.OnDataReceivedListener device;

    @Before
    public void initialize() {
        protocol.addObserver(events::add);
        // 500 ms is the wait the timeout test measures against, with idles of 499 ms and then 1 ms
        // more.
        protocol.setTimeout(500);
        protocol.initialize(new MtConnection() {
            public void openConnection() {
            }

            public void closeConnection() {
            }

            // Always reports open, so the protocol never sees a closed link here.
            public boolean isOpen() {
                return true;
            }

            public void write(byte[] data) {
                written.add(data);
            }

            public void setOnDataReceivedListener(OnDataReceivedListener listener) {
                device = listener;
            }
        });
    }

    @Test
    public void requestCarriesItsCrcAndTheResponseIsReadAcrossPieces() {
        SyncOutputMessage measure = new SyncOutputMessage();
        measure.setSyncControl(1);
        measure.setSwitchMode(SyncOutputMessage.SWITCH_MODE_MEASURE);
        measure.setMode(2);
        measure.setDistReference(1);
        protocol.sendMessage(measure);
        // The expected request is spelled out byte by byte, so any change to how the setters pack
        // their fields, or to the checksum, changes this array.
        assertArrayEquals(bytes(0xC0, 85, 3, 0x01, 2, 0x01, 0x5E), written.get(0));

        // 32 matches the length of STATE, giving a 35-byte frame that arrives as 20 and then 15
        // bytes; no event may come before the second piece.
        byte[] response = frame(0, 32, STATE);
        receive(Arrays.copyOfRange(response, 0, 20));
        assertTrue(events.isEmpty());
        receive(Arrays.copyOfRange(response, 20, response.length));
        SyncInputMessage state = (SyncInputMessage) received(0);
        assertEquals(2, state.getMode());
        assertEquals(3, state.getCalcIndicator());
        assertEquals(1, state.getDistReference());
        assertEquals(1, state.getLaserOn());
        assertEquals(-5, state.getTemperature());
        assertEquals(258, state.getMeasListIndex());
        assertEquals(0x01020304, state.getTimestamp());
        assertEquals(6f, state.getResult(), 0);
        assertEquals(3f, state.getDistance2(), 0);
    }

    @Test
    public void corruptResponseIsAskedForAgainTwiceThenGivenUp() {
        byte[] corrupt = frame(0, 32, STATE);
        // Flipping one bit inside the state makes the CRC check fail on the protocol's side.
        corrupt[9] ^= 1;
        protocol.sendMessage(new SyncOutputMessage());
        receive(corrupt);
        // the device found the repeated request corrupt
        receive(frame(2, 0));
        // Three writes: the request, the protocol's reaction to the corrupt answer, and the
        // request sent once more after the device's complaint, which is equal to the first.
        assertEquals(3, written.size());
        assertArrayEquals(written.get(0), written.get(2));
        assertTrue(events.isEmpty());
        // A third corrupt answer gets no further write, and the exchange ends with a fatal error
        // event.
        receive(corrupt);
        assertEquals(3, written.size());
        assertTrue(events.get(0) instanceof MtProtocolFatalErrorEvent);

        // The failure is not carried over: the next request gets its own retries, so one corrupt
        // answer costs one extra write (five in all) and the good reply arrives as event 1.
        protocol.sendMessage(new SyncOutputMessage());
        receive(corrupt);
        receive(frame(0, 32, STATE));
        assertEquals(5, written.size());
        assertEquals(2, ((SyncInputMessage) received(1)).getMode());
    }

    @Test
    public void refusedRequestIsAnErrorAndNotRepeated() {
        protocol.sendMessage(new SyncOutputMessage());
        // Unlike the corrupt case, an answer starting with 3 ends the request at once, with a
        // fatal error and no resend.
        receive(frame(3, 0));
        assertEquals(1, written.size());
        assertTrue(events.get(0) instanceof MtProtocolFatalErrorEvent);
    }

    @Test
    public void unansweredRequestTimesOutAndTheNextOneGoesOut() {
        protocol.sendMessage(new SyncOutputMessage());
        // Only one request is on the wire at a time; the second waits inside the protocol.
        protocol.sendMessage(new SyncOutputMessage());
        assertEquals(1, written.size());
        // Idling 499 ms leaves the request pending; one more millisecond fires the timeout, and
        // only then is the queued request written.
        AppFlow.idle(Duration.ofMillis(499));
        assertTrue(events.isEmpty());
        AppFlow.idle(Duration.ofMillis(1));
        assertTrue(events.get(0) instanceof MtProtocolRequestTimeoutEvent);
        assertEquals(2, written.size());
        // The reply is taken as the answer to the second request and comes as event 1, after the
        // timeout event.
        receive(frame(0, 32, STATE));
        assertEquals(80, ((SyncInputMessage) received(1)).getSoc());
    }

    @Test
    public void reportOfTheDeviceIsAnsweredAndHoldsBackRequests() {
        byte[] report = frame(0xC0, 85, 32, STATE);
        byte[] corrupt = report.clone();
        // A corrupt device report is answered with frame(2, 0) and produces no event.
        corrupt[5] ^= 1;
        receive(corrupt);
        assertArrayEquals(frame(2, 0), written.get(0));
        assertTrue(events.isEmpty());

        receive(Arrays.copyOfRange(report, 0, 10));
        // While a report is only half read, the new request is held back and the write count stays
        // at 1.
        protocol.sendMessage(new SyncOutputMessage());
        assertEquals(1, written.size());
        receive(Arrays.copyOfRange(report, 10, report.length));
        // Once the report is complete, the protocol first acknowledges it with frame(0, 0) and
        // then sends the held request, whose second byte is 85 as in the first test.
        assertArrayEquals(frame(0, 0), written.get(1));
        assertEquals(85, written.get(2)[1]);
        assertEquals(258, ((SyncInputMessage) received(0)).getMeasListIndex());
    }

    @Test
    public void syncListIsReadEntryByEntryAndABadRangeIsNotSent() {
        SyncListOutputMessage page = new SyncListOutputMessage();
        page.setIndexFrom(2);
        page.setIndexTo(3);
        protocol.sendMessage(page);
        assertArrayEquals(frame(0xC0, 81, 2, 2, 3), written.get(0));
        int[] second = STATE.clone();
        second[0] = 1;
        // 66 counts the two index bytes plus two 32-byte entries. The second entry differs from
        // STATE only in its first byte, which is read as its mode.
        receive(frame(0, 66, 2, 3, STATE, second));
        List<SyncInputMessage> entries = ((SyncListInputMessage) received(0)).getSyncContainers();
        assertEquals(2, entries.size());
        assertEquals(2, entries.get(0).getMode());
        assertEquals(1, entries.get(1).getMode());
        assertEquals(6f, entries.get(1).getResult(), 0);

        // With from 4 above to 3, the range is refused before sending, and event 1 is a fatal
        // error. The write count of 1 also shows that the list response above was not
        // acknowledged.
        page.setIndexFrom(4);
        protocol.sendMessage(page);
        assertEquals(1, written.size());
        assertTrue(events.get(1) instanceof MtProtocolFatalErrorEvent);

        // a page past the last entry comes back empty
        page.setIndexFrom(3);
        protocol.sendMessage(page);
        receive(frame(0, 2, 3, 2));
        // Event 2 is a list with no entries.
        assertTrue(((SyncListInputMessage) received(2)).getSyncContainers().isEmpty());
    }

    @Test
    public void thermoReportIsReadBitByBitAndABadModeValueOrSegmentIsRefused() {
        // Both report types must be registered with a factory before the protocol can parse them.
        protocol.registerReportType((byte) 90, new GISMessageFactory());
        protocol.registerReportType((byte) 91, new GISMessageFactory());
        float[] values = {21.5f, 21, 22, 21.5f, 19, 55, 9.75f, 19, 0.95f, 50, 3};
        // dew point mode, alarm, humidity warning; measurement 258
        receive(frame(0xC0, 90, 47, 0x2A, 2, 1, floats(values)));
        assertArrayEquals(frame(0, 0), written.get(0));
        GISMeasurementMessage m = (GISMeasurementMessage) received(0);
        assertEquals(Arrays.asList(2, 1, 0, 1, 0, 258), Arrays.asList(m.getMeasMode(), m.getMeasAlarm(),
                m.getWarnAmbTemp(), m.getWarnHumidity(), m.getWarnDewPoint(), m.getMeasID()));
        assertEquals(55f, m.getHumidity(), 0);
        assertEquals(3f, m.getThermalLeakDelta(), 0);

        // mode 5 is not used; a value must be a number; a segment index must be below the count
        receive(frame(0xC0, 90, 47, 0x2D, 2, 1, floats(values)));
        values[5] = Float.NaN;
        receive(frame(0xC0, 90, 47, 0x2A, 2, 1, floats(values)));
        receive(frame(0xC0, 91, 7, 2, 1, 2, 0, 2, 0, 0xFF));
        for (int i = 1; i <= 3; i++) {
            assertArrayEquals(frame(4, 0), written.get(i));
        }
        assertEquals(1, events.size());
    }

    private Object received(int index) {
        // Fails with ClassCastException if the event at that index is a timeout or fatal error
        // event.
        return ((MtProtocolReceiveMessageEvent) events.get(index)).getMessage();
    }

    private void receive(byte[] data) {
        // Idling afterwards runs whatever the protocol posted, so writes and events can be checked
        // right after the call.
        device.onDataReceived(data);
        AppFlow.idle();
    }

    /** The bytes (ints and int arrays) followed by their CRC. */
    private static byte[] frame(Object... parts) {
        // Flattens the parts in order; any part that is not an int array must be an Integer, or
        // the cast fails.
        List<Integer> all = new ArrayList<>();
        for (Object part : parts) {
            if (part instanceof int[]) {
                Arrays.stream((int[]) part).forEach(all::add);
            } else {
                all.add((Integer) part);
            }
        }
        byte[] out = new byte[all.size() + 1];
        for (int i = 0; i < all.size(); i++) {
            // Values above 127, such as 0xC0, wrap to negative bytes through the cast, which keeps
            // their bit pattern.
            out[i] = (byte) (int) all.get(i);
        }
        // The CRC covers every byte before it and fills the extra last slot.
        out[all.size()] = MtBaseFrame.crc8(out, 0, all.size());
        return out;
    }

    /** The floats as they go on the wire. */
    private static int[] floats(float... values) {
        int[] out = new int[values.length * 4];
        for (int i = 0; i < out.length; i++) {
            // The raw bits go out low byte first: 21.5f is 0x41AC0000 and goes out as 0x00, 0x00,
            // 0xAC, 0x41. NaN keeps its bit pattern because the raw bits are used.
            out[i] = Float.floatToRawIntBits(values[i / 4]) >>> (8 * (i % 4)) & 0xFF;
        }
        return out;
    }

    private static byte[] bytes(int... values) {
        // Unlike frame(), this adds no CRC, so the caller spells out every byte.
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }
}
