/*
 * Stand-in for the host's event class, written for this project: the host can't be had.
 */
package com.mathworks.jmi;

/** An event the host sends to its listeners; it carries its type. */
public class MatlabEvent {
    private final int eventType;

    public MatlabEvent(int eventType) {
        this.eventType = eventType;
    }

    public int getEventType() {
        return eventType;
    }
}
