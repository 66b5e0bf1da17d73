/*
 * Holds, for each of three countries, the unit that each measurement type is shown in by default.
 * The static block fills a two-level map by calling one builder per country. Each builder returns
 * a new map, so changing one country's map never affects another. Every constant of
 * MeasurementType gets an entry in each country.
 */
package com.elrora.data;

import java.util.HashMap;

public class DefaultUnits {
    /**
     * Read it as MeasurementTypeUnits.get(country).get(type). A country with no entry here yields
     * null from the first get.
     */
    public static final HashMap<CountryDatabaseSelection, HashMap<MeasurementType, Units>> MeasurementTypeUnits;

    static {
        MeasurementTypeUnits = new HashMap<>();
        MeasurementTypeUnits.put(CountryDatabaseSelection.Sweden, getSwedishUnits());
        MeasurementTypeUnits.put(CountryDatabaseSelection.Uk, getUkUnits());
        MeasurementTypeUnits.put(CountryDatabaseSelection.Poland, getPolishUnits());
    }

    /**
     * Blood glucose types, namely AllBloodGlucose, FastingBG, NonspecifiedBG, PostprandialBG and
     * PreprandialBG, use mmol/L here. These may differ from the unit that MeasurementType stores
     * its default value in, so callers convert through MeasurementType.getDefaultValue. For
     * example, FastingBG keeps its default of 100.0 in mg/dL and is converted to mmol/L for this
     * country.
     */
    private static HashMap<MeasurementType, Units> getSwedishUnits() {
        HashMap<MeasurementType, Units> units = new HashMap<>();

        units.put(MeasurementType.AllBloodGlucose, Units.MillimolPerLiter);
        units.put(MeasurementType.DiastolicBp, Units.MillimeterHg);
        units.put(MeasurementType.ExerciseEnergy, Units.KiloCalorie);
        units.put(MeasurementType.FoodEnergy, Units.KiloCalorie);
        units.put(MeasurementType.Insulin, Units.Units);
        units.put(MeasurementType.PedometerSteps, Units.Amount);
        units.put(MeasurementType.Pulse, Units.BeatsPerMinute);
        units.put(MeasurementType.SystolicBp, Units.MillimeterHg);
        units.put(MeasurementType.Weight, Units.Kilogram);
        units.put(MeasurementType.FastingBG, Units.MillimolPerLiter);
        units.put(MeasurementType.NonspecifiedBG, Units.MillimolPerLiter);
        units.put(MeasurementType.PostprandialBG, Units.MillimolPerLiter);
        units.put(MeasurementType.PreprandialBG, Units.MillimolPerLiter);

        return units;
    }

    /**
     * Same contents as the Swedish map, built as a separate instance.
     */
    private static HashMap<MeasurementType, Units> getUkUnits() {
        HashMap<MeasurementType, Units> units = new HashMap<>();

        units.put(MeasurementType.AllBloodGlucose, Units.MillimolPerLiter);
        units.put(MeasurementType.DiastolicBp, Units.MillimeterHg);
        units.put(MeasurementType.ExerciseEnergy, Units.KiloCalorie);
        units.put(MeasurementType.FoodEnergy, Units.KiloCalorie);
        units.put(MeasurementType.Insulin, Units.Units);
        units.put(MeasurementType.PedometerSteps, Units.Amount);
        units.put(MeasurementType.Pulse, Units.BeatsPerMinute);
        units.put(MeasurementType.SystolicBp, Units.MillimeterHg);
        units.put(MeasurementType.Weight, Units.Kilogram);
        units.put(MeasurementType.FastingBG, Units.MillimolPerLiter);
        units.put(MeasurementType.NonspecifiedBG, Units.MillimolPerLiter);
        units.put(MeasurementType.PostprandialBG, Units.MillimolPerLiter);
        units.put(MeasurementType.PreprandialBG, Units.MillimolPerLiter);

        return units;
    }

    /**
     * Differs from the other two countries only in the five blood glucose types, which use mg/dL
     * instead of mmol/L. These match MeasurementType's own default unit for the fasting,
     * nonspecified, pre-prandial and post-prandial types, so their default values need no
     * rescaling.
     */
    private static HashMap<MeasurementType, Units> getPolishUnits() {
        HashMap<MeasurementType, Units> units = new HashMap<>();

        units.put(MeasurementType.AllBloodGlucose, Units.MilligramsPerDeciliter);
        units.put(MeasurementType.DiastolicBp, Units.MillimeterHg);
        units.put(MeasurementType.ExerciseEnergy, Units.KiloCalorie);
        units.put(MeasurementType.FoodEnergy, Units.KiloCalorie);
        units.put(MeasurementType.Insulin, Units.Units);
        units.put(MeasurementType.PedometerSteps, Units.Amount);
        units.put(MeasurementType.Pulse, Units.BeatsPerMinute);
        units.put(MeasurementType.SystolicBp, Units.MillimeterHg);
        units.put(MeasurementType.Weight, Units.Kilogram);
        units.put(MeasurementType.FastingBG, Units.MilligramsPerDeciliter);
        units.put(MeasurementType.NonspecifiedBG, Units.MilligramsPerDeciliter);
        units.put(MeasurementType.PostprandialBG, Units.MilligramsPerDeciliter);
        units.put(MeasurementType.PreprandialBG, Units.MilligramsPerDeciliter);

        return units;
    }

}
