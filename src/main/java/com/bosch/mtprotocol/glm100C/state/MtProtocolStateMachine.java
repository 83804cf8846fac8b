/*
 * Defines the protocol's six states, twelve events and their transitions once, then hands that
 * single descriptor to every MtProtocolStateMachine built. A machine starts in NOT_INITIALIZED and
 * becomes master or slave; it can switch roles only between MASTER_READY and SLAVE_LISTENING. A
 * master cycles through sending and receiving, and a slave alternates between listening and
 * receiving.
 */
package com.bosch.mtprotocol.glm100C.state;

import com.bosch.mtprotocol.util.statemachine.Descriptor;
import com.bosch.mtprotocol.util.statemachine.exc.StateMachineDescriptorException;
import com.bosch.mtprotocol.util.statemachine.impl.DescriptorImpl;
import com.bosch.mtprotocol.util.statemachine.impl.StateMachineImpl;

public class MtProtocolStateMachine extends StateMachineImpl implements MtProtocolStates {
	
	/**
	 * Shared by all instances and built lazily; it is only assigned inside the synchronized
	 * getOrCreateDescriptor.
	 */
	private static Descriptor descriptor;
	
	public MtProtocolStateMachine() {
		// Static so it can run before super is called; every instance receives the same descriptor
		// object.
		super(getOrCreateDescriptor());
	}
	
	/*
	 * This method should be thread safe
	 */
	private synchronized static Descriptor getOrCreateDescriptor() {
		
		// The class-wide lock makes concurrent first constructions build the descriptor only once.
		if (descriptor == null) {
			descriptor = new DescriptorImpl();
			descriptor.defineEvent("INITIALIZE_MASTER");	
			descriptor.defineEvent("INITIALIZE_SLAVE");
			descriptor.defineEvent("SWITCH_TO_SLAVE");
			descriptor.defineEvent("SWITCH_TO_MASTER");
			descriptor.defineEvent("SEND_START");
			descriptor.defineEvent("SEND_FINISH");
			descriptor.defineEvent("RECEIVE_START");
			descriptor.defineEvent("RECEIVE_FINISH");
			descriptor.defineEvent("RESEND");
			descriptor.defineEvent("SEND_ERROR_FRAME");
			descriptor.defineEvent("SET_TIMEOUT");
			descriptor.defineEvent("RESET");
            
			try {
				// Events and states are all defined before any transition that names them.
				descriptor.defineState("NOT_INITIALIZED", true);
				descriptor.defineState("MASTER_READY");
				descriptor.defineState("MASTER_SENDING");
				descriptor.defineState("MASTER_RECEIVING");
				descriptor.defineState("SLAVE_LISTENING");
				descriptor.defineState("SLAVE_RECEIVING");
				
				descriptor.defineTransition("NOT_INITIALIZED", "MASTER_READY", "INITIALIZE_MASTER");
				descriptor.defineTransition("NOT_INITIALIZED", "SLAVE_LISTENING", "INITIALIZE_SLAVE");
				descriptor.defineTransition("MASTER_READY", "SLAVE_LISTENING", "SWITCH_TO_SLAVE");
				descriptor.defineTransition("SLAVE_LISTENING", "MASTER_READY", "SWITCH_TO_MASTER");
				
				descriptor.defineTransition("MASTER_READY", "MASTER_SENDING", "SEND_START");
				descriptor.defineTransition("MASTER_SENDING", "MASTER_RECEIVING", "SEND_FINISH");
				
				descriptor.defineTransition("SLAVE_LISTENING", "SLAVE_RECEIVING", "RECEIVE_START");
				descriptor.defineTransition("SLAVE_RECEIVING", "SLAVE_LISTENING", "RECEIVE_FINISH");
				
				descriptor.defineTransition("MASTER_RECEIVING", "MASTER_READY", "RECEIVE_FINISH");
				// From MASTER_RECEIVING, RECEIVE_FINISH ends the exchange while RESEND goes back
				// to sending.
				descriptor.defineTransition("MASTER_RECEIVING", "MASTER_SENDING", "RESEND");
				
				// SET_TIMEOUT leads each sending or receiving state back to its idle state,
				// MASTER_READY or SLAVE_LISTENING.
				descriptor.defineTransition("MASTER_SENDING", "MASTER_READY", "SET_TIMEOUT");
				descriptor.defineTransition("MASTER_RECEIVING", "MASTER_READY", "SET_TIMEOUT");
		        descriptor.defineTransition("SLAVE_RECEIVING", "SLAVE_LISTENING", "SET_TIMEOUT");

		        // RESET is accepted only from the two idle states.
		        descriptor.defineTransition("SLAVE_LISTENING", "NOT_INITIALIZED", "RESET");
		        descriptor.defineTransition("MASTER_READY", "NOT_INITIALIZED", "RESET");
	        

			}
			catch(StateMachineDescriptorException e) {
				// Wraps the checked exception so the constructor needs no throws clause.
				throw new RuntimeException("Can't define a state machine", e);
			}
		}

		return descriptor;
	}

}
