package com.lemon.faceu.sdk.state;

import java.util.HashMap;
import java.util.Map;

/**
 * A finite state machine: rules (state, action) to next state; it starts in state 0.
 */
public class StateMachine {
    private final Map<Long, Integer> rules = new HashMap<>();
    private int state = 0;

    /**
     * State goes in the high 32 bits and action in the low 32; the mask stops a negative action
     * from filling the high bits. State 1, action 2 gives 0x0000000100000002.
     */
    private static long key(int state, int action) {
        return ((long) state << 32) | (action & 0xffffffffL);
    }

    public void addRule(int state, int action, int nextState) {
        // A second rule for the same state and action replaces the first.
        rules.put(key(state, action), nextState);
    }

    public boolean hasRule(int state, int action) {
        return rules.containsKey(key(state, action));
    }

    public int getState() {
        return state;
    }

    /**
     * Moves to the next state the rule gives; an action with no rule from this state is ignored.
     */
    public void doAction(int action) {
        Integer next = rules.get(key(state, action));
        if (next != null) {
            state = next;
        }
    }
}
