/*
 * Two medicine classes, each with an integer code that getFirstKey maps back to its constant.
 */
package com.elrora.data;

public enum MedicineItemClasses {
    Normal(0),
    Insulin(1);

    private int value;

    MedicineItemClasses(int value) {
        this.value = value;
    }

    /**
     * Scans the constants by code, not by ordinal. For example, 1 gives Insulin, and any code
     * other than 0 or 1 throws IllegalArgumentException.
     */
    public static MedicineItemClasses getFirstKey(int value) {
        for (MedicineItemClasses itemClass : MedicineItemClasses.values()) {
            if (value == itemClass.getValue())
                return itemClass;
        }
        throw new IllegalArgumentException("The value argument has no corresponding medicine item class key enum.");
    }

    public int getValue() {
        return value;
    }

}
