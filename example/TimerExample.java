/*
 * Does the host's part for one timer, as the host does when it loads this library: it defines
 * the callback functions in the stand-in host, sets the timer's properties by their bean names,
 * runs it and prints what each callback is given. Run it after the build:
 *     xvfb-run -a java -cp target/classes example/TimerExample.java
 */
import com.mathworks.jmi.Matlab;
import com.mathworks.jmi.types.MLArrayRef;
import com.mathworks.timer.TimerTask;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class TimerExample {
    /**
     * Filled once at the start of main and keyed by bean name. set and get look names up here, so
     * a name no descriptor carries gives null and then a NullPointerException.
     */
    static final Map<String, PropertyDescriptor> properties = new HashMap<>();

    public static void main(String[] args) throws Throwable {
        // Callbacks look these functions up by name only when they fire, so each must be defined
        // before start. A char callback such as 'tick' is eval'd as a bare call, so its function
        // gets no arguments.
        Matlab.define("tick", a -> print("TimerFcn 'tick' runs tick()"));
        // A cell callback calls its function with obj, the event, then the cell's other elements,
        // so a[2] is the 42. A handle gets only obj and the event.
        Matlab.define("started", a -> print("StartFcn {'started', 42} runs started(obj, " + event(a[1]) + ", " + a[2] + ")"));
        Matlab.define("stopped", a -> print("StopFcn @stopped runs stopped(obj, " + event(a[1]) + ")"));
        Matlab.define("failed", a -> print("ErrorFcn @failed runs failed(obj, " + event(a[1]) + ")"));

        // The names are the descriptors' own, not the Java method names: the tests show
        // ExecutionMode setting what getMode returns.
        for (PropertyDescriptor p : Introspector.getBeanInfo(TimerTask.class).getPropertyDescriptors()) {
            properties.put(p.getName(), p);
        }
        // By the tags the property sheet shows for ExecutionMode, the 3 set below is fixedRate.
        // The timer makes three ticks a quarter second apart, between StartFcn and StopFcn.
        TimerTask task = new TimerTask();
        set(task, "Name", "example");
        set(task, "Period", 0.25);
        set(task, "TasksToExecute", 3.0);
        set(task, "ExecutionMode", 3);
        set(task, "TimerFcn", MLArrayRef.chars("tick"));
        set(task, "StartFcn", MLArrayRef.cell(MLArrayRef.chars("started"), MLArrayRef.doubles(42)));
        set(task, "StopFcn", MLArrayRef.handle("stopped"));
        set(task, "ErrorFcn", MLArrayRef.handle("failed"));
        task.gui.setVisible(true);

        task.start();
        // Running reads back as an Integer: 1 while the timer runs and 0 once it has stopped.
        while (get(task, "Running").equals(1)) {
            Thread.sleep(20);
        }
        // The host thread runs queued work in order. When this countdown runs, callback work
        // queued before it has finished, and its lines are printed.
        CountDownLatch done = new CountDownLatch(1);
        Matlab.whenMatlabReady(done::countDown);
        done.await();
        System.out.println("TasksExecuted = " + get(task, "TasksExecuted") + ", AveragePeriod = " + get(task, "AveragePeriod"));
        // A setter called through invoke has its refusal wrapped in InvocationTargetException, and
        // the cause holds the message. The tests show 0.001 seconds as the least Period accepted.
        try {
            set(task, "Period", 0.0);
        } catch (InvocationTargetException refused) {
            System.out.println("Period = 0 refused: " + refused.getCause().getMessage());
        }
        // Disposing releases the window. While the window stays displayable, the AWT event thread
        // keeps the program from exiting.
        task.dispose();
    }

    static Object print(String line) {
        System.out.println(line);
        return null;
    }

    static void set(TimerTask task, String name, Object value) throws Exception {
        properties.get(name).getWriteMethod().invoke(task, value);
    }

    static Object get(TimerTask task, String name) throws Exception {
        return properties.get(name).getReadMethod().invoke(task);
    }

    /** The event structure's Type and time, read from its public fields. */
    static String event(Object event) throws Exception {
        // Data is a structure of its own. Its time field is a double[][], and the first row is
        // printed, six numbers in the tests.
        Object data = field(event, "Data");
        double[][] time = (double[][]) field(data, "time");
        return "event " + field(event, "Type") + " at " + Arrays.toString(time[0]);
    }

    /**
     * getField finds only public fields, inherited ones included, and throws NoSuchFieldException
     * for any other name.
     */
    static Object field(Object object, String name) throws Exception {
        java.lang.reflect.Field field = object.getClass().getField(name);
        field.setAccessible(true);
        return field.get(object);
    }
}
