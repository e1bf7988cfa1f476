package com.mathworks.timer;

import com.mathworks.jmi.types.MLArrayRef;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;

/**
 * TimerClock is used to fire timer events and has
 * four mode values:
 *   MODE_SINGLESHOT   - Fire only once.
 *
 *   MODE_FIXEDSPACING - Fire repeatedly, retriggering when the
 *                       previous callback has finished.
 *
 *   MODE_FIXEDDELAY   - Fire repeatedly, retriggering when the
 *                       previous callback starts.
 *
 *   MODE_FIXEDRATE    - Fire repeatedly, retriggering from the
 *                       previously scheduled run time.
 */
public class TimerClock implements Serializable, 
                                   ActionListener, 
                                   Runnable
{
    // Constants ////////////////////////////////////////////////////
    public static final int MODE_SINGLESHOT    = 0;
    public static final int MODE_FIXEDSPACING  = 1;
    public static final int MODE_FIXEDDELAY    = 2;
    public static final int MODE_FIXEDRATE     = 3;

    public static final int ERROR_NONE         = 0;
    public static final int ERROR_OVERLAP      = 1;
    public static final int ERROR_CALLBACK     = 2;

    // Overrate behavior
    public static final int OVERRATE_DROP  = 0;  // Drop
    public static final int OVERRATE_QUEUE = 1;  // Queue
    public static final int OVERRATE_ERROR = 2;  // Error

    // Members //////////////////////////////////////////////////////
    private int     overrateAction      = OVERRATE_DROP;
    /**
     * Absolute time in milliseconds at which the next timer event is due.
     */
    private long    nextRun;
    private long    lastRun;
    private long    lastRun2;
    private long    firstRun;
    private int     totalMarks;
    private boolean timerActive         = false;

    /**
     * Callbacks queued whose postfix event has not yet arrived.
     */
    private int     callbackPending;
    /**
     * The thread sleeping until nextRun. A thread that a later retrigger replaced fires nothing.
     */
    private transient volatile Thread scheduler;
    private MWCallback timerFcn         = new MWCallback("TimerFcn",this);
    private MWCallback errorFcn         = new MWCallback("ErrorFcn");
    private MWCallback stopFcn          = new MWCallback("StopFcn",this);
    private MWCallback startFcn         = new MWCallback("StartFcn",this);
    private MLArrayRef MATLABObject;	// MATLAB object to pass to callbacks

    // Members set by accesor functions
    private long    taskRepeat;
    private long    taskExecuted;
    private int     mode;
    private int     startDelay;       
    /**
     * Period in milliseconds between scheduled events.
     */
    private int     rate = 1000;

    /**
     * Release resources
     */
    public void dispose(){
        if (MATLABObject != null) {
            MATLABObject.dispose();
        }
        MATLABObject = null;
        timerFcn.dispose();
        errorFcn.dispose();
        stopFcn.dispose();
        startFcn.dispose();
    }
        
    public long getRepeat(){
        return this.taskRepeat;
    }

    public void setRepeat(long taskRepeat){
        this.taskRepeat = taskRepeat;
    }

    public long getExecuted(){
        return this.taskExecuted;
    }
    
    public void setExecuted(long taskExecuted) {
        this.taskExecuted = taskExecuted;
    }

    public int getMode(){
        return this.mode;
    }

    /**
     * Sets the timer mode. Calls retriggerTimer() when the timer is active
     * @param mode
     */
    public void setMode(int mode){
        this.mode = mode;
        // Changing the mode on a running timer schedules the next event under the new mode.
        if (timerActive) retriggerTimer();
    }
	
    /**
     * Call the error callback with the errorstring and msgid
     */
    public void callErrorFcn(String errorstr, String msgid ){
        errorFcn.asyncExecute(errorstr,msgid);
        // ErrorFcn is queued before stop() queues StopFcn.
        this.stop();
    }

    public int getStartDelay(){
        return this.startDelay;
    }

    public void setStartDelay(int startDelay) {
        this.startDelay = startDelay;
    }

    public int getRate(){
        return this.rate;
    }

    public void setRate(int rate){
        this.rate = rate;
    }

    public int getOverrateAction(){
        return this.overrateAction;
    }

    public void setOverrateAction(int overrateAction){
        this.overrateAction = overrateAction;
    }

    public boolean isTimerRunning(){
        return this.timerActive;
    }

    /**
     * Get the timer object
     */
    public MLArrayRef getOOPS(){
        return this.MATLABObject;
    }


    /**
     * sets the OOPS MATLABObject
     * @param ref
     */
    public void setOOPS(MLArrayRef ref){
        if (MATLABObject != null) {
            MATLABObject.dispose();
        }
        // The same reference goes to all four callbacks. MWCallback.dispose() leaves it alone, so
        // only this class disposes it.
        MATLABObject=ref;
        timerFcn.setMATLABObject(MATLABObject);
        errorFcn.setMATLABObject(MATLABObject);
        stopFcn.setMATLABObject(MATLABObject);
        startFcn.setMATLABObject(MATLABObject);
    }

    /**
     * Return the timer callback function
     * @return MLArrayRef
     */
    public MLArrayRef getTimerFcn(){
        return timerFcn.getCallbackFcn();
    }

    /**
     * Set the Timer callback function
     * @param ref
     */
    public void setTimerFcn(MLArrayRef ref) throws TimerTaskException{
        timerFcn.setCallbackFcn(ref);
    }

    /**
     * Return the error callback function
     * @return MLArrayRef
     */
    public MLArrayRef getErrorFcn(){
        return errorFcn.getCallbackFcn();
    }

    /**
     * Set the error callback function
     * @param ref
     */
    public void setErrorFcn(MLArrayRef ref) throws TimerTaskException{
        errorFcn.setCallbackFcn(ref);
    }

    /**
     * Return the stop callback function
     * @return MLArrayRef
     */
    public MLArrayRef getStopFcn(){
        return stopFcn.getCallbackFcn();
    }

    /**
     * Set the stop callback function
     * @param ref
     */
    public void setStopFcn(MLArrayRef ref) throws TimerTaskException {
        stopFcn.setCallbackFcn(ref);
    }

    /**
     * Return the start callback function
     * @return MLArrayRef
     */
    public MLArrayRef getStartFcn(){
        return startFcn.getCallbackFcn();
    }

    /**
     * Set the start callback function
     * @param ref
     */
    public void setStartFcn(MLArrayRef ref) throws TimerTaskException {
        startFcn.setCallbackFcn(ref);
    }

    /**
     * Handle action events from the callbacks
     */
    public synchronized void actionPerformed(ActionEvent e) {
        int id = e.getID();
        // Only TimerFcn events drive the clock. StartFcn and StopFcn events are ignored, and
        // ErrorFcn has no listener.
        if (e.getSource() == timerFcn) {
            switch(id){
                case (MWCallback.postfixEvent): {
                    // Pairs with the increment in runTimerFcn(), under the same lock; postfix also
                    // arrives after a failed callback.
                    callbackPending--;
                    // Stop the timer if all the executions have been done AND if there no pending callbacks
                    if ((callbackPending==0 && isComplete()) || mode == MODE_SINGLESHOT ) {
                        stop();
                    } else {
                        // retrigger the timer if we are in fixed spacing mode
                        if (mode == MODE_FIXEDSPACING) retriggerTimer();
                    }
                    break;
                }
                case (MWCallback.prefixEvent): {
                    // Mark time at the start of the timer callback
                    markRunTime();
                    // retrigger the timer if we are in fixed delay mode
                    if (mode == MODE_FIXEDDELAY) retriggerTimer();
                    break;
                }
                case (MWCallback.errorEvent): {
                    callErrorFcn(e.getActionCommand(), "MATLAB:timer:errorcallingtimercb");
                    break;
                }
            }
        }
    }

    /**
     * Invokes the timer function if the timer is active and its callback
     * is enabled, applying the overrate action when a previous callback is
     * still pending. NOTE: when the mode is fixedRate, retriggerTimer is
     * called explicitly from here.
     */
    private synchronized void timerEvent() {
        // Synchronized because events arrive from the sleeping threads and from start(). An event
        // arriving after stop() does nothing.
        if (!timerActive) return;
        // allow the user to disable the timer by disabling the callback
        if (!timerFcn.getEnabled()) {
            stop();
            return;
        }
        // A callback is still pending. Drop skips this tick but keeps the schedule, error calls
        // ErrorFcn and stops, and queue falls through to run anyway.
        if (callbackPending>0){ //avoid async callback overlaps/queueing
            switch(overrateAction){
                case OVERRATE_DROP: {
                    retriggerTimer();
                    return;
                }
                case OVERRATE_ERROR: {
                    callErrorFcn(TimerTaskException.ERROR_OVERLAP,"MATLAB:timer:timerfcnoverlap");
                    return;
                }
                // Otherwise pass through
            }
        }
        runTimerFcn();
        // Check the mode and call retriggerTimer in the case of fixedRate
        if (mode == TimerClock.MODE_FIXEDRATE) retriggerTimer();
    }

    /**
     * Runs the timer function when the complete condition isn't met,
     * otherwise stops the timer. This also increments the count for
     * the number of executions
     */
    private synchronized void runTimerFcn(){
        if (!isComplete()) {
            callbackPending++;
            // Counts callbacks queued, not finished, so isComplete() can become true while
            // callbacks are still pending.
            taskExecuted+=1L;
            timerFcn.asyncExecute();
        } else {
            stop();
        }
    }

    /**
     * Starts the timer object. If the timer is already running then it
     * throws an exception. All of the callbacks are enabled
     */
    public void start() throws TimerTaskException{
        if (timerActive) {
          throw new TimerTaskException(TimerTaskException.ERROR_START_ALREADYRUNNING);
        }
        if (timerFcn.isEmpty()){
            throw new TimerTaskException(TimerTaskException.ERROR_START_NOTIMERFCN);
        }
        timerFcn.setEnabled(true);
        errorFcn.setEnabled(true);
        startFcn.setEnabled(true);
        stopFcn.setEnabled(true);
        timerActive = true;
        callbackPending=0;
        taskExecuted = 0;
        resetMarks();
        // fire the startFcn
        startFcn.asyncExecute();
        // if we were stopped in startFcn
        if (!timerActive){
            return;
        }
        else {
            // startDelay is in milliseconds. Below 1, the first event runs on the caller's thread;
            // otherwise a new thread sleeps until nextRun.
            nextRun = System.currentTimeMillis() + startDelay;
            if (startDelay < 1){
                // start now
                timerEvent();
            }
            else {
                // start delay in a new thread
                Thread s = new Thread(this);
                scheduler = s;
                s.start();
            }
        }
    }

    /**
     * Schedules the next timer event
     */
    private void retriggerTimer()
    {
        if (!timerActive) return;
        long time = System.currentTimeMillis();
        // timer events trigger rate intervals from the previous nextRun value
        if (mode == MODE_FIXEDRATE){
            // Fixed rate counts from the previous scheduled time, so lateness does not accumulate.
            // With nextRun 10000 and rate 1000, the next run is 11000 even if this event ran at
            // 10040. If that time has already passed, run() fires without sleeping.
            nextRun = nextRun + rate;
        } else {
            // otherwise trigger intervals from current time
            nextRun = time + rate;
        }
        // Each retrigger starts a new thread that sleeps until nextRun and then calls
        // timerEvent(); a thread still sleeping from before is replaced.
        Thread thread = new Thread(this);
        scheduler = thread;
        thread.start();
    }

    /**
     * Stop the timer
     */
    public void stop(){
        // No thread sleeping now fires, even if the timer is started again before it wakes.
        scheduler = null;
        // StopFcn runs only on the change from running to stopped; repeated calls do nothing more.
        if (timerActive){
            timerActive=false;
            stopFcn.asyncExecute();
            return;
        }
        // always make sure it is falsified
        timerActive=false;
    }

    /**
     * Test to determine if this task is currently complete (Executed reached repeat).
     * @return boolean True if timer is considered as complete and should not execute.
     *  False if the task can continue.
     */
    private boolean isComplete()
    {
        // A repeat of 0 never completes. With repeat 3, the timer is complete once 3 executions
        // have been counted.
        if ( (taskRepeat <= taskExecuted) && (taskRepeat != 0)) {
            return true;
        } else {
            return false;
        }
    }
	
   /**
    * Returns an estimate of the instantaneous timer period. This is defined as the
    * difference between the last two time callbacks were fired.  This is NaN unless
    * at least 2 callbacks have been fired.
    */
    public synchronized double getInstantRate() {
        if( totalMarks < 2 ) return Double.NaN;
        // Seconds between the last two marks: marks at 4000 and 5000 ms give 1.0.
        return ((double)(lastRun - lastRun2)/1000.0);
    }
	
   /**
    * Returns an estimate of the average timer period.  This is defined as the
    * difference between the first and last callback's execution times divided by the
    * number of times the callback was called minus 1.  This is NaN unless
    * 2 callbacks have been fired.
    */
    public synchronized double getAvgRate() {
        if( totalMarks < 2 ) return Double.NaN;
        // Marks at 1000 and 4000 ms with 4 marks in total give 3000 / 3 / 1000 = 1.0 s.
        return ((double)(lastRun - firstRun)/(double)(totalMarks - 1)/1000.0);
    }
	
   /**
    * Mark the time at the current run for the getInstantRate and getAvgRate functions.
    */
    public synchronized void markRunTime()
    {
        long now = System.currentTimeMillis();
        // 0 means no mark yet; resetMarks() restores it.
        if( firstRun==0 ) firstRun=now;
        lastRun2=lastRun;
        lastRun=now;
        totalMarks++;
    }

   /**
    * Reset the markRunTime values.
    */
    public synchronized void resetMarks() {
        firstRun  = 0;
        lastRun   = 0;
        lastRun2  = 0;
        totalMarks = 0;
    }
	
    /**
     * Sleep until the timer expires, then fire off a timer event
     */
    public void run() {
       Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
       long delay;
       // nextRun is reread after each sleep, so an early wakeup or an interruption just sleeps
       // again for the remainder.
       for( delay = nextRun - System.currentTimeMillis();
            delay > 0;
            delay = nextRun - System.currentTimeMillis())  {
          try {
             Thread.sleep(delay);
          } catch (InterruptedException exIgnored) {}
       }
       if (scheduler == Thread.currentThread()) timerEvent();
    }
}
