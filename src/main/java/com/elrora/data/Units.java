/*
 * Pairs each measurement unit with a string tag and an Android string resource id. getFirstKey
 * returns the first constant, in declaration order, whose tag equals the given string. Because
 * Meter and Kilometer share the tag "METRE", looking up that tag always yields Meter.
 */
package com.elrora.data;

public enum Units {
	Kilogram("KG", R.string.kg), Gram("GRAM", R.string.gram), Pound("LBS", R.string.lbs), MillimolPerLiter("MMOLL", R.string.mmol), MilligramsPerDeciliter("MGDL", R.string.mgdl), Pascal("PASCAL", R.string.pascal), MillimeterHg("MMHG", R.string.mmHg), BeatsPerMinute("BPM", R.string.beats_Per_Minute), Centimeter(
			"CM", R.string.cm), Meter("METRE", R.string.meter), Kilometer("METRE", R.string.kilometer), Milligram("MGRAM", R.string.mg), Microgram("MICROGRAM", R.string.µg), Amount("SUM", R.string.emptyUnit), KiloCalorie("KCAL", R.string.kcal), Units(
			"U", R.string.U), Empty("DIMLESS", R.string.emptyUnit), Percent("", R.string.percent);

	/**
	 * Any tag with no matching constant throws IllegalArgumentException, with the tag in the
	 * message; a null value throws NullPointerException.
	 */
	public static Units getFirstKey(String value) {
		for (Units unit : Units.values()) {
			if (value.equals(unit.tagName)) {
				return unit;
			}
		}
		throw new IllegalArgumentException("Unable to find key for value '" + value + "'.");
	}

	private Units(String tagNameArg, int resourceId) {
		tagName = tagNameArg;
		this.resourceId = resourceId;
	}

	private int		resourceId	= 0;
	private String	tagName		= "";

	public int getResourceId() {
		return this.resourceId;
	}

	public String getTagName() {
		return this.tagName;
	}
}
