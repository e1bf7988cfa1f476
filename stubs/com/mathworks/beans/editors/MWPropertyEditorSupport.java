/*
 * Stand-in for the host maker's property editor base class, written for this project: it can't
 * be had.
 */
package com.mathworks.beans.editors;

import java.beans.PropertyEditorSupport;

public class MWPropertyEditorSupport extends PropertyEditorSupport {
}
