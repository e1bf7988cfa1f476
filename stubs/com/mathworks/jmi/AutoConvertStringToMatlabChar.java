/*
 * Stand-in for the host's marker interface, written for this project: the host can't be had.
 */
package com.mathworks.jmi;

/** Marks an object whose String fields the host shows as char arrays. */
public interface AutoConvertStringToMatlabChar {
}
