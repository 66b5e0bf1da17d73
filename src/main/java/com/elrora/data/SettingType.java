/*
 * Maps each app setting to a fixed string tag and a default value stored as a double. getFirstKey
 * turns a tag back into its constant. Some defaults are read from other enums' getters when the
 * constants are created, such as the Medium pedometer sensitivity, Sweden and Type2.
 */
package com.elrora.data;

public enum SettingType {
	Stridelength("STRIDELENGTH", 0.75d),
	Pedometersensitivity("PEDOMETERSENSITIVITY", PedometerSensitivity.Medium.getDefaultValue()),
	Ispedometeractivated("ISPEDOMETERACTIVATED", 1),
	WeightReadingFrequency("WEIGHT_READING_FREQUENCY", 5),
	WeightNumReadings("WEIGHT_NUMBEROFREADINGS", 1),
	FoodReadingFrequency("FOOD_READING_FREQUENCY", 1),
	FoodNumReadings("FOOD_NUMBEROFREADINGS", 1),
	FastingBloodGlucoseReadingFrequency("FBG_READING_FREQUENCY", 1),
	FastingBloodGlucoseNumReadings("FBG_NUMBEROFREADINGS", 1),
	PreprandialBloodGlucoseReadingFrequency("PREBG_READING_FREQUENCY", 1),
	PreprandialBloodGlucoseNumReadings("PREBG_NUMBEROFREADINGS", 1),
	PostprandialBloodGlucoseReadingFrequency("POSTBG_READING_FREQUENCY", 1),
	PostprandialBloodGlucoseNumReadings("POSTBG_NUMBEROFREADINGS", 1),
	NonSpecefiedBloodGlucoseNumReadings("NONSPECBG_NUMBEROFREADINGS", 1),
	NonSpecefiedBloodGlucoseReadingFrequency("NONSPECBG_READING_FREQUENCY",1),
	HeartRelatedReadingFrequency("BP_READING_FREQUENCY", 3),
	HeartRelatedNumReadings("BP_NUMBEROFREADINGS", 1),
	/**
	 * The three macronutrient percentage defaults are equal, 33.3 each.
	 */
	MacronutrientDistributionPercentageCarboHydrates("MACRONUTRIENTDISTRIBUTION_C_PERCENTAGE", 33.3),
	MacronutrientDistributionPercentageProtein("MACRONUTRIENTDISTRIBUTION_P_PERCENTAGE", 33.3),
	MacronutrientDistributionPercentageFat("MACRONUTRIENTDISTRIBUTION_F_PERCENTAGE", 33.3),
	CountryDatabaseSelection("COUNTRY_DATABASE_SELECTION", com.elrora.data.CountryDatabaseSelection.Sweden.getValue()),
	DiabetesType("DIABETES_TYPE", com.elrora.data.DiabetesType.Type2.getValue()),
	RequiresInsulin("REQUIRES_INSULIN", 0d);

	/**
	 * Scans the constants in declaration order and returns the first one whose tag equals value;
	 * any other string throws IllegalArgumentException. A null value throws NullPointerException,
	 * because equals is called on it.
	 */
	public static SettingType getFirstKey(String value) {
		for (SettingType setting : SettingType.values()) {
			if (value.equals(setting.tagName)) {
				return setting;
			}
		}
		throw new IllegalArgumentException("The value argument has no corresponding setting type key enum.");
	}

	/**
	 * Every default is held as a double, so integer literals widen: WEIGHT_READING_FREQUENCY's 5
	 * is stored as 5.0.
	 */
	private SettingType(String tagNameArg, double defaultValueArg) {
		tagName = tagNameArg;
		defaultValue = defaultValueArg;
	}

	private String tagName;

	public String getTagName() {
		return this.tagName;
	}

	private double defaultValue;

	public double getDefaultValue() {
		return this.defaultValue;
	}
}
