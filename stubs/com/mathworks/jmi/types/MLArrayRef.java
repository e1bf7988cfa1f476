/*
 * Stand-in for the host's array reference, written for this project: the host and its classes
 * can't be had. It holds the array types the project uses.
 */
package com.mathworks.jmi.types;

import java.util.ArrayList;
import java.util.List;

/**
 * A host array: a type code (1 cell, 4 char, 6 double, 16 function_handle), its size m-by-n and
 * its data. char holds a String, double a double[], function_handle its function's name and cell
 * its elements. Empty char and double arrays are 0-by-0.
 */
public class MLArrayRef {
    private final int type;
    private final int m;
    private final int n;
    private final Object data;

    private MLArrayRef(int type, int m, int n, Object data) {
        this.type = type;
        this.m = m;
        this.n = n;
        this.data = data;
    }

    public static MLArrayRef chars(String text) {
        return text.isEmpty() ? new MLArrayRef(4, 0, 0, text) : new MLArrayRef(4, 1, text.length(), text);
    }

    public static MLArrayRef doubles(double... values) {
        return values.length == 0 ? new MLArrayRef(6, 0, 0, values) : new MLArrayRef(6, 1, values.length, values);
    }

    public static MLArrayRef handle(String function) {
        return new MLArrayRef(16, 1, 1, function);
    }

    public static MLArrayRef cell(MLArrayRef... elements) {
        return new MLArrayRef(1, 1, elements.length, elements);
    }

    public int getType() {
        return type;
    }

    public int getM() {
        return m;
    }

    public int getN() {
        return n;
    }

    public Object getData() {
        return data;
    }

    public MLArrayRef cellAt(int index) {
        return ((MLArrayRef[]) data)[index];
    }

    public MLArrayRef cellInfoAt(int index) {
        return cellAt(index);
    }

    /** The stand-in holds no host memory, so there is nothing to free. */
    public void dispose() {
    }

    public String toString() {
        switch (type) {
            case 4:
                return "'" + data + "'";
            case 16:
                return "@" + data;
            case 6: {
                List<String> parts = new ArrayList<>();
                for (double d : (double[]) data) {
                    parts.add(d == (long) d ? Long.toString((long) d) : Double.toString(d));
                }
                return parts.size() == 1 ? parts.get(0) : "[" + String.join(" ", parts) + "]";
            }
            default: {
                List<String> parts = new ArrayList<>();
                for (MLArrayRef element : (MLArrayRef[]) data) {
                    parts.add(element.toString());
                }
                return "{" + String.join(",", parts) + "}";
            }
        }
    }
}
