/*
 * Models one timer object whose scheduling, callbacks and run state live in a TimerClock, with a
 * TimerGui kept in step. Property accessors take and return seconds as doubles and store whole
 * milliseconds as ints in the clock, and they throw TimerTaskException for out-of-range values.
 * BusyMode, ExecutionMode, StartDelay and Period are refused while the clock reports it is
 * running. start and stop drive both the clock and the gui, while the FromGui variants touch only
 * the clock. The task owns its userData reference and disposes of it when it is replaced or when
 * the task is disposed.
 */
package com.mathworks.timer;

import com.mathworks.jmi.types.MLArrayRef;

import java.io.Serializable;

public class TimerTask implements Serializable {
    private String type;
    private String tag;
    private String name;
    /**
     * Package-private reference owned by this task. It is disposed when replaced through
     * setUserData and in dispose.
     */
    MLArrayRef userData;
    private TimerClock clock;
    public TimerGui gui;


    public TimerTask(){
        type = "timer";
        // The default name comes from the identity hash code, which the JVM does not guarantee to
        // be unique across objects.
        name = "timer-" + System.identityHashCode(this);
        tag = "";

        // The gui is created before clock is assigned, so clock is still null while TimerGui's
        // constructor runs with this task.
        gui = new TimerGui(this);

        clock = new TimerClock();
    }

    /**
     * Releases the gui, then the clock, then the user data, and clears the field so the reference
     * is not disposed a second time through this task.
     */
    public void dispose() throws Throwable {
        gui.dispose();
        clock.dispose();
        if (userData != null) {
            userData.dispose();
        }
        userData = null;
        // Asks the JVM to run finalize methods of objects already pending finalization, so that
        // released resources are finalized now.
        System.runFinalization();
    }

    /**
     * Callback values are stored only in the clock; each get/set pair here just forwards to it.
     */
    public MLArrayRef getOOPS() {
        return clock.getOOPS();
    }
    public void setOOPS(MLArrayRef oops) {
        clock.setOOPS(oops);
    }
    public MLArrayRef getTimerFcn() {
        return clock.getTimerFcn();
    }
    public void setTimerFcn(MLArrayRef function) throws TimerTaskException {
        clock.setTimerFcn(function);
    }
    public MLArrayRef getErrorFcn() {
        return clock.getErrorFcn();
    }
    public void setErrorFcn(MLArrayRef function) throws TimerTaskException {
        clock.setErrorFcn(function);
    }
    public MLArrayRef getStopFcn() {
        return clock.getStopFcn();
    }
    public void setStopFcn(MLArrayRef function) throws TimerTaskException {
        clock.setStopFcn(function);
    }
    public MLArrayRef getStartFcn(){
        return clock.getStartFcn();
    }
    public void setStartFcn(MLArrayRef function) throws TimerTaskException {
        clock.setStartFcn(function);
    }

    public MLArrayRef getUserData(){
        return userData;
    }
    /**
     * The previous reference is disposed before the new one is stored; a null value just clears
     * the property.
     */
    public void setUserData(MLArrayRef value) {
        if (userData != null) {
            userData.dispose();
            userData = null;
        }
        userData = value;
    }
    public String getName(){
        return name;
    }
    public void setName(String name) {
        // The gui title is updated before the field, so a name accepted by the gui is always
        // reflected in it.
        gui.setTitle(name);
        this.name = name;
    }
    public String getTag(){
        return tag;
    }
    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getType() {
        return type;
    }
    public int getOverrateAction() { return clock.getOverrateAction(); }
    public void setOverrateAction(int action) throws TimerTaskException {
        if (clock.isTimerRunning()) {
            // The message becomes "BusyMode cannot be set while timer is running" once the
            // constructor drops the trailing period.
            throw new TimerTaskException("BusyMode" + TimerTaskException.ERROR_PROPERTY_READONLYWHILERUNNING);
        } else {
            clock.setOverrateAction(action);
        }
    }
    public int getMode() {
        return clock.getMode();
    }
    public void setMode(int mode) throws TimerTaskException {
        if (clock.isTimerRunning()) {
            throw new TimerTaskException("ExecutionMode" + TimerTaskException.ERROR_PROPERTY_READONLYWHILERUNNING);
        } else {
            clock.setMode(mode);
        }
    }

    public void callErrorFcn(String error, String message) {
        clock.callErrorFcn(error, message);
    }

    public double getStartDelay() {
        // The clock holds milliseconds; for example 1500 becomes 1.5 seconds.
        return clock.getStartDelay()/1000.;
    }
    public void setStartDelay(double delay) throws TimerTaskException {
        if (clock.isTimerRunning()) {
            throw new TimerTaskException("StartDelay" + TimerTaskException.ERROR_PROPERTY_READONLYWHILERUNNING);
        } else {
            // Seconds are truncated to milliseconds: 2.5 becomes 2500 and 0.0019 becomes 1. A
            // double-to-int cast saturates at Integer.MAX_VALUE, so any delay of about 2147483.647
            // s or more lands exactly on MAX_VALUE and is rejected as too large. NaN casts to 0,
            // and values just below zero such as -0.0005 truncate to 0 and are accepted.
            int delayInt = (int)(delay*1000.);
            if(delayInt != Integer.MAX_VALUE) {
                if(delayInt >= 0) {
                    clock.setStartDelay(delayInt);
                } else {
                    throw new TimerTaskException("StartDelay" + TimerTaskException.ERROR_PROPERTY_NEGATIVE);
                }
            } else {
                throw new TimerTaskException(TimerTaskException.ERROR_PROPERTY_STARTDELAYTOOLARGE);
            }
        }
    }

    public double getRate(){
        return clock.getRate()/1000.;
    }
    public void setRate(double rate) throws TimerTaskException {
        if (clock.isTimerRunning()) {
            throw new TimerTaskException("Period" + TimerTaskException.ERROR_PROPERTY_READONLYWHILERUNNING);
        } else {
            // Uses the same truncation as setStartDelay: 0.25 becomes 250 ms. Values under 0.001
            // s, such as 0.0005, truncate to 0 and fail the lower bound. Values that saturate the
            // cast fail the upper bound.
            int rateInt = (int)(rate*1000.);
            if(rateInt == Integer.MAX_VALUE) {
                throw new TimerTaskException(TimerTaskException.ERROR_PROPERTY_PERIODTOOLARGE);
            } else if(rateInt < 1) {
                throw new TimerTaskException(TimerTaskException.ERROR_RATE_TOO_SMALL);
            } else {
                clock.setRate(rateInt);
                // The gui receives the same millisecond value the clock stored.
                gui.setRate(rateInt);
            }
        }
    }
    // Same checks as setRate, but the gui is not updated
    public void setRateFromGui(double rate) throws TimerTaskException {
        if (clock.isTimerRunning()) {
            throw new TimerTaskException("Period" + TimerTaskException.ERROR_PROPERTY_READONLYWHILERUNNING);
        } else {
            int rateInt = (int)(rate*1000.);
            if(rateInt == Integer.MAX_VALUE) {
                throw new TimerTaskException(TimerTaskException.ERROR_PROPERTY_PERIODTOOLARGE);
            } else if(rateInt < 1) {
                throw new TimerTaskException(TimerTaskException.ERROR_RATE_TOO_SMALL);
            } else {
                clock.setRate(rateInt);
            }
        }
    }

    public double getTaskRepeat(){
        long repeat = clock.getRepeat();
        // The clock stores 0 for an unlimited repeat count, which is reported here as Infinity.
        if (repeat == 0L)
            return Double.POSITIVE_INFINITY;
        else
            return repeat;
    }
    public void setTaskRepeat(double repeat) throws TimerTaskException {
        long taskRepeat;
        // Positive infinity maps to the clock's 0 meaning unlimited. The comparison with
        // Long.MAX_VALUE is done in double, against 2^63. Finite values of at least 1 are
        // truncated, so 3.7 becomes 3. Anything below 1, negative infinity and NaN reach the last
        // branch and throw. Unlike the other timing setters, this one does not check whether the
        // clock is running.
        if (repeat == Double.POSITIVE_INFINITY) {
            taskRepeat = 0;
        }
        else if (repeat >= Long.MAX_VALUE) {
            throw new TimerTaskException(TimerTaskException.ERROR_PROPERTY_REPEATTOOLARGE);
        } else if (repeat >= 1.) {
            taskRepeat = (long)repeat;
        } else {
            throw new TimerTaskException("TasksToExecute" + TimerTaskException.ERROR_PROPERTY_LESSTHANONE);
        }
        clock.setRepeat(taskRepeat);
    }

    public double getTasksExecuted(){
        return clock.getExecuted();
    }

    public double getInstantRate(){
        return clock.getInstantRate();
    }

    public double getAverageRate(){
        return clock.getAvgRate();
    }

    public int isRunning() {
        // Reports 1 or 0 rather than a boolean, matching the off/on enum pairs that
        // TimerTaskBeanInfo attaches to Running.
        return bool2int(clock.isTimerRunning());
    }

    /**
     * A null reference prints as "None". When getType() returns 4, the wrapped data's text is used
     * instead of the reference's own.
     */
    private String toString(MLArrayRef ref) {
        if (ref == null) {
            return "None";
        }
        if (ref.getType() == 4)
            return ref.getData().toString();
        else
            return ref.toString();
    }

    public void start() throws TimerTaskException {

        // The clock starts first; if it throws, gui.start is never reached.
        clock.start();
        gui.start();
    }

    public void startFromGui() throws TimerTaskException {

        // Starts only the clock, leaving the gui unchanged.
        clock.start();
    }

    public void stop() {

        clock.stop();
        gui.stop();
    }

    public void stopFromGui() {

        // Stops only the clock, leaving the gui unchanged.
        clock.stop();
    }

    private int bool2int(boolean b) {
        if (b) {
            return 1;
        } else {
            return 0;
        }
    }

    private boolean int2bool(int i) {
        // Any nonzero value maps to true.
        if (i == 0) {
            return false;
        } else {
            return true;
        }
    }
}
