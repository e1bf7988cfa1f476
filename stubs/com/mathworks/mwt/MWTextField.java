/*
 * Stand-in for the host maker's text field, written for this project: it can't be had.
 */
package com.mathworks.mwt;

import javax.swing.JTextField;

/** A one-line text field. */
public class MWTextField extends JTextField {
}
