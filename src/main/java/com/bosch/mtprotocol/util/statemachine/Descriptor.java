package com.bosch.mtprotocol.util.statemachine;

import com.bosch.mtprotocol.util.statemachine.exc.StateMachineDescriptorException;

/**
 * Describes a state machine: its events, its states (one of them the start state) and the
 * transitions, each leading from one state to another on one event.
 */
public interface Descriptor {

	void defineEvent(String event);

	/**
	 * Same as defineState(state, false).
	 */
	void defineState(String state) throws StateMachineDescriptorException;

	/**
	 * @param initial true marks the state as the start state; only one state may be marked
	 */
	void defineState(String state, boolean initial) throws StateMachineDescriptorException;

	/**
	 * Both states and the event must be defined before; a state has at most one transition per
	 * event.
	 */
	void defineTransition(String fromState, String toState, String event) throws StateMachineDescriptorException;

	/**
	 * Null until a state has been marked as the start.
	 */
	String getInitialState();

	/**
	 * @return the state the event leads to from the given state, or null if it has no transition
	 *         there
	 */
	String getTarget(String fromState, String event);

	boolean isEventDefined(String event);
}
