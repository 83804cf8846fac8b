package com.bosch.mtprotocol.util.statemachine.exc;

/**
 * Thrown when a state machine is described inconsistently: an unknown state or event, a second
 * start state or a second transition for the same state and event.
 */
public class StateMachineDescriptorException extends Exception {

	/**
	 * Checked, so every step of building a descriptor has to handle it.
	 */
	private static final long serialVersionUID = 1L;

	public StateMachineDescriptorException(String message) {
		super(message);
	}
}
