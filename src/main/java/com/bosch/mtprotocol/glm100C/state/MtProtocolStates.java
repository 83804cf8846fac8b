package com.bosch.mtprotocol.glm100C.state;

/**
 * Names of the states and events of the protocol state machine.
 * <p>
 * The protocol idles as slave (SLAVE_LISTENING) so that the device can report on its own. To send
 * a request it switches to master: MASTER_READY, MASTER_SENDING while the frame is written,
 * MASTER_RECEIVING while it waits for the response, then back to MASTER_READY and to slave.
 */
public interface MtProtocolStates {

	/**
	 * States of the machine. A Descriptor keys states by these exact strings, so they must stay
	 * distinct.
	 */
	String STATE_MASTER_READY = "MASTER_READY";
	String STATE_MASTER_SENDING = "MASTER_SENDING";
	String STATE_MASTER_RECEIVING = "MASTER_RECEIVING";
	String STATE_SLAVE_LISTENING = "SLAVE_LISTENING";
	String STATE_SLAVE_RECEIVING = "SLAVE_RECEIVING";

	/**
	 * Events must be defined in the Descriptor before any transition uses them.
	 */
	String EVENT_INITIALIZE_SLAVE = "INITIALIZE_SLAVE";
	String EVENT_SWITCH_TO_SLAVE = "SWITCH_TO_SLAVE";
	String EVENT_SWITCH_TO_MASTER = "SWITCH_TO_MASTER";
	String EVENT_SEND_START = "SEND_START";
	String EVENT_SEND_FINISH = "SEND_FINISH";
	String EVENT_RECEIVE_START = "RECEIVE_START";
	String EVENT_RECEIVE_FINISH = "RECEIVE_FINISH";
	String EVENT_RESEND = "RESEND";
	String EVENT_SET_TIMEOUT = "SET_TIMEOUT";
	String EVENT_RESET = "RESET";
}
