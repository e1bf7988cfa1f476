/*
 * Stand-in for the host's engine class, written for this project: the host itself can't be had.
 * It runs queued work in order on one host thread and calls host functions by name: the built-in
 * ones that the project calls (timercb, eval, system_dependent, func2str) and the functions that
 * the host's part defines in Java with define().
 */
package com.mathworks.jmi;

import com.mathworks.jmi.types.MLArrayRef;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Matlab {
    /** A host function: it takes the call's arguments and returns its result, or null. */
    public interface Function {
        Object call(Object[] args) throws Exception;
    }

    private static final Map<String, Function> functions = new ConcurrentHashMap<>();
    private static final List<MatlabListener> listeners = new CopyOnWriteArrayList<>();
    private static final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private static final Thread thread = new Thread(Matlab::loop, "host");

    static {
        functions.put("timercb", Matlab::timercb);
        // eval here reads only literals and a call with literal arguments, unlike the host's own
        // eval, which runs any statement. Text such as plot(1:10) fails here with Invalid
        // expression.
        functions.put("eval", args -> new Reader((String) args[0]).statement());
        functions.put("system_dependent", Matlab::systemDependent);
        functions.put("func2str", args -> ((MLArrayRef) args[0]).getData());
        thread.setDaemon(true);
        thread.start();
    }

    /** Defines the host function name; timercb and eval reach it by that name. */
    public static void define(String name, Function function) {
        functions.put(name, function);
    }

    /** Queues work on the host thread, which runs it after the work queued before. */
    public static void whenMatlabReady(Runnable work) {
        queue.add(work);
    }

    public static void addListener(MatlabListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(MatlabListener listener) {
        listeners.remove(listener);
    }

    /** Sends an event of the given type to every listener added. */
    public static void sendEvent(int type) {
        MatlabEvent event = new MatlabEvent(type);
        for (MatlabListener listener : listeners) {
            listener.matlabEvent(event);
        }
    }

    /** Breaks into the host function running on the host thread now, as the break key does. */
    public void interrupt() {
        thread.interrupt();
    }

    /** Calls the host function name on this thread and returns its result. */
    public static Object mtFeval(String name, Object[] args, int nargout) throws Exception {
        Function function = functions.get(name);
        if (function == null) {
            throw new Exception("Undefined function '" + name + "'.");
        }
        Object result = function.call(args);
        if (Thread.currentThread() == thread && Thread.interrupted()) {
            throw new Exception("Interrupted by the user.");
        }
        return result;
    }

    public static Object mtFevalConsoleOutput(String name, Object[] args, int nargout) throws Exception {
        return mtFeval(name, args, nargout);
    }

    private static void loop() {
        while (true) {
            try {
                Runnable work = queue.take();
                Thread.interrupted();
                work.run();
            } catch (InterruptedException idle) {
                // a break with nothing running
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * timercb(obj, type, fcn[, event]) runs one callback: a char fcn is eval'd, a handle @f calls
     * f(obj, event) and a cell {f, a1, ...} calls f(obj, event, a1, ...).
     */
    private static Object timercb(Object[] args) throws Exception {
        MLArrayRef fcn = (MLArrayRef) args[2];
        Object event = args.length > 3 ? args[3] : null;
        switch (fcn.getType()) {
            case 4:
                return new Reader((String) fcn.getData()).statement();
            case 16:
                return mtFeval((String) fcn.getData(), new Object[] {args[0], event}, 0);
            default: {
                MLArrayRef[] cell = (MLArrayRef[]) fcn.getData();
                Object[] callArgs = new Object[cell.length + 1];
                callArgs[0] = args[0];
                callArgs[1] = event;
                System.arraycopy(cell, 1, callArgs, 2, cell.length - 1);
                // a char and a handle both hold the function's name
                return mtFeval((String) cell[0].getData(), callArgs, 0);
            }
        }
    }

    /** system_dependent(45, v) gives v as a host array: a String becomes a char array. */
    private static Object systemDependent(Object[] args) throws Exception {
        if (((Number) args[0]).intValue() != 45) {
            throw new Exception("system_dependent option " + args[0] + " is not supported.");
        }
        return args[1] instanceof String ? MLArrayRef.chars((String) args[1]) : (MLArrayRef) args[1];
    }

    /**
     * Reads the text that eval is given: a literal ('chars', a number, @name or a cell {v1, v2} of
     * those), or a call name or name(v1, ...) with literal arguments, which it makes.
     */
    private static final class Reader {
        private static final Pattern NAME = Pattern.compile("[A-Za-z]\\w*");
        private static final Pattern NUMBER = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");
        private final String text;
        private int at;

        Reader(String text) {
            this.text = text;
        }

        Object statement() throws Exception {
            Object result;
            if (Character.isLetter(peek())) {
                String name = match(NAME);
                List<Object> args = new ArrayList<>();
                if (skip('(')) {
                    while (!skip(')')) {
                        args.add(value());
                        skip(',');
                    }
                }
                result = mtFeval(name, args.toArray(), 1);
            } else {
                result = value();
            }
            if (peek() != 0) {
                throw invalid();
            }
            return result;
        }

        private MLArrayRef value() throws Exception {
            if (skip('\'')) {
                int end = text.indexOf('\'', at);
                if (end < 0) {
                    throw invalid();
                }
                String chars = text.substring(at, end);
                at = end + 1;
                return MLArrayRef.chars(chars);
            }
            if (skip('@')) {
                return MLArrayRef.handle(match(NAME));
            }
            if (skip('{')) {
                List<MLArrayRef> elements = new ArrayList<>();
                while (!skip('}')) {
                    elements.add(value());
                    skip(',');
                }
                return MLArrayRef.cell(elements.toArray(new MLArrayRef[0]));
            }
            return MLArrayRef.doubles(Double.parseDouble(match(NUMBER)));
        }

        private String match(Pattern pattern) throws Exception {
            peek();
            Matcher matcher = pattern.matcher(text).region(at, text.length());
            if (!matcher.lookingAt()) {
                throw invalid();
            }
            at = matcher.end();
            return matcher.group();
        }

        private boolean skip(char c) {
            if (peek() != c) {
                return false;
            }
            at++;
            return true;
        }

        /** The next character after white space, or 0 at the end. */
        private char peek() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
                at++;
            }
            return at < text.length() ? text.charAt(at) : 0;
        }

        private Exception invalid() {
            return new Exception("Invalid expression: " + text);
        }
    }
}
