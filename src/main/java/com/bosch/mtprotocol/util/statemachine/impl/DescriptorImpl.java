/*
 * Keeps a state machine's events, states and transitions in hash sets and a nested map, which the
 * define methods fill and getTarget reads. A transition needs both its states and its event
 * defined first, so events and states must be defined before transitions. Every method that
 * touches the shared collections is synchronized on the instance.
 */
package com.bosch.mtprotocol.util.statemachine.impl;

import com.bosch.mtprotocol.util.statemachine.Descriptor;
import com.bosch.mtprotocol.util.statemachine.exc.StateMachineDescriptorException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DescriptorImpl implements Descriptor {

	private final Set<String> events = new HashSet<String>();

	private final Set<String> states = new HashSet<String>();

	/** from state -> (event -> to state) */
	private final Map<String, Map<String, String>> transitions = new HashMap<String, Map<String, String>>();

	private String initialState;

	@Override
	public synchronized void defineEvent(String event) {
		events.add(event);
	}

	@Override
	public void defineState(String state) throws StateMachineDescriptorException {
		defineState(state, false);
	}

	@Override
	public synchronized void defineState(String state, boolean initial) throws StateMachineDescriptorException {
		if (state == null) {
			throw new StateMachineDescriptorException("A state needs a name");
		}
		if (initial) {
			// Marking the same start state again is allowed; only a different second start state
			// fails.
			if (initialState != null && !initialState.equals(state)) {
				throw new StateMachineDescriptorException("Start state is already " + initialState + ", can't make it " + state);
			}
			initialState = state;
		}
		states.add(state);
	}

	@Override
	public synchronized void defineTransition(String fromState, String toState, String event)
			throws StateMachineDescriptorException {
		if (!states.contains(fromState)) {
			throw new StateMachineDescriptorException("Unknown state " + fromState);
		}
		if (!states.contains(toState)) {
			throw new StateMachineDescriptorException("Unknown state " + toState);
		}
		if (!events.contains(event)) {
			throw new StateMachineDescriptorException("Unknown event " + event);
		}
		Map<String, String> byEvent = transitions.get(fromState);
		// The inner map is created on the first transition out of a state.
		if (byEvent == null) {
			byEvent = new HashMap<String, String>();
			transitions.put(fromState, byEvent);
		}
		String existing = byEvent.get(event);
		// A repeated identical transition passes and overwrites itself: A to B on E twice is fine,
		// but A to C on E after it throws.
		if (existing != null && !existing.equals(toState)) {
			throw new StateMachineDescriptorException(
					"State " + fromState + " already leads to " + existing + " on " + event);
		}
		byEvent.put(event, toState);
	}

	@Override
	public synchronized String getInitialState() {
		return initialState;
	}

	@Override
	public synchronized String getTarget(String fromState, String event) {
		Map<String, String> byEvent = transitions.get(fromState);
		// Null both for a state with no outgoing transitions and for an event that has no
		// transition from that state.
		return byEvent == null ? null : byEvent.get(event);
	}

	@Override
	public synchronized boolean isEventDefined(String event) {
		return events.contains(event);
	}
}
