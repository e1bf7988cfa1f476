/*
 * Stand-in for the host's listener interface, written for this project: the host can't be had.
 */
package com.mathworks.jmi;

/** Receives the events that the host sends to the listeners added with Matlab.addListener. */
public interface MatlabListener {
    void matlabEvent(MatlabEvent event);
}
