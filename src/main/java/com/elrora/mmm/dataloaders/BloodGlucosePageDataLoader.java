/*
 * Gathers one day's blood-glucose readings, registered insulin doses and per-meal carbohydrate
 * totals into one list of page rows, sorted by time. The day is taken from currentDate in the
 * first input parameter and is bounded by DataUtils' start and end of that day. Cancellation is
 * checked between queries and inside loops, and the method returns null once the task is
 * cancelled. The result pairs the sorted list with the glucose unit used for display.
 */
package com.elrora.mmm.dataloaders;

import android.view.View;

import com.elrora.data.DataUtils;
import com.elrora.data.LimitState;
import com.elrora.data.MeasurementType;
import com.elrora.data.MedicineItemClasses;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.Units;
import com.elrora.data.dataholders.FoodCompositionDataHolder;
import com.elrora.data.dataholders.FoodItemDishMealDataHolder;
import com.elrora.data.dataholders.MeasureEventDataHolder;
import com.elrora.data.dataholders.NonRegimeMedicineItemDataHolder;
import com.elrora.data.dataholders.RegimeMedicineItemDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.data.dataholders.ValueDataHolder;
import com.elrora.data.dataholders.ValueTimeHolder;
import com.elrora.mmm.business.BloodGlucosePageDataHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class BloodGlucosePageDataLoader extends InputPageDataLoader<DataLoader.LoaderInputData, BloodGlucosePageDataLoader.LoaderOutputData> {
	
    public BloodGlucosePageDataLoader(View addButton, PatientDBHelper patient, DataLoaderListener<LoaderOutputData> resultListener, View progresIndicator) {
    	super(addButton, patient, resultListener, progresIndicator);
    }

	@Override
	protected BloodGlucosePageDataLoader.LoaderOutputData doInBackground(LoaderInputData ...params) {
		// Only params[0] is read; every query below uses this one date.
		Date currentDate = params[0].currentDate;
		
		Date start = DataUtils.getStartDayTime(currentDate);
		Date end = DataUtils.getEndDayTime(currentDate);
		
		ArrayList<BloodGlucosePageDataHolder> values = new ArrayList<BloodGlucosePageDataHolder>();

		if (isCancelled()) return null;
		final UnitDataHolder bgUnit = patientDB.getMeasurementTypeUnit(MeasurementType.AllBloodGlucose);
		
		if (isCancelled()) return null;
		final UnitDataHolder insulinUnit = patientDB.getMeasurementTypeUnit(MeasurementType.Insulin);

		if (isCancelled()) return null;
		final UnitDataHolder gramUnit = patientDB.getUnit(Units.Gram);
		
		// Readings are requested in the glucose measurement type's own unit, so the values and
		// their limits are in the same unit.
		List<ValueDataHolder> bgValues = patientDB.selectVarData(MeasurementType.AllBloodGlucose, bgUnit.getUnit(), start,  end);
		if (bgValues != null) {
			for (ValueDataHolder bg : bgValues) {
				if (isCancelled()) return null;
				// Limits are looked up for each reading from its own tag's measurement type in the
				// Normal state, which means one extra query per reading.
				values.add(new BloodGlucosePageDataHolder(bg, bgUnit, patientDB.selectLimits(MeasurementType.getTypeByTagName(bg.tagName), bgUnit.getUnit(), LimitState.Normal)));
			}
		}
		
		if (isCancelled()) return null;
		// Registered insulin doses outside any regime in the day's range are added as rows in the
		// insulin unit.
		for (NonRegimeMedicineItemDataHolder ins : patientDB.getRegistredNonRegimeMedicineData(start, end, MedicineItemClasses.Insulin)) {
			if (isCancelled()) return null;
			values.add(new BloodGlucosePageDataHolder(ins, insulinUnit));
		}

		if (isCancelled()) return null;
		// Scheduled medicine items for the date are added only when they are insulin and have been
		// registered; all other items are skipped.
		for (RegimeMedicineItemDataHolder scheduledInsulin : patientDB.selectRegimeMedicineItems(currentDate)) {
			if (isCancelled()) return null;
			if (scheduledInsulin.getMedicineItemClass().equals(MedicineItemClasses.Insulin) && scheduledInsulin.getIsMedicineRegistered())
				values.add(new BloodGlucosePageDataHolder(scheduledInsulin, insulinUnit));
		}
				
		if (isCancelled()) return null;
		// Every measure event in the range produces one carbohydrate row. Its food items and
		// dishes are summed into a composition, and the carbohydrate grams are placed at the
		// event's time.
		for (MeasureEventDataHolder meal : patientDB.selectMeasureEvent(start, end)) {
			List<FoodItemDishMealDataHolder> items = patientDB.getFoodItemsForMeasureEvent(meal.id);

			Calendar mealTm = Calendar.getInstance();
			FoodCompositionDataHolder composition = new FoodCompositionDataHolder();

			mealTm.setTime(meal.getDtTm());
			
			if (isCancelled()) return null;
			// addAll changes the list returned by getFoodItemsForMeasureEvent, so that list must
			// be modifiable.
			items.addAll(patientDB.getMyDishesForMeasureEvent(meal.id));
			
			if (isCancelled()) return null;
			DataUtils.updateFoodComposition(composition, items);
			
			values.add(new BloodGlucosePageDataHolder(new ValueTimeHolder(mealTm, composition.getCarbGram()), gramUnit));
		}

		// Rows of different kinds are merged into one timeline by the comparator below, for
		// example a reading at 08:00 before a meal at 12:30.
		Collections.sort(values, new CompareBloodGlucosePageDataLoaderItems());
		
		return new LoaderOutputData(values, bgUnit);
	}

	/**
	 * Result handed to the listener: the sorted rows plus the glucose unit.
	 */
	public class LoaderOutputData {
		public final ArrayList<BloodGlucosePageDataHolder> values;
		public final UnitDataHolder bgUnit;
		
		public LoaderOutputData(ArrayList<BloodGlucosePageDataHolder> values, UnitDataHolder bgUnit) {
			this.values = values;
			this.bgUnit = bgUnit;
		}
	}

	/**
	 * Compares two rows by the timestamp of whichever holder each row's type uses: the glucose
	 * calendar, the carbohydrate calendar or the insulin measure event time. Any type outside
	 * these three falls through to break and returns 0, so such rows count as equal to every other
	 * row.
	 */
	class CompareBloodGlucosePageDataLoaderItems implements Comparator<BloodGlucosePageDataHolder> {
		@Override
		public int compare(BloodGlucosePageDataHolder lhs, BloodGlucosePageDataHolder rhs) {
			switch (lhs.type) {
			case BloodGlucose:
				switch (rhs.type) {
				case BloodGlucose: return lhs.bgDataHolder.getCalendar().compareTo(rhs.bgDataHolder.getCalendar());
				case Carbohydrates: return lhs.bgDataHolder.getCalendar().compareTo(rhs.carbohydrates.getCalendar());
				case Insulin: return lhs.bgDataHolder.getCalendar().compareTo(rhs.nonScheduledInsulinDataHolder.getMeasureEventTime());
				}
				break;
				
				case Carbohydrates:
					switch (rhs.type) {
					case BloodGlucose: return lhs.carbohydrates.getCalendar().compareTo(rhs.bgDataHolder.getCalendar());
					case Carbohydrates: return lhs.carbohydrates.getCalendar().compareTo(rhs.carbohydrates.getCalendar());
					case Insulin: return lhs.carbohydrates.getCalendar().compareTo(rhs.nonScheduledInsulinDataHolder.getMeasureEventTime());
					}
					break;
					
					case Insulin:
						switch (rhs.type) {
						case BloodGlucose: return lhs.nonScheduledInsulinDataHolder.getMeasureEventTime().compareTo(rhs.bgDataHolder.getCalendar());
						case Carbohydrates: return lhs.nonScheduledInsulinDataHolder.getMeasureEventTime().compareTo(rhs.carbohydrates.getCalendar());
						case Insulin: return lhs.nonScheduledInsulinDataHolder.getMeasureEventTime().compareTo(rhs.nonScheduledInsulinDataHolder.getMeasureEventTime());
						}
						break;
			}

			return 0;
		}
	}
}
