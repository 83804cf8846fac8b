package com.bosch.mtprotocol.util.statemachine.exc;

/**
 * Thrown when an event is fired in a state that has no transition for it.
 */
public class StateMachineException extends IllegalStateException {

	/**
	 * Unchecked, so firing events needs no throws clause, unlike descriptor setup.
	 */
	private static final long serialVersionUID = 1L;

	public StateMachineException(String message) {
		super(message);
	}
}
