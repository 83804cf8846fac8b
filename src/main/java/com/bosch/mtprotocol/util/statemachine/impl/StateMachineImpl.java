package com.bosch.mtprotocol.util.statemachine.impl;

import com.bosch.mtprotocol.util.statemachine.Descriptor;
import com.bosch.mtprotocol.util.statemachine.exc.StateMachineException;

/**
 * Runs one instance of a state machine that a {@link Descriptor} describes. Several instances may
 * share one descriptor; each keeps its own current state.
 */
public class StateMachineImpl {

	private final Descriptor descriptor;

	private String currentState;

	public StateMachineImpl(Descriptor descriptor) {
		// The start state must be defined before the machine is built. States and transitions
		// added later are still seen, because the descriptor is read on every call.
		if (descriptor.getInitialState() == null) {
			throw new IllegalArgumentException("The descriptor has no start state");
		}
		this.descriptor = descriptor;
		this.currentState = descriptor.getInitialState();
	}

	public synchronized boolean isInState(String state) {
		// currentState is never null here, so this cannot throw. A null argument simply gives
		// false.
		return currentState.equals(state);
	}

	/**
	 * @return true if the event has a transition from the current state
	 */
	public synchronized boolean canFire(String event) {
		// Never throws; an undefined event just gives false.
		return descriptor.getTarget(currentState, event) != null;
	}

	/**
	 * Moves to the state the event leads to.
	 *
	 * @return the new state
	 * @throws StateMachineException if the current state has no transition for the event
	 */
	public synchronized String fireEvent(String event) {
		// Checked first, so an undefined event is reported apart from a missing transition.
		if (!descriptor.isEventDefined(event)) {
			throw new StateMachineException("Unknown event " + event);
		}
		String target = descriptor.getTarget(currentState, event);
		if (target == null) {
			// The state stays as it was when this throws.
			throw new StateMachineException("No transition from " + currentState + " on " + event);
		}
		currentState = target;
		return target;
	}
}
