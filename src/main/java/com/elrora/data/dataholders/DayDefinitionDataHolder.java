/*
 * Named time span of a day, with start and end given as hour and minute, and a flag for whether it
 * is a meal.
 */
package com.elrora.data.dataholders;

public class DayDefinitionDataHolder extends PrimaryKeyDataHolder {
	private static final long serialVersionUID = -2438201404294437023L;
	
	/**
	 * All fields are final and set only by the constructor.
	 */
	public final boolean isMeal;
	public final int startHour;
	public final int startMinute;
	public final int endHour;
	public final int endMinute;

	public DayDefinitionDataHolder(String id, String name, String tagName, boolean isMeal, int startHour, int startMinute, int endHour, int endMinute) {
		super(id, name, tagName);
		
		this.isMeal = isMeal;
		this.startHour = startHour;
		this.startMinute = startMinute;
		this.endHour = endHour;
		this.endMinute = endMinute;
	}
}
