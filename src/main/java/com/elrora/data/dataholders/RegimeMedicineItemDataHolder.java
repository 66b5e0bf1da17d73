/*
 * A scheduled medicine item within a regime. It carries its day-definition tag, start time, regime
 * structure id and a flag marking whether its regime has been deleted. It also picks the calendar
 * time to record a registration at.
 */
package com.elrora.data.dataholders;

import com.elrora.data.MedicineItemClasses;

import java.util.Calendar;

public class RegimeMedicineItemDataHolder extends NonRegimeMedicineItemDataHolder {
	private static final long serialVersionUID = 1707908927469233350L;

	private final String dayDefinitionTagname;
	private final double expectedRegistrations;
	private final int dayDefinitionStartHour;
	private final int dayDefinitionStartMinute;
	private final String medicineRegimeStructureId;
	/**
	 * NotificationDataHolder adds the structure id of an unregistered item with this flag set to
	 * its id list, without counting the item as registered.
	 */
	public final boolean deletedRegime;//indicates if the regime for which this item is part of has been deleted

	public RegimeMedicineItemDataHolder(String myMedicineItemIdArg, String medicineNameArg, int medicineColorArg,
			double expectedRegistrationsArg, String dayDefinitionTagnameArg, int dayDefinitionStartHourArg,
			int dayDefinitionStartMinuteArg, int dayDefinitionEndMinuteArg, String medicineRegimeStructureIdArg,
			boolean registrationsEditableArg, MedicineItemClasses medicineItemClass, boolean deletedRegime) {
		super(myMedicineItemIdArg, medicineNameArg, medicineColorArg, expectedRegistrationsArg, medicineItemClass);
		this.dayDefinitionTagname = dayDefinitionTagnameArg;
		this.expectedRegistrations = expectedRegistrationsArg;
		this.dayDefinitionStartHour = dayDefinitionStartHourArg;
		this.dayDefinitionStartMinute = dayDefinitionStartMinuteArg;
		this.medicineRegimeStructureId = medicineRegimeStructureIdArg;
		this.deletedRegime = deletedRegime;

		// Set after all fields are assigned, using the inherited setter.
		this.setRegistrationsEditable(registrationsEditableArg);
	}

	/**
	 * Without a measure event time, the passed calendar itself is changed to the day-definition
	 * start hour and minute with seconds zeroed (milliseconds are kept) and is returned. Otherwise
	 * a clone of the measure event time is returned and the argument is left untouched.
	 */
	public Calendar getCalendarForRegistration(Calendar cal) {
		Calendar meTime = this.getMeasureEventTime();

		if (meTime == null) {
			cal.set(Calendar.HOUR_OF_DAY, this.dayDefinitionStartHour);
			cal.set(Calendar.MINUTE, this.dayDefinitionStartMinute);
			cal.set(Calendar.SECOND, 0);
		} else {
			cal = (Calendar) meTime.clone();
		}
		return cal;
	}

	public String getDayDefinitionTagname() {
		return dayDefinitionTagname;
	}

	public double getExpectedRegistrations() {
		return this.expectedRegistrations;
	}

	public String getMedicineRegimeStructureId() {
		return medicineRegimeStructureId;
	}

}
