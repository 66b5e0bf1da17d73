/*
 * Describes each kind of measurement with its tag, a display string id, an optional string id used
 * for removal, the unit its default value is expressed in, and that default value. Three
 * constructors cover the different amounts of data each constant has. A static map resolves tags
 * back to constants. getDefaultValue rescales the stored default into whatever unit the caller
 * asks for.
 */
package com.elrora.data;

import java.util.HashMap;

public enum MeasurementType {
    Weight("WEIGHT", R.string.weight_type, Units.Kilogram, 55.0),
    PedometerSteps("PEDOMETERSTEPS",R.string.steps,Units.Amount),
    FastingBG("BGFASTING", R.string.bg_type_fasting, R.string.bg_type_fasting_rem, Units.MilligramsPerDeciliter, 100.0),
    NonspecifiedBG("BGNONSPECIFIED", R.string.bg_type_night, R.string.bg_type_night_rem, Units.MilligramsPerDeciliter, 100.0),
    PreprandialBG("BGPREPRANDIAL", R.string.bg_type_pre_prandial, R.string.bg_type_pre_prandial_rem, Units.MilligramsPerDeciliter, 100.0),
    PostprandialBG("BGPOSTPRANDIAL", R.string.bg_type_post_prandial, R.string.bg_type_post_prandial_rem, Units.MilligramsPerDeciliter, 100.0),
    SystolicBp("BPSYS", R.string.bp_type_systolic, R.string.bp_type_systolic_rem, Units.MillimeterHg, 120.0),
    DiastolicBp("BPDIA", R.string.bp_type_diastolic, R.string.bp_type_diastolic_rem, Units.MillimeterHg, 80.0),
    Pulse("PULSE", R.string.bp_type_puls, R.string.bp_type_puls_rem, Units.BeatsPerMinute, 70.0),
    Insulin("INSULIN", R.string.insulin_type,Units.Units, 5.0),
    AllBloodGlucose("BGALL", R.string.allbg_type, Units.MillimolPerLiter),
    FoodEnergy("ENERC_KCAL", R.string.food_energy_type, Units.KiloCalorie),
    ExerciseEnergy("EXERCISEENERGY", R.string.exercise_energy_type, Units.KiloCalorie);

    /**
     * Keyed by tag. Every tag is distinct, so each constant has exactly one entry.
     */
    private static final HashMap<String, MeasurementType> LOOKUP = new HashMap<>();

    static {
        for (MeasurementType type : MeasurementType.values()) {
            LOOKUP.put(type.getTagName(), type);
        }
    }

    private String tagName;
    private int resourceId;
    /**
     * Stays 0 for constants built without it: Weight, PedometerSteps, Insulin, AllBloodGlucose,
     * FoodEnergy and ExerciseEnergy.
     */
    private int removeMesId;
    private Units defaultUnits;
    /**
     * Stays 0.0 for constants built with the three-argument constructor, such as AllBloodGlucose
     * and FoodEnergy.
     */
    private double defaultValue;

    MeasurementType(String tagNameArg, int resourceId, Units unit)
    {
        tagName = tagNameArg;
        this.resourceId = resourceId;
        defaultUnits = unit;
    }

    MeasurementType(String tagNameArg, int resourceId, Units unit, double defVal)
    {
        tagName = tagNameArg;
        this.resourceId = resourceId;
        defaultUnits = unit;
        defaultValue = defVal;
    }

    MeasurementType(String tagNameArg, int resourceId, int removeMesId, Units unit, double defVal)
    {
        tagName = tagNameArg;
        this.resourceId = resourceId;
        this.removeMesId = removeMesId;
        defaultUnits = unit;
        defaultValue = defVal;
    }

    public String getTagName()
    {
        return tagName;
    }

    public int getResourceId() { return resourceId; }

    /**
     * Package-private. It gives the unit that defaultValue is stored in, which is not necessarily
     * the unit a country displays.
     */
    Units getDefaultUnits()
    {
        return defaultUnits;
    }

    /**
     * Delegates the conversion to DataUtils.convertValue, passing the stored value and unit first.
     * For example, SystolicBp asked for MillimeterHg passes 120.0 from MillimeterHg to
     * MillimeterHg.
     */
    public double getDefaultValue(Units unit) { return DataUtils.convertValue(defaultValue, defaultUnits, unit); }
    public int getRemoveMesId() { return removeMesId; }

    /**
     * Returns null for a tag that matches no constant.
     */
    public static MeasurementType getTypeByTagName(String tagName) {
        return LOOKUP.get(tagName);
    }
}
