/*
 * Stand-in for the host maker's editor of enumerated properties, written for this project: it
 * can't be had.
 */
package com.mathworks.beans.editors;

import com.mathworks.beans.EnumPair;

import java.awt.Frame;
import java.awt.Image;

/** Edits an int property by the names paired with its values in the descriptor's "EnumTags". */
public class EnumEditor extends MWPropertyEditorSupport implements EnhancedPropertyEditor {
    private EnumPair[] pairs = new EnumPair[0];

    public boolean supportsInPlaceEditing() {
        return true;
    }

    public boolean hasAttachedData() {
        return true;
    }

    public String getDataKey() {
        return "EnumTags";
    }

    public void setData(Object data) {
        pairs = (EnumPair[]) data;
    }

    public void setFrame(Frame frame) {
    }

    public Image getIcon() {
        return null;
    }

    public String[] getTags() {
        String[] tags = new String[pairs.length];
        for (int i = 0; i < pairs.length; i++) {
            tags[i] = pairs[i].getName();
        }
        return tags;
    }

    public String getAsText() {
        for (EnumPair pair : pairs) {
            if (pair.getValue().equals(getValue())) {
                return pair.getName();
            }
        }
        return String.valueOf(getValue());
    }

    public void setAsText(String text) {
        for (EnumPair pair : pairs) {
            if (pair.getName().equals(text)) {
                setValue(pair.getValue());
                return;
            }
        }
        throw new IllegalArgumentException(text + " is not one of the values of this property.");
    }
}
