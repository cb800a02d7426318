/*
 * Maps reservation states to fixed integer codes; getByValue scans every constant in order and
 * returns null when no code matches, for example 7.
 */
package com.pelrovo.tutu.defs;

public enum ReservationStatus {
    NONE(0),
    PAID(1),

    IN(2),

    OUT(3)
    ;

    public final int value;
    ReservationStatus(int val)
    {
        value = val;
    }
    public int getValue()
    {
        return value;
    }

    static public ReservationStatus getByValue(int val)
    {
        for (ReservationStatus v : values()) {
            if (v.value == val)
                return v;
        }

        return null;
    }

}
