/*
 * Enumerates diabetes types, each with a fixed integer code from 0 to 5 that getFirstKey maps back
 * to its constant.
 */
package com.elrora.data;

public enum DiabetesType {
    Type1(0),
    Type2(1),
    GDM(2),
    Prediabetes(3),
    Other(4),
    NoDiabetes(5);

    private int value;

    DiabetesType(int val) {
        value = val;
    }

    public int getValue() {
        return value;
    }

    /**
     * Matches on the stored code, not on ordinal(). For example, 2 gives GDM, while 6 throws with
     * "(6)" in the message.
     */
    public static DiabetesType getFirstKey(int value) throws IllegalArgumentException {

        for (DiabetesType item : DiabetesType.values()) {
            if (value == item.getValue())
                return item;
        }
        throw new IllegalArgumentException("The value argument (" + Integer.toString(value) + ") has no corresponding diabetes type item class key enum.");
    }
}
