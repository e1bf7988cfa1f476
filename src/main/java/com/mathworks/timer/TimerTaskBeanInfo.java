/*
 * Describes TimerTask to JavaBeans introspection under MATLAB-style property names.
 * getBeanDescriptor supplies the display name, description and an attribute.
 * getPropertyDescriptors builds one descriptor per property through three private helpers: plain
 * getter/setter pairs, enum-valued pairs edited with EnumEditor, and callbacks edited with
 * CallbackEditor. Every descriptor gets a "BeanUtils.SortKey" attribute equal to its property
 * name. If any descriptor cannot be built, the error is printed and the SimpleBeanInfo default is
 * returned instead.
 */
package com.mathworks.timer;

import com.mathworks.beans.EnumPair;
import com.mathworks.beans.editors.EnumEditor;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.io.Serializable;

public class TimerTaskBeanInfo extends SimpleBeanInfo implements Serializable {
	
	/**
	 * These names are the public property names. For callback properties they also decide which
	 * TimerTask accessors are found.
	 */
	public static final String PROP_AVERAGERATE="AveragePeriod";
	public static final String PROP_OVERRATEACTION="BusyMode";
	public static final String PROP_COMPLETEFCN="StopFcn";
	public static final String PROP_ERRORFCN="ErrorFcn";
	public static final String PROP_TIMERMODE="ExecutionMode";
	public static final String PROP_INSTANTRATE="InstantPeriod";
	public static final String PROP_NAME="Name";
	public static final String PROP_RATE="Period";
	public static final String PROP_RUNNING="Running";
	public static final String PROP_STARTDELAY="StartDelay";
	public static final String PROP_STARTFCN="StartFcn";
	public static final String PROP_TAG="Tag";
	public static final String PROP_TASKEXECUTED="TasksExecuted";
	public static final String PROP_TASKREPEAT="TasksToExecute";
	public static final String PROP_TIMERFCN="TimerFcn";
	public static final String PROP_TYPE="Type";
	public static final String PROP_USERDATA="UserData";

    /**
     * Used as the bean's display name.
     */
    private static String timerName = "Timer_Object";

	// Enumerated properties
	public static final EnumPair[] modePairs = { new EnumPair("singleShot",TimerClock.MODE_SINGLESHOT), new EnumPair("fixedSpacing",TimerClock.MODE_FIXEDSPACING), new EnumPair("fixedDelay",TimerClock.MODE_FIXEDDELAY), new EnumPair("fixedRate",TimerClock.MODE_FIXEDRATE)};
	/**
	 * The tags map to TimerClock constants, which getOverrateAction and setOverrateAction pass
	 * through as ints.
	 */
	public static final EnumPair[] overratePairs = { new EnumPair("drop",TimerClock.OVERRATE_DROP), new EnumPair("queue",TimerClock.OVERRATE_QUEUE), new EnumPair("error",TimerClock.OVERRATE_ERROR)};

	/**
	 * Pairs 0 and 1 with off and on, matching the ints returned by TimerTask.isRunning.
	 */
	public static final EnumPair[] boolPairs = { new EnumPair("off",new Integer(0)), new EnumPair("on",new Integer(1))};

	public BeanDescriptor getBeanDescriptor() {
            BeanDescriptor result = new BeanDescriptor(TimerTask.class);
            result.setDisplayName(timerName);
		    result.setValue("lightweight",new Boolean(true));
			result.setShortDescription("MATLAB Timer Object.");
			result.setName("MLTIMER");
			
			return result;
	}
		
	/**
	 * Passing null as the setter makes a property read-only. That applies here to AveragePeriod,
	 * InstantPeriod, Running, TasksExecuted and Type.
	 */
	public PropertyDescriptor[] getPropertyDescriptors() {
			try {
				PropertyDescriptor[] result = new PropertyDescriptor[] {
					property(PROP_AVERAGERATE,"getAverageRate",null),
					property(PROP_OVERRATEACTION,overratePairs,"getOverrateAction","setOverrateAction"),
					property(PROP_COMPLETEFCN,CallbackEditor.class),
					property(PROP_ERRORFCN,CallbackEditor.class),
					property(PROP_TIMERMODE,modePairs,"getMode","setMode"),
					property(PROP_INSTANTRATE,"getInstantRate",null),
					property(PROP_NAME,"getName","setName"),
					property(PROP_RATE,"getRate","setRate"),
					property(PROP_RUNNING, boolPairs,"isRunning", null),
					property(PROP_STARTDELAY,"getStartDelay","setStartDelay"),
					property(PROP_STARTFCN,CallbackEditor.class),
					property(PROP_TAG, "getTag", "setTag"),
					property(PROP_TASKEXECUTED,"getTasksExecuted",null),
					property(PROP_TASKREPEAT,"getTaskRepeat","setTaskRepeat"),
					property(PROP_TIMERFCN,CallbackEditor.class),
					property(PROP_TYPE,"getType", null),
                    property(PROP_USERDATA,"getUserData","setUserData"),
				};
				return result;

			} catch(IntrospectionException e) {
				// The exception is raised when a named accessor is missing from TimerTask, for
				// example after a method rename.
				System.out.println("Oh no - Introspection Error!\n" + e.getMessage() + "\n");
			}  
			// SimpleBeanInfo returns null here, so introspection falls back to reflecting on
			// TimerTask's own methods.
			return super.getPropertyDescriptors();
	}
	public Image getIcon(int type) {
		return null;
	}

	
	private static PropertyDescriptor property(String name, EnumPair[] tags, String getter, String setter) throws IntrospectionException {
		PropertyDescriptor result;

        // The named methods are looked up on TimerTask and must exist, or IntrospectionException
        // is thrown.
        result=new PropertyDescriptor(name,TimerTask.class,getter,setter);
		result.setPropertyEditorClass(EnumEditor.class);
		// The tag table is attached as a named attribute, next to the EnumEditor class, on the
		// same descriptor.
		result.setValue("EnumTags",tags);
		result.setValue("AbortSetKey",new Boolean(false));
        result.setValue("BeanUtils.SortKey",name);

		return result;
	}
	private static PropertyDescriptor property(String name, String getter, String setter) throws IntrospectionException {
		PropertyDescriptor result;
        result=new PropertyDescriptor(name,TimerTask.class,getter,setter);
        result.setValue("BeanUtils.SortKey",name);
		return result;
	}

	private static PropertyDescriptor property(String name, Class editorClass) throws IntrospectionException {
		PropertyDescriptor result;
        // With no method names given, the accessors are derived from the property name: "StopFcn"
        // resolves to getStopFcn and setStopFcn. The constants must therefore match TimerTask's
        // method names exactly.
        result=new PropertyDescriptor(name,TimerTask.class);
        result.setValue("BeanUtils.SortKey",name);
		result.setPropertyEditorClass(editorClass);
		result.setHidden(false);
		result.setValue("AbortSetKey",new Boolean(false));
		return result;
	}	
			
}
