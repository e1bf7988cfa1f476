package com.mathworks.timer;

import com.mathworks.jmi.AutoConvertStringToMatlabChar;
import com.mathworks.jmi.Matlab;
import com.mathworks.jmi.MatlabEvent;
import com.mathworks.jmi.MatlabListener;
import com.mathworks.jmi.types.MLArrayRef;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Vector;

/**
 * A class that encapsulates a single callback.  This class supports callbacks
 * specified as Matlab strings, cell arrays and function handles.
 */
public class MWCallback implements Serializable, MatlabListener
{
    //  State  ///////////////////////////////////////////////////////////////
    private boolean taskEnabled = false;
    private int timesServiced;

    // Callback type
    private static final int TYPE_UNDEF = 0;                    // Callback MUST be specified
    private static final int TYPE_EVAL  = 1;                    // String callback
    private static final int TYPE_FEVAL = 2;                    // Cell or function handle callback
    private int callbackType = TYPE_UNDEF;

    // Members //////////////////////////////////////////////////////////////
    private Object[] callbackArgs;

    private String   callbackDescription = "Callback";	        // Callback name
    private MLArrayRef callbackFcn = null;                      // Callback function
    private Matlab matlab;                                      // Matlab object
    private Vector listeners = new Vector();
    private MLArrayRef MATLABObject;                            // The MATLAB timer object

    protected ActionListener actionListener;

    // mwcallback action events
    public static final int postfixEvent = 1001;
    /**
     * prefixEvent is sent before timercb, errorEvent if it throws, and postfixEvent last in both
     * cases.
     */
    public static final int prefixEvent = 1002;
    public static final int errorEvent  = 1003;

    /**
     * Base constructor
     */
    public MWCallback()
    {
        matlab = new Matlab();
        // Registers for MATLAB events so matlabEvent() can disable this callback.
        Matlab.addListener(this);
    }


    /**
     * Base constructor
     */
    public MWCallback(String callbackName)
    {
        this();
        this.callbackDescription = callbackName;
    }

    /**
     * Constructor with callbackName and an ActionListener
     */
    public MWCallback(String callbackName, ActionListener actionListener){
        this(callbackName);
        addActionListener(actionListener);
    }

    /**
     * Dispose the MLArrayRef of the callback
     */
    public void dispose(){
        if (callbackFcn != null) {
            callbackFcn.dispose();
        }
        // Set to null so a second dispose() does nothing.
        callbackFcn = null;
        Matlab.removeListener(this);
    }

    /**
     * returns the MATLAB object this callbacks belongs to
     * @return MLArrayRef
     */
    public MLArrayRef getMATLABObject(){
        return MATLABObject;
    }

    /**
     * sets the MATLAB object for this callback
     * @param ref MATLABObject
     */
    public void setMATLABObject(MLArrayRef ref){
        this.MATLABObject = ref;
    }

    /**
     * get the number of times serviced
     * @return int
     */
    public int getTimes(){
        return timesServiced;
    }

    /**
     * sets the number of times serviced
     * @param times
     */
    public void setTimes(int times){
        timesServiced = times;
    }

    /**
     * Get the taskEnabled variable value
     * @return boolean taskEnabled
     */
    public boolean getEnabled(){
        return taskEnabled;
    }

    /**
     * Set the taskEnabled variable value
     * @param enabled
     */
    public void setEnabled(boolean enabled){
        taskEnabled = enabled;
    }

    /**
     * Return the callback function
     * @return MLArrayRef callbackFcn - The callback function
     */
    public MLArrayRef getCallbackFcn()
    {
        return callbackFcn;
    }

    /**
     * Test if the current callback has been defined
     * @return boolean True if the current callback is empty (undefined); false
     * if the callback is properly specified.
     */
    public boolean isEmpty()
    {
        // Depends only on the type, so an empty value stored by setCallbackFcn() still counts as
        // empty.
        if (callbackType == TYPE_UNDEF) {
            return true;
        }
        return false;
    }

    /**
     * Validate the user specified callback and store it.
     * This method supports strings, cell arrays and function handles.
     * @param callbackFcn
     */
    public void setCallbackFcn(MLArrayRef callbackFcn) throws TimerTaskException {

        // If the callback is set to empty, set the locals to appropriate values.
        if (callbackFcn == null) {
            if (this.callbackFcn != null) {
                this.callbackFcn.dispose();
            }
            this.callbackFcn = callbackFcn;
            this.callbackType = TYPE_UNDEF;
            this.taskEnabled = false;
            return;
        }

        // Examine the callback in detail.
        int type = callbackFcn.getType();
        int m = (int) callbackFcn.getM();
        int n = (int) callbackFcn.getN();

        // User specified an empty callback, set the locals OK
        if ((m==0) || (n==0)) {
            if (this.callbackFcn != null) {
                this.callbackFcn.dispose();
            }
            // An empty value is kept so getCallbackFcn() can return it, but the callback stays
            // undefined and disabled, so isEmpty() is true.
            this.callbackFcn = callbackFcn;
            this.callbackType = TYPE_UNDEF;
            this.taskEnabled = false;
            return ;
        }

        // User specified an array, this is not allowed.  The
        // callback must be a single row.
        if (m!=1) {
            // This method takes ownership of the reference it is given. An accepted one is stored
            // and the previous one disposed; a rejected one is disposed before the exception, so
            // callers must not use it afterwards.
            callbackFcn.dispose();
            throw new TimerTaskException(callbackDescription +
                TimerTaskException.ERROR_CALLBACK_BADDEF);
        }

        switch(type) {
            // String callback, set the command to the given string
            case 4 : {
                if (this.callbackFcn != null) {
                    this.callbackFcn.dispose();
                }
                this.callbackFcn = callbackFcn;
                this.callbackType = TYPE_EVAL;
                break;
            }
            // Cell callback, examine the first argument (the callback).
            case 1 : {
                // Verify the type of the function name is correct. It can
                // be either a char array or a function handle.
                MLArrayRef cellContent = callbackFcn.cellInfoAt(0);
                int cellContentType = cellContent.getType();

                if ((cellContentType != 4) &&
                    (cellContentType != 16)) {
                        callbackFcn.dispose();
                        throw new TimerTaskException(callbackDescription +
                            TimerTaskException.ERROR_CALLBACK_BADDEF);
                }
            }
            // Cells fall through to the function handle case
            case 16 : {
                if (this.callbackFcn != null) {
                    this.callbackFcn.dispose();
                }
                // Set the command to the given expression
                this.callbackFcn = callbackFcn;
                this.callbackType = TYPE_FEVAL;
                break;
            }
            // Not a string, cell array or function handle, bail out.
            default: {
                callbackFcn.dispose();
                throw new TimerTaskException(callbackDescription +
                    TimerTaskException.ERROR_CALLBACK_BADDEF);
            }
        }
        // Reached only for accepted non-empty callbacks; null and empty values return early with
        // the callback disabled.
        this.taskEnabled = true;
    }

    /**
     * Interrupt / stop the current callback
     */
    public void sendInterrupt(){
        matlab.interrupt();
    }
	
    /**
     * Asynchronously start execution
     */
    public void asyncExecute(){

        if (callbackFcn==null || callbackType==TYPE_UNDEF) {
            return;
        }
        // Execute an eval callback
        if (callbackType == TYPE_EVAL) {
            // String callbacks get three arguments; cell and function handle callbacks also get
            // the event structure.
            callbackEvent cb = new callbackEvent(this, callbackFcn);
            Matlab.whenMatlabReady(cb);
        }
        else { // Execute a feval callback
            callbackEvent cb = new callbackEvent(this, callbackFcn, new EventStruct(callbackDescription, clockVector()));
            Matlab.whenMatlabReady(cb);
        }
    }

    /**
     * Asynchronously start execution
     * @param errorstr String Error message from error event
     * @param msgid String Message identifier
     */
    public void asyncExecute(String errorstr, String msgid ){
        if (callbackFcn==null || callbackType==TYPE_UNDEF) {
            return;
        }
        // Execute an eval callback
        if (callbackType == TYPE_EVAL) {
            callbackEvent cb = new callbackEvent(this, callbackFcn);
            Matlab.whenMatlabReady(cb);
        }
        else { // feval callback
            // The error variant adds the message and identifier to the event data.
            callbackEvent cb = new callbackEvent(this, callbackFcn, new EventStruct(callbackDescription, clockVector(), errorstr, msgid));
            Matlab.whenMatlabReady(cb);
        }
    }

    // Disables the callback on a MATLAB event of type 1
    public void matlabEvent(MatlabEvent event)
    {
        // Only event type 1 has an effect; other events are ignored.
        if (event.getEventType()==1) this.setEnabled(false);
    }

    // action listeners
    public void addActionListener(ActionListener l){
        listeners.addElement(l);
    }

    public void removeActionListener(ActionListener l){
        listeners.removeElement(l);
    }

    public void notifyActionListeners(ActionEvent e){
        int size = listeners.size();
        // Listeners are called synchronously on the calling thread, in the order they were added.
        for (int i=0; i<size; i++){
            ActionListener l = (ActionListener) listeners.elementAt(i);
            l.actionPerformed(e);
        }
    }
    
    // callbackEvent - Asynchronously executes the callback through timercb
    protected class callbackEvent implements Runnable
    {
       MWCallback parent;
       Object[] args;

       public callbackEvent(MWCallback parent, MLArrayRef fcn){
           this.parent = parent;
           this.args =  new Object[3];
           args[0] = this.parent.MATLABObject;
           args[1] = this.parent.callbackDescription;
           args[2] = fcn;
       }

       public callbackEvent(MWCallback parent, MLArrayRef fcn, EventStruct eventStruct){
           this.parent = parent;
           this.args =  new Object[4];
           args[0] = this.parent.MATLABObject;
           args[1] = this.parent.callbackDescription;
           args[2] = fcn;
           args[3] = eventStruct;
       }

       public void run()
       {
           // The enabled flag is read when the queued event runs, not when it was queued. A
           // callback disabled in between runs nothing and sends no events.
           if(!parent.taskEnabled) return;
           ActionEvent e = new ActionEvent(parent, prefixEvent, "prefix");
           parent.notifyActionListeners(e);
           try {
                Matlab.mtFevalConsoleOutput("timercb", args, 0);
                // Counted only when timercb returns without throwing.
                parent.timesServiced++;
             }
            catch (Exception err){
               // Disable the callback and report the error to the listeners.
               taskEnabled = false;
               e = new ActionEvent(parent, errorEvent, err.getMessage());
               parent.notifyActionListeners(e);
          }
          // The postfix event is sent after a failed timercb as well as after a successful one.
          e = new ActionEvent(parent, postfixEvent, "postfix");
          parent.notifyActionListeners(e);
       }
    }

    // Structure helper class
    protected class EventStruct implements AutoConvertStringToMatlabChar
    {
        public String Type;
        public Object Data;

        private class dataStruct{
          public double[][] time;
        }

        private class errorDataStruct extends dataStruct implements AutoConvertStringToMatlabChar {
          public String message;
          public String messageID;

        }
        public EventStruct(String type, double[][] time){
          dataStruct data = new dataStruct();
          data.time = time;
          this.Type = type;
          this.Data = data;
        }
        public EventStruct(String type, double[][] time, String message, String msgId){
          errorDataStruct data = new errorDataStruct();
          data.time = time;
          data.message = message;
          data.messageID = msgId;
          this.Type = type;
          this.Data = data;
        }
    }

    // Return a time vector
    private final static double[][] clockVector()
    {
        // One row of six values: year, month, day, hour, minute, and seconds with fraction.
        double[][] d = new double[1][6];

        // Create a Calendar object representing now
        Calendar now = Calendar.getInstance();

        d[0][0] = now.get(Calendar.YEAR);           // Year
        // Calendar.MONTH counts from 0, so January becomes 1.
        d[0][1] = now.get(Calendar.MONTH) + 1;      // Month
        d[0][2] = now.get(Calendar.DAY_OF_MONTH);   // Day
        d[0][3] = now.get(Calendar.HOUR_OF_DAY);    // Hour
        d[0][4] = now.get(Calendar.MINUTE);			// Minute
        // Milliseconds become the fraction: second 7 with millisecond 250 gives 7.25.
        d[0][5] = (now.get(Calendar.SECOND) +
                   now.get(Calendar.MILLISECOND) / 1000.0);  // Second
        return d;
    }
}
