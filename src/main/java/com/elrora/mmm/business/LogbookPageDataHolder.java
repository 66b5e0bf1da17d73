/*
 * Represents one logbook entry together with its time, for blood glucose, insulin, blood pressure,
 * medicine, food, exercise or weight. Each public constructor sets the type and the one matching
 * holder through the private constructor, then sets time from that holder. Blood glucose and
 * insulin data are wrapped in a BloodGlucosePageDataHolder, and exercise data in a
 * MetsRegimeItemDataHolder. All unrelated fields stay null and foodTotalEnergy stays 0, so readers
 * must check type before reading a holder.
 */
package com.elrora.mmm.business;

import com.elrora.data.dataholders.MeasureEventDataHolder;
import com.elrora.data.dataholders.MeasurementLimitDataHolder;
import com.elrora.data.dataholders.MetsItemDataDataHolder;
import com.elrora.data.dataholders.MetsRegimeItemDataHolder;
import com.elrora.data.dataholders.NonRegimeMedicineItemDataHolder;
import com.elrora.data.dataholders.RegimeMedicineItemDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.data.dataholders.ValueDataHolder;

import java.util.Calendar;

public class LogbookPageDataHolder {
	public static enum Type { BloodGlucose, Insulin, BloodPressure, Medicine, Food, Exercise, Weight };
	private static final long serialVersionUID = 7858496422806346311L;

	public final BloodPressurePageDataHolder bloodPressure;
	public final BloodGlucosePageDataHolder bloodGlucoseInsulin;
	public final ValueDataHolder weightDataHolder;
	public final UnitDataHolder weightUnitDataHolder;
	public final RegimeMedicineItemDataHolder medicine;
	public final MetsRegimeItemDataHolder exercise;
	public final MeasureEventDataHolder meal;
	public final UnitDataHolder foodEnergyUnit;
	public final UnitDataHolder exerciseEnergyUnit;
	public final double foodTotalEnergy;
	public final Type type;
	
	private Calendar time;
	
	public LogbookPageDataHolder(BloodPressurePageDataHolder bloodPressure) {
		this(Type.BloodPressure, bloodPressure, null, null, null, null, null, null, null, 0, null);
		// Shares the Calendar object held by the blood pressure holder rather than copying it.
		this.time = bloodPressure.time;
	}
	
	public LogbookPageDataHolder(ValueDataHolder bgDataHolder, UnitDataHolder unitDataHolder, MeasurementLimitDataHolder limits) {
		this(Type.BloodGlucose, null, new BloodGlucosePageDataHolder(bgDataHolder, unitDataHolder, limits), null, null, null, null, null, null, 0, null);
		this.time = bgDataHolder.getCalendar();
	}
	
	public LogbookPageDataHolder(NonRegimeMedicineItemDataHolder nonScheduledInsulinDataHolder, UnitDataHolder unitDataHolder) {
		this(Type.Insulin, null, new BloodGlucosePageDataHolder(nonScheduledInsulinDataHolder, unitDataHolder), null, null, null, null, null, null, 0, null);
		this.time = nonScheduledInsulinDataHolder.getMeasureEventTime();
	}

	/**
	 * Differs from the blood glucose constructor only by having no limits argument, so the
	 * argument count decides whether a ValueDataHolder becomes a weight entry or a glucose entry.
	 */
	public LogbookPageDataHolder(ValueDataHolder weightDataHolder, UnitDataHolder weightUnitDataHolder) {
		this(Type.Weight, null, null, weightDataHolder, weightUnitDataHolder, null, null, null, null, 0, null);
		this.time = weightDataHolder.getCalendar();
	}

	public LogbookPageDataHolder(RegimeMedicineItemDataHolder medicine) {
		this(Type.Medicine, null, null, null, null, medicine, null, null, null, 0, null);
		this.time = medicine.getMeasureEventTime();
	}

	public LogbookPageDataHolder(MetsItemDataDataHolder exercise, UnitDataHolder exerciseEnergyUnit) {
		this(Type.Exercise, null, null, null, null, null, new MetsRegimeItemDataHolder(exercise), null, null, 0, exerciseEnergyUnit);
		// Exercise and meal holders give a Date, so a new Calendar in the default time zone is
		// built and set to that instant.
		this.time = Calendar.getInstance();
		this.time.setTime(exercise.getDate());
	}

	public LogbookPageDataHolder(MeasureEventDataHolder meal, UnitDataHolder foodEnergyUnit, double foodTotalEnergy) {
		this(Type.Food, null, null, null, null, null, null, meal, foodEnergyUnit, foodTotalEnergy, null);
		this.time = Calendar.getInstance();
		this.time.setTime(meal.getDtTm());
	}

	/**
	 * The arguments are positional and exerciseEnergyUnit comes last, after foodTotalEnergy, so
	 * each caller's null slots must follow this order exactly.
	 */
	private LogbookPageDataHolder(Type type, BloodPressurePageDataHolder bloodPressure, BloodGlucosePageDataHolder bloodGlucoseInsulin, ValueDataHolder weightDataHolder, UnitDataHolder weightUnitDataHolder, RegimeMedicineItemDataHolder medicine, MetsRegimeItemDataHolder exercise, MeasureEventDataHolder meal, UnitDataHolder foodEnergyUnit, double foodTotalEnergy, UnitDataHolder exerciseEnergyUnit) {
		this.type = type;
		this.bloodPressure = bloodPressure;
		this.bloodGlucoseInsulin = bloodGlucoseInsulin;	
		this.weightDataHolder = weightDataHolder;
		this.weightUnitDataHolder = weightUnitDataHolder;
		this.medicine = medicine;
		this.exercise = exercise;
		this.meal = meal;
		this.foodEnergyUnit = foodEnergyUnit;
		this.foodTotalEnergy = foodTotalEnergy;
		this.exerciseEnergyUnit = exerciseEnergyUnit;
	}

	/**
	 * Returns the stored Calendar itself, so a change a caller makes to it changes this entry's
	 * time.
	 */
	public Calendar getTime() {
		return time;
	}
}
