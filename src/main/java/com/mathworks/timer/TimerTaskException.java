/*
 * Carries the error text for timer property and start failures. Its constants are either complete
 * messages or fragments that start with a space and are appended to a property name by the caller.
 * The constructor stores the text minus one trailing period, and getMessage returns that stored
 * text instead of Throwable's own detail message. setMessage can later replace the text without
 * that trimming.
 */
package com.mathworks.timer;

import com.mathworks.jmi.MatlabErrorException;

import java.io.Serializable;

public class TimerTaskException extends Exception implements MatlabErrorException, Serializable {
        /**
         * The platform line separator, used to break the longer messages over two or three lines.
         */
        private static final String LINESEP=System.getProperty("line.separator");

        public final static String ERROR_OVERLAP="Cannot execute TimerFcn due to previous TimerFcn callback not yet completed.";
        /**
         * Fragments that start with a space are meant to follow a property name. For example,
         * "StartDelay" plus ERROR_PROPERTY_NEGATIVE gives "StartDelay cannot be less than zero."
         * before trimming.
         */
        public final static String ERROR_PROPERTY_READONLY=" is a read-only property.";
        public final static String ERROR_PROPERTY_READONLYWHILERUNNING=" cannot be set while timer is running.";
        public final static String ERROR_PROPERTY_PERIODTOOLARGE = "Period property cannot be set.  Period is limited to values less than" + LINESEP + "2.1474e+006.";
        public final static String ERROR_PROPERTY_STARTDELAYTOOLARGE = "StartDelay property cannot be set.  StartDelay is limited to values" + LINESEP + "less than 2.1474e+006.";
        public final static String ERROR_PROPERTY_REPEATTOOLARGE = "TasksToExecute property cannot be set.  TasksToExecute is limited to Inf or" + LINESEP +
                "less than 9.2233e+018.";
        public final static String ERROR_CALLBACK_BADDEF = " callback must be set to a string, a function handle, or a" + LINESEP +
                "1-by-N cell array.  The first element of the 1-by-N cell array must be" + LINESEP +
                "the callback function name or handle.";
        public final static String ERROR_START_NOTIMERFCN = "Cannot start timer without specifying a TimerFcn callback.";
        public final static String ERROR_START_ALREADYRUNNING = "Cannot start timer because it is already running.";
        public final static String ERROR_RATE_TOO_SMALL = "Cannot set Period property to be less than 0.001 seconds.";
        public final static String ERROR_PROPERTY_NEGATIVE = " cannot be less than zero.";
        public final static String ERROR_PROPERTY_LESSTHANONE = " cannot be less than one.";


        // Variable Declaration
        private String message;

        public String getMessage() {
			return message;
		}
		/**
		 * Stores the text as given, with no trailing-period trimming.
		 */
		public void setMessage(String message) {
			this.message = message;
		}
        public TimerTaskException (String message) {
            // A null message throws NullPointerException here. Only one trailing period is
            // removed, so "running." becomes "running" and ".." becomes ".".
            if (message.endsWith(".")) {
                this.message=message.substring(0, message.length()-1);
            } else {
                this.message=message;
            }
        }
}
