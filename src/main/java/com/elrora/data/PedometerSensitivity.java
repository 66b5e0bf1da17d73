/*
 * Five pedometer sensitivity levels, each with a tag, a numeric value and a display string id.
 * Lookups work two ways: by tag, which throws when nothing matches, and by exact numeric value,
 * which returns null when nothing matches.
 */
package com.elrora.data;

import android.content.res.Resources;

import java.util.HashMap;

public enum PedometerSensitivity {
    VeryLow("VERYLOW", 25.0, R.string.ps_very_low),
    Low("LOW", 20.0, R.string.ps_low),
    Medium("MEDIUM", 15.0, R.string.ps_medium),
    High("HIGH", 10.0, R.string.ps_high),
    VeryHigh("VERYHIGH", 5.0, R.string.ps_very_high);

    /**
     * Keyed by each level's numeric value. The five values are distinct, so each constant appears
     * once.
     */
    private static final HashMap<Double, PedometerSensitivity> LOOKUP = new HashMap<>();

    static {
        for (PedometerSensitivity type : PedometerSensitivity.values()) {
            LOOKUP.put(type.getDefaultValue(), type);
        }
    }
    private String tagName;
    private double defaultValue;
    private int resourceId;

    /**
     * Requires a non-null tag. An unknown tag throws instead of returning a default level.
     */
    public static PedometerSensitivity getFirstKey(String value) {
        for (PedometerSensitivity sensitivity : PedometerSensitivity.values()) {
            if (value.equals(sensitivity.getTagName()))
                return sensitivity;
        }
        throw new IllegalArgumentException("The value argument has no corresponding sensitivity key enum.");
    }

    PedometerSensitivity(String tagNameArg, double defaultValueArg, int resourceId) {
        tagName = tagNameArg;
        defaultValue = defaultValueArg;
        this.resourceId = resourceId;
    }

    public String getTagName() {
        return tagName;
    }

    public double getDefaultValue() {
        return defaultValue;
    }

    public int getResourceId() {
        return resourceId;
    }

    /**
     * The double is boxed to a Double key, so only the exact values 25, 20, 15, 10 and 5 match.
     * For example, 12.5 returns null.
     */
    public static PedometerSensitivity getTypeByValue(double value) {
        return LOOKUP.get(value);
    }

    /**
     * Resolves the stored resource id against the given Resources, so the text follows that
     * object's locale.
     */
    public String getName(Resources resources) {
        return resources.getString(resourceId);
    }
}
