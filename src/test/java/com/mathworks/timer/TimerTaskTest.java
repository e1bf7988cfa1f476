/*
 * Drives TimerTask end to end through its bean properties and the host. A static block defines
 * host functions that record each call in calls and given, fail, or block on release. Each test
 * can then start a timer, wait for it with finish() and compare the recorded sequence. set()
 * unwraps the reflection wrapper so refusals surface as TimerTaskException, and drain() relies on
 * the host thread running queued work in order. @BeforeEach empties the records, and tests that
 * loop clear calls themselves between rounds.
 */
package com.mathworks.timer;

import static com.mathworks.jmi.types.MLArrayRef.cell;
import static com.mathworks.jmi.types.MLArrayRef.chars;
import static com.mathworks.jmi.types.MLArrayRef.doubles;
import static com.mathworks.jmi.types.MLArrayRef.handle;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mathworks.jmi.Matlab;
import com.mathworks.jmi.types.MLArrayRef;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The timer jobs, with the stand-in host doing the host's part: properties are set and read by
 * their bean names, callbacks are host arrays, and the callback functions are defined in the host.
 */
class TimerTaskTest {
    /** What the callback functions were called with, in order: name, then the event's Type. */
    static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /** The arguments of each function's last call. */
    static final Map<String, Object[]> given = new ConcurrentHashMap<>();
    /**
     * Read by slow on the host thread and replaced by the test, hence volatile. A count of 0 lets
     * slow return at once.
     */
    static volatile CountDownLatch release = new CountDownLatch(0);

    static {
        for (String name : new String[] {"tick", "started", "stopped", "onError"}) {
            Matlab.define(name, args -> {
                // A char callback reaches its function through eval with no arguments. Only a
                // handle or cell call, which gets obj and the event, adds the event's Type:
                // {'started', 5} records "started StartFcn". given keeps the event at index 1 and
                // extra cell elements from index 2.
                calls.add(name + (args.length > 1 ? " " + field(args[1], "Type") : ""));
                given.put(name, args);
                return null;
            });
        }
        Matlab.define("boom", args -> {
            // A callback that always fails, used for the ErrorFcn path.
            throw new Exception("boom failed");
        });
        Matlab.define("slow", args -> {
            calls.add("slow");
            // Holds the host thread, so later ticks fall due while a TimerFcn is still running,
            // and BusyMode decides what becomes of them.
            release.await();
            return null;
        });
    }

    @BeforeEach
    void clear() {
        calls.clear();
        given.clear();
    }

    /**
     * Scans the descriptors on every call. An unknown name fails the test with that name.
     */
    static PropertyDescriptor descriptor(String name) throws Exception {
        for (PropertyDescriptor p : Introspector.getBeanInfo(TimerTask.class).getPropertyDescriptors()) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        throw new AssertionError("no property " + name);
    }

    static void set(TimerTask task, String name, Object value) throws Throwable {
        try {
            descriptor(name).getWriteMethod().invoke(task, value);
        } catch (InvocationTargetException e) {
            // Rethrows the setter's own exception so that assertThrows can expect
            // TimerTaskException directly.
            throw e.getCause();
        }
    }

    static Object get(TimerTask task, String name) throws Exception {
        return descriptor(name).getReadMethod().invoke(task);
    }

    /** A timer with the given properties, set by name: name1, value1, name2, value2, ... */
    static TimerTask timer(Object... properties) throws Throwable {
        TimerTask task = new TimerTask();
        // Properties are set in the order given. An odd count fails on properties[i + 1] with
        // ArrayIndexOutOfBoundsException, and the first refused value ends the loop with its
        // exception.
        for (int i = 0; i < properties.length; i += 2) {
            set(task, (String) properties[i], properties[i + 1]);
        }
        return task;
    }

    static Object field(Object object, String name) throws Exception {
        Field field = object.getClass().getField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    /**
     * Polls every 5 ms and fails with "timed out" after 5 seconds.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(5);
        }
    }

    /** Waits until the host thread has run all that is queued on it now. */
    static void drain() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // Work queued before this runs first, so when the latch opens the host thread has finished
        // it.
        Matlab.whenMatlabReady(done::countDown);
        done.await();
    }

    /** Waits for a started timer to stop and for its callbacks to have run. */
    static void finish(TimerTask task) throws InterruptedException {
        // drain() covers callback work still queued on the host thread when Running reads 0.
        waitFor(() -> task.isRunning() == 0);
        drain();
    }

    @Test
    void propertiesAreSetAndReadByTheirBeanNames() throws Throwable {
        MLArrayRef data = doubles(1, 2);
        TimerTask task = timer("Name", "t1", "Tag", "tagged", "Period", 0.25, "StartDelay", 1.5,
                "TasksToExecute", 2.7, "BusyMode", 1, "ExecutionMode", 2, "UserData", data);
        assertEquals("t1", get(task, "Name"));
        assertEquals("tagged", get(task, "Tag"));
        assertEquals(0.25, get(task, "Period"));
        assertEquals(1.5, get(task, "StartDelay"));
        // TasksToExecute 2.7 reads back as 2.0, so the fraction is dropped, not rounded. Infinity
        // is accepted below.
        assertEquals(2.0, get(task, "TasksToExecute"));
        assertEquals(1, get(task, "BusyMode"));
        assertEquals(2, get(task, "ExecutionMode"));
        assertEquals(data, get(task, "UserData"));
        assertEquals("timer", get(task, "Type"));
        assertEquals(0, get(task, "Running"));
        set(task, "TasksToExecute", Double.POSITIVE_INFINITY);
        assertEquals(Double.POSITIVE_INFINITY, get(task, "TasksToExecute"));

        assertEquals("Cannot set Period property to be less than 0.001 seconds",
                assertThrows(TimerTaskException.class, () -> set(task, "Period", 0.0005)).getMessage());
        assertEquals("StartDelay cannot be less than zero",
                assertThrows(TimerTaskException.class, () -> set(task, "StartDelay", -1.0)).getMessage());
        // NaN is refused with the same message as a value below one.
        assertEquals("TasksToExecute cannot be less than one",
                assertThrows(TimerTaskException.class, () -> set(task, "TasksToExecute", Double.NaN)).getMessage());
        // Refused values leave the property as it was: Period is still 0.25.
        assertEquals(0.25, get(task, "Period"));
    }

    @Test
    void callbacksAsCharCellAndHandleGetWhatTheConventionGives() throws Throwable {
        TimerTask task = timer("TimerFcn", chars("tick"), "StartFcn", cell(chars("started"), doubles(5)),
                "StopFcn", handle("stopped"));
        // With no ExecutionMode set, a single tick runs between StartFcn and StopFcn.
        task.start();
        finish(task);
        assertEquals(List.of("started StartFcn", "tick", "stopped StopFcn"), calls);
        // tick was eval'd and got no arguments. The cell call got obj, the event and the 5, and
        // the handle call got obj and the event.
        assertEquals(0, given.get("tick").length);
        Object[] started = given.get("started");
        assertEquals(3, started.length);
        assertEquals("5", started[2].toString());
        assertEquals(6, ((double[][]) field(field(started[1], "Data"), "time"))[0].length);
        assertEquals(2, given.get("stopped").length);

        // A double array, or a cell whose first element is not a name, is refused. The refused
        // sets leave TimerFcn as the char array tick.
        assertTrue(assertThrows(TimerTaskException.class, () -> set(task, "TimerFcn", doubles(1)))
                .getMessage().startsWith("TimerFcn callback must be set to a string"));
        assertTrue(assertThrows(TimerTaskException.class, () -> set(task, "StopFcn", cell(doubles(1))))
                .getMessage().startsWith("StopFcn callback must be set to a string"));
        assertEquals("tick", task.getTimerFcn().getData());
    }

    @Test
    void startRunsStartFcnThenTimerFcnTasksToExecuteTimesThenStopFcn() throws Throwable {
        // ExecutionMode 1 is fixedSpacing. There are three ticks, and AveragePeriod is at least
        // the 0.01-second Period.
        TimerTask task = timer("ExecutionMode", 1, "Period", 0.01, "TasksToExecute", 3.0,
                "TimerFcn", chars("tick"), "StartFcn", chars("started"), "StopFcn", chars("stopped"));
        task.start();
        assertEquals(1, get(task, "Running"));
        finish(task);
        assertEquals(List.of("started", "tick", "tick", "tick", "stopped"), calls);
        assertEquals(3.0, get(task, "TasksExecuted"));
        assertTrue((Double) get(task, "AveragePeriod") >= 0.01);
    }

    @Test
    void stopEndsARunningTimerAndRunsStopFcnOnce() throws Throwable {
        TimerTask task = timer("ExecutionMode", 3, "Period", 0.01, "TimerFcn", chars("tick"),
                "StopFcn", chars("stopped"));
        task.start();
        // With no StartFcn, two calls mean two ticks. The second stop must not run StopFcn again.
        waitFor(() -> calls.size() >= 2);
        task.stop();
        task.stop();
        drain();
        int ran = calls.size();
        // Waits to see that no tick arrives after stop, and that stopped stays the last call.
        Thread.sleep(50);
        assertEquals(0, get(task, "Running"));
        assertEquals(ran, calls.size());
        assertEquals("stopped", calls.get(ran - 1));
        assertEquals(1, Collections.frequency(calls, "stopped"));
    }

    @Test
    void aFailingTimerFcnCallsErrorFcnWithItsMessageAndStops() throws Throwable {
        // A Period of 1.0 leaves no time for a second tick before the failure stops the timer.
        TimerTask task = timer("ExecutionMode", 3, "Period", 1.0, "TimerFcn", handle("boom"),
                "ErrorFcn", cell(chars("onError")), "StopFcn", chars("stopped"));
        task.start();
        finish(task);
        // ErrorFcn gets the failure's message and messageID in the event's Data, then StopFcn
        // runs. The failed run still counts in TasksExecuted.
        assertEquals(List.of("onError ErrorFcn", "stopped"), calls);
        Object data = field(given.get("onError")[1], "Data");
        assertEquals("boom failed", field(data, "message"));
        assertEquals("MATLAB:timer:errorcallingtimercb", field(data, "messageID"));
        assertEquals(1.0, get(task, "TasksExecuted"));
    }

    @Test
    void aHostEventOfType1StopsTheRunningTimerAtItsNextTick() throws Throwable {
        TimerTask task = timer("ExecutionMode", 3, "Period", 0.01, "TimerFcn", chars("tick"));
        task.start();
        // An event of type 2 leaves the timer running, as the two further ticks show. Type 1 stops
        // it, and finish() fails with "timed out" if it does not stop within 5 seconds.
        Matlab.sendEvent(2);
        int ticks = calls.size();
        waitFor(() -> calls.size() > ticks + 1);
        assertEquals(1, get(task, "Running"));
        Matlab.sendEvent(1);
        finish(task);
    }

    @Test
    void disposeReleasesTheWindowCallbacksAndUserData() throws Throwable {
        TimerTask task = timer("TimerFcn", chars("tick"), "UserData", doubles(1));
        // After dispose the window is no longer displayable, and the callbacks and UserData read
        // back as null.
        task.dispose();
        assertFalse(task.gui.isDisplayable());
        assertNull(get(task, "TimerFcn"));
        assertNull(get(task, "UserData"));
    }

    @Test
    void singleShotRunsOnceAndTheRepeatingModesRunTasksToExecuteTimes() throws Throwable {
        for (int mode = 0; mode < 4; mode++) {
            calls.clear();
            TimerTask task = timer("ExecutionMode", mode, "Period", 0.01, "TasksToExecute", 3.0,
                    "TimerFcn", chars("tick"));
            task.start();
            finish(task);
            // singleShot, mode 0, ticks once whatever TasksToExecute says. The other three modes
            // tick 3 times.
            int expected = mode == 0 ? 1 : 3;
            assertEquals(Collections.nCopies(expected, "tick"), calls, "mode " + mode);
            assertEquals((double) expected, get(task, "TasksExecuted"), "mode " + mode);
        }
    }

    @Test
    void busyModeDropsQueuesOrFailsAnOverlappingTimerFcn() throws Throwable {
        for (int busyMode = 0; busyMode < 3; busyMode++) {
            calls.clear();
            // Each round needs a fresh latch because it releases its own. slow then holds the host
            // thread for the 100 ms sleep, during which some ten 0.01-second ticks fall due.
            release = new CountDownLatch(1);
            TimerTask task = timer("BusyMode", busyMode, "ExecutionMode", 3, "Period", 0.01,
                    "TasksToExecute", 3.0, "TimerFcn", chars("slow"), "ErrorFcn", handle("onError"));
            task.start();
            Thread.sleep(100);
            double executed = (Double) get(task, "TasksExecuted");
            release.countDown();
            finish(task);
            // BusyMode 0 drops ticks that fall while the host is busy, so only 1 run counts at the
            // pause and the timer goes on until three have run. Mode 1 queues them, counting all 3
            // already. Mode 2 reports the overlap to ErrorFcn and the timer stops after the first
            // slow call.
            switch (busyMode) {
                case 0:
                    assertEquals(1.0, executed);
                    assertEquals(Collections.nCopies(3, "slow"), calls);
                    break;
                case 1:
                    assertEquals(3.0, executed);
                    assertEquals(Collections.nCopies(3, "slow"), calls);
                    break;
                default:
                    assertEquals(List.of("slow", "onError ErrorFcn"), calls);
                    assertEquals("MATLAB:timer:timerfcnoverlap", field(field(given.get("onError")[1], "Data"), "messageID"));
            }
        }
    }

    @Test
    void settingsThatShapeTheScheduleAreRefusedWhileRunning() throws Throwable {
        TimerTask task = timer("ExecutionMode", 3, "Period", 0.01, "TimerFcn", chars("tick"));
        // Stopped in finally so that a failed assertion does not leave the timer ticking into
        // later tests.
        task.start();
        try {
            for (String name : new String[] {"BusyMode", "ExecutionMode"}) {
                assertEquals(name + " cannot be set while timer is running",
                        assertThrows(TimerTaskException.class, () -> set(task, name, 1)).getMessage());
            }
            for (String name : new String[] {"Period", "StartDelay"}) {
                assertEquals(name + " cannot be set while timer is running",
                        assertThrows(TimerTaskException.class, () -> set(task, name, 2.0)).getMessage());
            }
            // The window's route to Period is refused too, and the values read back unchanged.
            assertThrows(TimerTaskException.class, () -> task.setRateFromGui(2.0));
            assertEquals(3, get(task, "ExecutionMode"));
            assertEquals(0.01, get(task, "Period"));
        } finally {
            task.stop();
        }
    }

    @Test
    void startIsRefusedWithoutTimerFcnOrWhenRunning() throws Throwable {
        // An empty char TimerFcn counts as none, and the refused start runs no StartFcn.
        TimerTask task = timer("TimerFcn", chars(""), "StartFcn", chars("started"));
        assertEquals("Cannot start timer without specifying a TimerFcn callback",
                assertThrows(TimerTaskException.class, task::start).getMessage());
        set(task, "TimerFcn", chars("tick"));
        set(task, "ExecutionMode", 3);
        set(task, "Period", 0.01);
        task.start();
        // A second start while running is refused without running StartFcn again, so started
        // appears only once.
        assertEquals("Cannot start timer because it is already running",
                assertThrows(TimerTaskException.class, task::start).getMessage());
        task.stop();
        drain();
        assertEquals(1, Collections.frequency(calls, "started"));
    }
}
