/*
 * Stand-in for the host maker's property editor interface, written for this project: it can't
 * be had.
 */
package com.mathworks.beans.editors;

import java.awt.Frame;
import java.awt.Image;
import java.beans.PropertyEditor;

/**
 * What the host's property sheet asks of an editor beyond PropertyEditor. When hasAttachedData()
 * is true, the sheet hands the editor the descriptor's value stored under getDataKey().
 */
public interface EnhancedPropertyEditor extends PropertyEditor {
    boolean supportsInPlaceEditing();

    boolean hasAttachedData();

    String getDataKey();

    void setData(Object data);

    void setFrame(Frame frame);

    Image getIcon();
}
