/*
 * Stand-in for the host maker's bean class, written for this project: it can't be had.
 */
package com.mathworks.beans;

/** A named value of an enumerated property. */
public class EnumPair {
    private final String name;
    private final Object value;

    public EnumPair(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
