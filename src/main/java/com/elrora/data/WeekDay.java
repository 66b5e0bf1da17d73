/*
 * Maps each weekday to an upper-case tag and a string resource id.
 */
package com.elrora.data;

public enum WeekDay {
	Monday("MONDAY", R.string.ep_week_day_mo), 
	Tuesday("TUESDAY", R.string.ep_week_day_tu), 
	Wednesday("WEDNESDAY", R.string.ep_week_day_we), 
	Thursday("THURSDAY", R.string.ep_week_day_th), 
	Friday("FRIDAY", R.string.ep_week_day_fr), 
	Saturday("SATURDAY", R.string.ep_week_day_sa), 
	Sunday("SUNDAY", R.string.ep_week_day_su);

	/**
	 * Returns the constant whose tag equals value. Any other string throws
	 * IllegalArgumentException, and null throws NullPointerException.
	 */
	public static WeekDay getFirstKey(String value) {
		for (WeekDay day : WeekDay.values()) {
			if (value.equals(day.tagName))
				return day;
		}
		throw new IllegalArgumentException("The value argument has no corresponding unit key enum.");
	}

	private WeekDay(String tagNameArg, int resourceId) {
		tagName = tagNameArg;
		this.resourceId = resourceId;
	}

	private String tagName = "";
	private int resourceId = 0;

	public String getTagName() {
		return this.tagName;
	}

	public int getResourceId() {
		return this.resourceId;
	}
}
