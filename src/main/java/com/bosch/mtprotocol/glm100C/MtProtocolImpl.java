/*
 * Sends queued messages to a device one request at a time and reads both the responses and the
 * reports the device sends on its own. Each message is encoded by the frame factory registered for
 * its class and written, and a response timer is started. Received bytes are posted to the
 * handler's looper, fed byte by byte to the frame decoder, and routed to onReport or onResponse
 * depending on the frame type. The state machine, the pending request and the queue together
 * decide when the next message may go out. initialize must be called before sendMessage, which
 * otherwise throws.
 */
package com.bosch.mtprotocol.glm100C;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bosch.mtprotocol.MtConnection;
import com.bosch.mtprotocol.MtFrame;
import com.bosch.mtprotocol.MtFrameFactory;
import com.bosch.mtprotocol.MtMessage;
import com.bosch.mtprotocol.MtMessageFactory;
import com.bosch.mtprotocol.MtProtocol;
import com.bosch.mtprotocol.glm100C.event.MtProtocolFatalErrorEvent;
import com.bosch.mtprotocol.glm100C.event.MtProtocolReceiveMessageEvent;
import com.bosch.mtprotocol.glm100C.event.MtProtocolRequestTimeoutEvent;
import com.bosch.mtprotocol.glm100C.frame.MtBaseFrame;
import com.bosch.mtprotocol.glm100C.frame.MtFrameDecoder;
import com.bosch.mtprotocol.glm100C.frame.MtRequestFrame;
import com.bosch.mtprotocol.glm100C.frame.MtResponseFrame;
import com.bosch.mtprotocol.glm100C.message.SimpleMessageFactory;
import com.bosch.mtprotocol.glm100C.message.edc.EDCDoRemoteTriggerButtonMessage;
import com.bosch.mtprotocol.glm100C.message.edc.EDCFrameFactory;
import com.bosch.mtprotocol.glm100C.message.edc.EDCMessageFactory;
import com.bosch.mtprotocol.glm100C.message.edc.EDCOutputMessage;
import com.bosch.mtprotocol.glm100C.message.settings.GetSettingsMessage;
import com.bosch.mtprotocol.glm100C.message.settings.SettingsFrameFactory;
import com.bosch.mtprotocol.glm100C.message.settings.SettingsMessage;
import com.bosch.mtprotocol.glm100C.message.settings.SettingsMessageFactory;
import com.bosch.mtprotocol.glm100C.message.sync.SyncFrameFactory;
import com.bosch.mtprotocol.glm100C.message.sync.SyncMessageFactory;
import com.bosch.mtprotocol.glm100C.message.sync.SyncOutputMessage;
import com.bosch.mtprotocol.glm100C.message.sync.list.SyncListFrameFactory;
import com.bosch.mtprotocol.glm100C.message.sync.list.SyncListMessageFactory;
import com.bosch.mtprotocol.glm100C.message.sync.list.SyncListOutputMessage;
import com.bosch.mtprotocol.glm100C.state.MtProtocolStateMachine;
import com.bosch.mtprotocol.glm100C.state.MtProtocolStates;
import com.bosch.mtprotocol.linelaser.message.ClearCalibrationEvents.ClearCalibrationEventsFrameFactory;
import com.bosch.mtprotocol.linelaser.message.ClearCalibrationEvents.ClearCalibrationEventsMessage;
import com.bosch.mtprotocol.linelaser.message.GCLDevInfo.GCLDevInfoFrameFactory;
import com.bosch.mtprotocol.linelaser.message.GCLDevInfo.GCLDevInfoOutputMessage;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The protocol over a serial connection. One request is on the way at a time; further messages
 * wait in a queue. While nothing is sent the protocol listens as slave, so that the device can
 * report measurements on its own; such reports are answered with an empty response. A response
 * with a wrong checksum makes the request go out again, up to {@link #MAX_RESENDS} times.
 * <p>
 * All work runs on the looper of the thread that called {@link #initialize(MtConnection)}, or on
 * the main looper; the observers are called there.
 */
public class MtProtocolImpl implements MtProtocol, MtProtocolStates, MtFrameConstants,
		MtConnection.OnDataReceivedListener {

	private static final String TAG = "MtProtocolImpl";

	/**
	 * In milliseconds; used both for the response timer and for dropping a frame that stops
	 * midway, until setTimeout changes it.
	 */
	public static final int DEFAULT_TIMEOUT = 1000;

	/**
	 * With 2, a request goes out at most 3 times before a corrupt response becomes a fatal error.
	 */
	public static final int MAX_RESENDS = 2;

	/**
	 * How a message type is sent and how the response to it is read.
	 */
	private static class MessageType {
		final MtFrameFactory frameFactory;
		/**
		 * Receives the response frame after the request's command has been copied into it.
		 */
		final MtMessageFactory responseFactory;

		MessageType(MtFrameFactory frameFactory, MtMessageFactory responseFactory) {
			this.frameFactory = frameFactory;
			this.responseFactory = responseFactory;
		}
	}

	/**
	 * The request on the way.
	 */
	private static class PendingRequest {
		final MtMessage message;
		final MessageType type;
		/**
		 * Kept so that a resend writes the same bytes and so that its command can be copied into
		 * the response.
		 */
		final MtBaseFrame frame;
		/**
		 * Number of resends already made, compared against MAX_RESENDS.
		 */
		int resends;

		PendingRequest(MtMessage message, MessageType type, MtBaseFrame frame) {
			this.message = message;
			this.type = type;
			this.frame = frame;
		}
	}

	/**
	 * A copy-on-write list lets an observer remove itself from inside onEvent without breaking the
	 * loop in notifyObservers.
	 */
	private final CopyOnWriteArrayList<MTProtocolEventObserver> observers = new CopyOnWriteArrayList<MTProtocolEventObserver>();

	/**
	 * Keyed by exact class; findMessageType walks superclasses to find an entry.
	 */
	private final Map<Class<?>, MessageType> messageTypes = new HashMap<Class<?>, MessageType>();

	/** Factories for the reports a device sends on its own, by command. */
	private final Map<Byte, MtMessageFactory> reportFactories = new HashMap<Byte, MtMessageFactory>();

	private final LinkedList<MtMessage> queue = new LinkedList<MtMessage>();

	/**
	 * Holds a partly read frame between onBytes calls.
	 */
	private final MtFrameDecoder decoder = new MtFrameDecoder();

	/**
	 * Null after destroy; enqueue, processQueue and onBytes check it and stop.
	 */
	private MtProtocolStateMachine stateMachine;

	private MtConnection connection;

	/**
	 * Null until initialize; until then sendMessage throws and received bytes are dropped.
	 */
	private Handler handler;

	private int timeout = DEFAULT_TIMEOUT;

	/**
	 * Set while a request is being written or awaits its response; processQueue sends nothing
	 * while it is set.
	 */
	private PendingRequest pending;

	/**
	 * A single instance, so that removeCallbacks can cancel the timer that postDelayed started.
	 */
	private final Runnable responseTimeout = new Runnable() {
		@Override
		public void run() {
			onResponseTimeout();
		}
	};

	private final Runnable receiveTimeout = new Runnable() {
		@Override
		public void run() {
			onReceiveTimeout();
		}
	};

	/**
	 * Only CMD_SYNC and CMD_EDC are registered as reports, so any other device request is answered
	 * with STATUS_UNKNOWN_COMMAND unless registerReportType adds it.
	 */
	public MtProtocolImpl() {
		SimpleMessageFactory simpleMessageFactory = new SimpleMessageFactory();
		registerMessageType(SyncOutputMessage.class, new SyncFrameFactory(), new SyncMessageFactory());
		registerMessageType(SyncListOutputMessage.class, new SyncListFrameFactory(), new SyncListMessageFactory());
		registerMessageType(EDCOutputMessage.class, new EDCFrameFactory(), new EDCMessageFactory());
		registerMessageType(EDCDoRemoteTriggerButtonMessage.class, new EDCFrameFactory(), new EDCMessageFactory());
		registerMessageType(GetSettingsMessage.class, new SettingsFrameFactory(), new SettingsMessageFactory());
		registerMessageType(SettingsMessage.class, new SettingsFrameFactory(), simpleMessageFactory);
		registerMessageType(ClearCalibrationEventsMessage.class, new ClearCalibrationEventsFrameFactory(), simpleMessageFactory);
		registerMessageType(GCLDevInfoOutputMessage.class, new GCLDevInfoFrameFactory(), simpleMessageFactory);

		registerReportType(CMD_SYNC, new SyncMessageFactory());
		registerReportType(CMD_EDC, new EDCMessageFactory());
	}

	/**
	 * Tells the protocol how to send messages of a type and how to read the responses to them.
	 */
	private void registerMessageType(Class<? extends MtMessage> messageClass, MtFrameFactory frameFactory,
			MtMessageFactory responseFactory) {
		messageTypes.put(messageClass, new MessageType(frameFactory, responseFactory));
	}

	/**
	 * Tells the protocol how to read a report the device sends on its own with this command.
	 */
	public void registerReportType(byte command, MtMessageFactory factory) {
		reportFactories.put(command, factory);
	}

	@Override
	public void addObserver(MTProtocolEventObserver observer) {
		// Adding the same observer twice keeps one entry, so it is not notified twice.
		observers.addIfAbsent(observer);
	}

	@Override
	public void removeObserver(MTProtocolEventObserver observer) {
		observers.remove(observer);
	}

	@Override
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	@Override
	public void initialize(MtConnection connection) {
		// Detaches the previous connection so it stops delivering bytes here.
		if (this.connection != null) {
			this.connection.setOnDataReceivedListener(null);
		}
		// Must run before the handler is replaced, because it cancels timers on the current
		// handler.
		cancelTimeouts();
		Looper looper = Looper.myLooper();
		// myLooper is null on a thread without a looper; the main looper is used then.
		handler = new Handler(looper != null ? looper : Looper.getMainLooper());
		this.connection = connection;
		queue.clear();
		pending = null;
		decoder.reset();
		stateMachine = new MtProtocolStateMachine();
		// The protocol starts as slave, so device reports can be read before anything is sent.
		stateMachine.fireEvent(EVENT_INITIALIZE_SLAVE);
		// Set last, so no bytes arrive before the handler, decoder and state machine are ready.
		connection.setOnDataReceivedListener(this);
	}

	@Override
	public void sendMessage(final MtMessage message) {
		if (handler == null) {
			throw new IllegalStateException("The protocol is not initialized");
		}
		// On the protocol's looper the message may be written before sendMessage returns; from
		// another thread it is sent later.
		if (Looper.myLooper() == handler.getLooper()) {
			enqueue(message);
		} else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					enqueue(message);
				}
			});
		}
	}

	private void enqueue(MtMessage message) {
		// A send posted before destroy but run after it is dropped here.
		if (stateMachine == null) {
			Log.w(TAG, "Protocol destroyed, message dropped: " + message);
			return;
		}
		queue.add(message);
		processQueue();
	}

	@Override
	public void reset() {
		// From another thread the reset is posted and has not happened yet when this returns.
		if (handler != null && Looper.myLooper() != handler.getLooper()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					reset();
				}
			});
			return;
		}
		cancelTimeouts();
		queue.clear();
		// A response that later arrives for the dropped request finds no pending request and is
		// dropped.
		pending = null;
		decoder.reset();
		if (stateMachine != null) {
			// A running transfer is first ended the way a timeout ends it, and EVENT_RESET is only
			// fired where the machine accepts it, before returning to slave.
			if (stateMachine.isInState(STATE_MASTER_SENDING) || stateMachine.isInState(STATE_MASTER_RECEIVING)
					|| stateMachine.isInState(STATE_SLAVE_RECEIVING)) {
				stateMachine.fireEvent(EVENT_SET_TIMEOUT);
			}
			if (stateMachine.canFire(EVENT_RESET)) {
				stateMachine.fireEvent(EVENT_RESET);
			}
			stateMachine.fireEvent(EVENT_INITIALIZE_SLAVE);
		}
	}

	@Override
	public void destroy() {
		// Runs on the caller's thread without posting; anything still posted to the handler finds
		// stateMachine null and returns.
		cancelTimeouts();
		queue.clear();
		pending = null;
		decoder.reset();
		observers.clear();
		if (connection != null) {
			connection.setOnDataReceivedListener(null);
			connection = null;
		}
		stateMachine = null;
	}

	/**
	 * Called on the connection's thread; the bytes are handled on the protocol's looper.
	 */
	@Override
	public void onDataReceived(final byte[] data) {
		// The field is read once so that the null check and the post use the same handler.
		final Handler target = handler;
		if (target == null) {
			return;
		}
		target.post(new Runnable() {
			@Override
			public void run() {
				onBytes(data);
			}
		});
	}

	/**
	 * Writes one frame to the connection.
	 */
	protected void writeFrame(MtConnection connection, byte[] frame) throws IOException {
		// Subclasses may override this to split the frame, for example into 20-byte writes.
		connection.write(frame);
	}

	private void cancelTimeouts() {
		if (handler != null) {
			handler.removeCallbacks(responseTimeout);
			handler.removeCallbacks(receiveTimeout);
		}
	}

	private MessageType findMessageType(MtMessage message) {
		// Interfaces are not checked; for example, a subclass of SettingsMessage uses the
		// SettingsMessage entry, and an unregistered class gives null.
		for (Class<?> c = message.getClass(); c != null; c = c.getSuperclass()) {
			MessageType type = messageTypes.get(c);
			if (type != null) {
				return type;
			}
		}
		return null;
	}

	/**
	 * Sends the next queued message, unless a request is on the way or a report is being read.
	 */
	private void processQueue() {
		// Nothing is written while a device report is being received; onReport and
		// onReceiveTimeout call this again afterwards. The loop only repeats when a message could
		// not be encoded.
		while (stateMachine != null && pending == null && !queue.isEmpty()
				&& !stateMachine.isInState(STATE_SLAVE_RECEIVING)) {
			MtMessage message = queue.removeFirst();
			MessageType type = findMessageType(message);
			MtFrame frame;
			try {
				// A missing registration, a factory error and a null or foreign frame all end in
				// the catch: the message is dropped with a fatal error event and the next one is
				// tried.
				if (type == null) {
					throw new IllegalArgumentException("No frame factory for " + message.getClass().getName());
				}
				frame = type.frameFactory.createFrame(message);
				if (!(frame instanceof MtBaseFrame)) {
					throw new IllegalArgumentException("Unsupported frame " + frame);
				}
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "Can't send " + message, e);
				notifyObservers(new MtProtocolFatalErrorEvent("Can't encode " + message + ": " + e.getMessage()));
				continue;
			}
			// After a previous request with more messages waiting, the machine is still master and
			// this switch is skipped.
			if (stateMachine.isInState(STATE_SLAVE_LISTENING)) {
				stateMachine.fireEvent(EVENT_SWITCH_TO_MASTER);
			}
			pending = new PendingRequest(message, type, (MtBaseFrame) frame);
			stateMachine.fireEvent(EVENT_SEND_START);
			writePendingAndWait();
		}
	}

	/**
	 * Writes the pending request (state MASTER_SENDING) and waits for the response.
	 */
	private void writePendingAndWait() {
		try {
			writeFrame(connection, pending.frame.toByteArray());
		} catch (IOException e) {
			Log.e(TAG, "Can't write " + pending.message, e);
			// The event argument is built before completeRequest clears pending, so
			// pending.message is still available.
			stateMachine.fireEvent(EVENT_SET_TIMEOUT);
			completeRequest(new MtProtocolFatalErrorEvent("Can't write " + pending.message + ": " + e.getMessage()));
			return;
		}
		stateMachine.fireEvent(EVENT_SEND_FINISH);
		// Removing first keeps a resend from leaving two timers; the timer starts after the write,
		// using the timeout current at that moment.
		handler.removeCallbacks(responseTimeout);
		handler.postDelayed(responseTimeout, timeout);
	}

	/**
	 * Ends the pending request (state MASTER_READY): back to slave unless more messages wait, then
	 * reports the outcome and goes on with the queue.
	 */
	private void completeRequest(MTProtocolEvent event) {
		pending = null;
		// The protocol stays master when more messages wait, so the next send skips the switch.
		if (queue.isEmpty() && stateMachine.isInState(STATE_MASTER_READY)) {
			stateMachine.fireEvent(EVENT_SWITCH_TO_SLAVE);
		}
		// Observers run before the next send; a sendMessage from inside onEvent enqueues and sends
		// immediately, and the following processQueue then finds that request pending.
		notifyObservers(event);
		processQueue();
	}

	private void onResponseTimeout() {
		// The timer can fire after the response was handled, after reset or after destroy; it only
		// acts while a response is awaited.
		if (stateMachine == null || pending == null || !stateMachine.isInState(STATE_MASTER_RECEIVING)) {
			return;
		}
		Log.w(TAG, "No response to " + pending.message + " within " + timeout + " ms");
		// A partly read response is dropped, but a partly read device request is kept so that the
		// report can still complete.
		if (!decoder.isIdle() && !decoder.isReadingRequest()) {
			decoder.reset();
		}
		stateMachine.fireEvent(EVENT_SET_TIMEOUT);
		completeRequest(new MtProtocolRequestTimeoutEvent(pending.message));
	}

	/**
	 * A frame stopped in the middle: drop it.
	 */
	private void onReceiveTimeout() {
		if (stateMachine == null || decoder.isIdle()) {
			return;
		}
		Log.w(TAG, "Incomplete frame dropped");
		// Read before reset, which makes isReadingRequest false.
		boolean wasRequest = decoder.isReadingRequest();
		decoder.reset();
		// Only a dropped device request that put the machine in SLAVE_RECEIVING needs to leave
		// that state and resume the queue; a partial response is left to the response timer.
		if (wasRequest && stateMachine.isInState(STATE_SLAVE_RECEIVING)) {
			stateMachine.fireEvent(EVENT_SET_TIMEOUT);
			processQueue();
		}
	}

	private void onBytes(byte[] data) {
		for (byte b : data) {
			// Checked for each byte because an observer called during this loop may destroy the
			// protocol.
			if (stateMachine == null) {
				return;
			}
			// Taken before push, which changes the idle state; only the first byte of a device
			// request arriving while listening as slave fires RECEIVE_START.
			boolean startOfFrame = decoder.isIdle();
			MtBaseFrame frame = decoder.push(b);
			if (startOfFrame && decoder.isReadingRequest() && stateMachine.isInState(STATE_SLAVE_LISTENING)) {
				stateMachine.fireEvent(EVENT_RECEIVE_START);
			}
			if (frame instanceof MtRequestFrame) {
				onReport((MtRequestFrame) frame);
			} else if (frame instanceof MtResponseFrame) {
				onResponse((MtResponseFrame) frame);
			}
		}
		if (handler != null) {
			handler.removeCallbacks(receiveTimeout);
			// Restarted after each chunk: with a timeout of 1000, a frame whose remaining bytes do
			// not arrive within 1000 ms of the last chunk is dropped.
			if (!decoder.isIdle()) {
				handler.postDelayed(receiveTimeout, timeout);
			}
		}
	}

	/**
	 * A request of the device: answer it, then report the message it carries.
	 */
	private void onReport(MtRequestFrame request) {
		// True only if RECEIVE_START was fired for this report; a report arriving while master
		// changes no state.
		boolean slave = stateMachine.isInState(STATE_SLAVE_RECEIVING);
		MtMessage message = null;
		int status;
		// Wrong checksum gives status 2, an unregistered command 3, a factory rejection 4, and
		// otherwise 0 with the message read.
		if (!request.isCrcValid()) {
			Log.w(TAG, "Report with wrong checksum: " + request);
			status = STATUS_CRC_ERROR;
		} else {
			MtMessageFactory factory = reportFactories.get(request.getCommand());
			if (factory == null) {
				Log.w(TAG, "Report with unknown command: " + request);
				status = STATUS_UNKNOWN_COMMAND;
			} else {
				try {
					message = factory.createMessage(request);
					status = STATUS_OK;
				} catch (IllegalArgumentException e) {
					Log.w(TAG, "Invalid report: " + request, e);
					status = STATUS_INVALID_DATA;
				}
			}
		}
		// The empty response is written in every case; a failed write is only logged.
		MtResponseFrame response = new MtResponseFrame(0);
		response.setStatus(status);
		try {
			writeFrame(connection, response.toByteArray());
		} catch (IOException e) {
			Log.w(TAG, "Can't answer the report", e);
		}
		if (slave) {
			stateMachine.fireEvent(EVENT_RECEIVE_FINISH);
		}
		// Reports that could not be read are answered but not passed to observers.
		if (message != null) {
			notifyObservers(new MtProtocolReceiveMessageEvent(message));
		}
		// Sending was held back while the report was received.
		processQueue();
	}

	private void onResponse(MtResponseFrame response) {
		// This covers a response that arrives after its request timed out; the timer is left
		// alone.
		if (pending == null || !stateMachine.isInState(STATE_MASTER_RECEIVING)) {
			Log.w(TAG, "Unexpected response dropped: " + response);
			return;
		}
		handler.removeCallbacks(responseTimeout);

		// Both a local checksum mismatch and a device status 2 (the device saw a corrupt request)
		// resend the same frame. With MAX_RESENDS 2, the third bad response fails: resends goes 0
		// to 1 to 2, and 2 < 2 is false.
		if (!response.isCrcValid() || response.getStatus() == STATUS_CRC_ERROR) {
			if (pending.resends < MAX_RESENDS) {
				pending.resends++;
				Log.w(TAG, "Corrupt transmission, sending " + pending.message + " again");
				// Brings the machine back to MASTER_SENDING, which writePendingAndWait expects.
				stateMachine.fireEvent(EVENT_RESEND);
				writePendingAndWait();
				return;
			}
			stateMachine.fireEvent(EVENT_RECEIVE_FINISH);
			completeRequest(new MtProtocolFatalErrorEvent("Transmission of " + pending.message + " failed "
					+ (MAX_RESENDS + 1) + " times"));
			return;
		}

		stateMachine.fireEvent(EVENT_RECEIVE_FINISH);
		if (response.getStatus() != STATUS_OK) {
			completeRequest(new MtProtocolFatalErrorEvent("Device refused " + pending.message + " with status "
					+ response.getStatus()));
			return;
		}
		// The response frame carries no command, so the request's command is copied in for the
		// response factory to use.
		response.setCommand(pending.frame.getCommand());
		MtMessage message;
		try {
			message = pending.type.responseFactory.createMessage(response);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "Invalid response to " + pending.message, e);
			completeRequest(new MtProtocolFatalErrorEvent("Invalid response to " + pending.message + ": " + e.getMessage()));
			return;
		}
		completeRequest(new MtProtocolReceiveMessageEvent(message));
	}

	private void notifyObservers(MTProtocolEvent event) {
		// Iterates over a snapshot of the list and calls each observer synchronously on the
		// current thread.
		for (MTProtocolEventObserver observer : observers) {
			observer.onEvent(event);
		}
	}
}
