/*
 * Stand-in for the host's marker interface, written for this project: the host can't be had.
 */
package com.mathworks.jmi;

/** Marks an exception whose message the host shows as an error. */
public interface MatlabErrorException {
}
