/*
 * Stand-in for the host maker's property editor interface, written for this project: it can't
 * be had.
 */
package com.mathworks.beans.editors;

/** An editor whose edits reach its value only when the property sheet applies them. */
public interface ApplyPropertyEditor {
    void apply();
}
