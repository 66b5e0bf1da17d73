/*
 * Gathers everything the food page shows for one day in a single background pass: the day's
 * calorie limit and total food energy, each meal type's recorded event, items and composition,
 * optional most-used item lists, macronutrient targets, units, and the meal type matching the
 * current clock time. Callers pass a LoaderInputData with the date, the per-meal cap and a reload
 * flag. doInBackground queries patientDB step by step, checks isCancelled between steps, and packs
 * the results into an inner LoaderOutputData.
 */
package com.elrora.mmm.dataloaders;

import android.view.View;

import com.elrora.data.DataUtils;
import com.elrora.data.DayDefinitions;
import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.SettingType;
import com.elrora.data.Units;
import com.elrora.data.dataholders.DayDefinitionDataHolder;
import com.elrora.data.dataholders.FoodCompositionDataHolder;
import com.elrora.data.dataholders.FoodItemDishMealDataHolder;
import com.elrora.data.dataholders.MeasureEventDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FoodPageDataLoader extends
		DataLoader<FoodPageDataLoader.LoaderInputData, FoodPageDataLoader.LoaderOutputData> {

	/**
	 * Extends the base input, which carries currentDate, with the cap on most-used items per meal
	 * type and whether those lists are fetched at all; when the flag is false the output's
	 * most-used map and list stay empty.
	 */
	public static class LoaderInputData extends DataLoader.LoaderInputData {
		public final int maxNumFoodItemsPerMealType;
		public final boolean reloadMostUsedFoodItems;

		public LoaderInputData(Date currentDate, int maxNumFoodItemsPerMealType, boolean reloadMostUsedFoodItems) {
			super(currentDate);
			this.maxNumFoodItemsPerMealType = maxNumFoodItemsPerMealType;
			this.reloadMostUsedFoodItems = reloadMostUsedFoodItems;
		}
	}	

	/**
	 * Non-static, so it can only be built through a FoodPageDataLoader instance, as doInBackground
	 * does. Maps are keyed by meal-type tag name, and mostUsedFoodItemsMealTypes holds exactly the
	 * meal types that have an entry in mostUsedFoodItemsForMeals, in the order the day definitions
	 * were returned.
	 */
	public final class LoaderOutputData {
		public final double totalEnergy;
		public final double maxAllowedCalorieIntake;
		public final Map<String, MeasureEventDataHolder> meals;
		public final Map<String, List<FoodItemDishMealDataHolder>> mostUsedFoodItemsForMeals;
		public final List<DayDefinitionDataHolder> mostUsedFoodItemsMealTypes;
		public final FoodCompositionDataHolder foodComposition;
		public final float desiredMacronutrientDistributionFat;
		public final float desiredMacronutrientDistributionProtein;
		public final float desiredMacronutrientDistributionCarbs;
		public final UnitDataHolder foodWeightUnit;
		public final UnitDataHolder foodEnergyUnit;
		public final Map<String, FoodCompositionDataHolder> foodCompositionForMeals;
		public final Map<String, Integer> numFoodItemsForMeals;
		public final DayDefinitions currentMealType;
		public final boolean reloadMostUsedFoodItems;

		/**
		 * Argument order differs from field order, with the calorie limit before total energy, so
		 * callers must follow this signature rather than the field list.
		 */
		public LoaderOutputData(double maxAllowedCalorieIntake,
				double totalEnergy,
				Map<String, MeasureEventDataHolder> meals,
				Map<String, List<FoodItemDishMealDataHolder>> mostUsedFoodItemsForMeals,
				List<DayDefinitionDataHolder> mostUsedFoodItemsMealTypes,
				FoodCompositionDataHolder foodComposition,
				float desiredMacronutrientDistributionFat,
				float desiredMacronutrientDistributionProtein,
				float desiredMacronutrientDistributionCarbs,
				UnitDataHolder foodWeightUnit,
				UnitDataHolder foodEnergyUnit,
				Map<String, FoodCompositionDataHolder> foodCompositionForMeals,
				Map<String, Integer> numFoodItemsForMeals,
				DayDefinitions currentMealType,
				boolean reloadMostUsedFoodItems) {
			this.maxAllowedCalorieIntake = maxAllowedCalorieIntake;
			this.totalEnergy = totalEnergy;
			this.meals = meals;
			this.mostUsedFoodItemsForMeals = mostUsedFoodItemsForMeals;
			this.mostUsedFoodItemsMealTypes = mostUsedFoodItemsMealTypes;
			this.foodComposition = foodComposition;
			this.desiredMacronutrientDistributionFat = desiredMacronutrientDistributionFat;
			this.desiredMacronutrientDistributionProtein = desiredMacronutrientDistributionProtein;
			this.desiredMacronutrientDistributionCarbs = desiredMacronutrientDistributionCarbs;
			this.foodWeightUnit = foodWeightUnit;
			this.foodEnergyUnit = foodEnergyUnit;
			this.foodCompositionForMeals = foodCompositionForMeals;
			this.numFoodItemsForMeals = numFoodItemsForMeals;
			this.currentMealType = currentMealType;
			this.reloadMostUsedFoodItems = reloadMostUsedFoodItems;
		}
	}

	public FoodPageDataLoader(
			DataLoaderListener<LoaderOutputData> resultListener,			
			PatientDBHelper patientDB,
			View... progressIndicators) {
		super(patientDB, resultListener, progressIndicators);
	}

	@Override
	protected LoaderOutputData doInBackground(LoaderInputData... params) {
		// Only the first parameter is read; any further inputs are ignored.
		Date currentDate = params[0].currentDate;
		int maxNumFoodItemsPerMealType = params[0].maxNumFoodItemsPerMealType;
		boolean reloadMostUsedFoodItems = params[0].reloadMostUsedFoodItems;
		
		Map<String, MeasureEventDataHolder> meals = new HashMap<String, MeasureEventDataHolder>();
		List<MeasureEventDataHolder> mealMeasureEents;
		List<FoodItemDishMealDataHolder> items;
		Map<String, List<FoodItemDishMealDataHolder>> mostUsedFoodItemsForMeals = new HashMap<String, List<FoodItemDishMealDataHolder>>();
		FoodCompositionDataHolder foodComposition = new FoodCompositionDataHolder();
		Map<String, FoodCompositionDataHolder> foodCompositionForMeals = new HashMap<String, FoodCompositionDataHolder>();
		FoodCompositionDataHolder foodCompositionForMealType;
		Map<String, Integer> numFoodItemsForMeals = new HashMap<String, Integer>();
		Calendar startCal = Calendar.getInstance();
		Calendar endCal = Calendar.getInstance();
		float desiredMacronutrientDistributionFat = 0;
		float desiredMacronutrientDistributionProtein = 0;
		float desiredMacronutrientDistributionCarbs = 0;
		Calendar currentTime;
		double maxAllowedCalorieIntake;
		List<DayDefinitionDataHolder> mostUsedFoodItemsMealTypes = new ArrayList<DayDefinitionDataHolder>();
		double totalEnergy;
		List<DayDefinitionDataHolder> mealTypes;
		List<FoodItemDishMealDataHolder> mostUsedFoodItems;
		UnitDataHolder foodWeightUnit;
		UnitDataHolder foodEnergyUnit;
		List<DayDefinitionDataHolder> mealDayDefinitions;
		
		// Kept when no day definition covers the current time of day.
		DayDefinitions currentMealType = DayDefinitions.Snack;
		
		// startCal and endCal bound the whole calendar day containing currentDate; both the energy
		// total and the meal-event query use this window.
		startCal.setTimeInMillis(DataUtils.getStartDayTime(currentDate).getTime());

		// Each isCancelled check returns null at once and discards everything gathered so far, so
		// a cancelled run never yields a partial LoaderOutputData.
		if (isCancelled()) return null;

		endCal.setTimeInMillis(DataUtils.getEndDayTime(currentDate).getTime());

		if (isCancelled()) return null;

		maxAllowedCalorieIntake = patientDB.selectMaxAllowedCalorieIntake(currentDate);

		if (isCancelled()) return null;

		totalEnergy = patientDB.getTotalFoodEnergy(startCal.getTime(), endCal.getTime());

		if (isCancelled()) return null;

		mealTypes = patientDB.getAllDayDefinitions(true);
		
		if (isCancelled()) return null;

		mealMeasureEents = patientDB.selectMeasureEvent(startCal.getTime(), endCal.getTime());

		for (DayDefinitionDataHolder mealType : mealTypes) {
			// Only non-empty lists are stored, and the meal type is added to the parallel list in
			// the same step, so the two stay in step; a meal type with no history simply has no
			// key.
			if (reloadMostUsedFoodItems) {
				mostUsedFoodItems = patientDB.getMostUsedFoodItems(maxNumFoodItemsPerMealType, DayDefinitions.getTypeByTagName(mealType.tagName));
				if (mostUsedFoodItems != null && mostUsedFoodItems.size() > 0) {
					mostUsedFoodItemsForMeals.put(mealType.tagName, mostUsedFoodItems);
					mostUsedFoodItemsMealTypes.add(mealType);
				}
			}

			if (isCancelled()) return null;

			foodCompositionForMealType = new FoodCompositionDataHolder();

			items = new ArrayList<FoodItemDishMealDataHolder>();

			// Seeds a null entry so every meal type has a key even with no recorded event. If
			// several events share the tag, the last one in query order overwrites it, while the
			// items of all of them are merged into one list.
			meals.put(mealType.tagName, null);

			for (MeasureEventDataHolder e : mealMeasureEents) {
				if (e.tagName.equals(mealType.tagName)) {
					// Both plain food items and the patient's dishes feed the composition and the
					// item count below.
					items.addAll(patientDB.getFoodItemsForMeasureEvent(e.id));
					if (isCancelled()) return null;
					items.addAll(patientDB.getMyDishesForMeasureEvent(e.id));
					if (isCancelled()) return null;

					meals.put(mealType.tagName, e);
				}
			}

			DataUtils.updateFoodComposition(foodCompositionForMealType, items);

			foodCompositionForMeals.put(mealType.tagName, foodCompositionForMealType);

			// Counts food items and dishes together; for example two foods and one dish from
			// breakfast events give 3.
			numFoodItemsForMeals.put(mealType.tagName, items.size());

			if (isCancelled()) return null;

			// Unlike the per-meal holder, which is created fresh on each pass, this day-wide
			// holder is the same object updated with every meal type's items in turn.
			DataUtils.updateFoodComposition(foodComposition, items);

			if (isCancelled()) return null;
		}

		// Settings come back as numbers and are narrowed to float for the output.
		desiredMacronutrientDistributionFat = (float) patientDB.selectSetting(SettingType.MacronutrientDistributionPercentageFat);

		if (isCancelled()) return null;

		desiredMacronutrientDistributionProtein = (float) patientDB.selectSetting(SettingType.MacronutrientDistributionPercentageProtein);

		if (isCancelled()) return null;

		desiredMacronutrientDistributionCarbs = (float) patientDB.selectSetting(SettingType.MacronutrientDistributionPercentageCarboHydrates);

		if (isCancelled()) return null;

		foodWeightUnit = patientDB.getUnit(Units.Gram);

		if (isCancelled()) return null;

		foodEnergyUnit = patientDB.getMeasurementTypeUnit(MeasurementType.FoodEnergy);

		if (isCancelled()) return null;

		// Uses the device's current clock time, not currentDate, so the chosen meal type reflects
		// the present moment even when another day is loaded.
		currentTime = Calendar.getInstance();

		mealDayDefinitions = patientDB.getAllDayDefinitions(true);

		for (DayDefinitionDataHolder day : mealDayDefinitions) {
			// Times are compared as minutes since midnight with both ends inclusive: at 12:30 the
			// value is 750, which falls in a 12:00 to 13:59 definition (720 to 839). The first
			// matching definition wins, and one whose end time is earlier than its start never
			// matches.
			if ((currentTime.get(Calendar.HOUR_OF_DAY)) * 60 + (currentTime.get(Calendar.MINUTE)) >= day.startHour * 60 + day.startMinute
					&& (currentTime.get(Calendar.HOUR_OF_DAY)) * 60 + (currentTime.get(Calendar.MINUTE)) <= day.endHour * 60 + day.endMinute) {
				currentMealType = DayDefinitions.getTypeByTagName(day.tagName);

				break;
			}
		}

		return new LoaderOutputData(maxAllowedCalorieIntake,
				totalEnergy,
				meals,
				mostUsedFoodItemsForMeals,
				mostUsedFoodItemsMealTypes,
				foodComposition,
				desiredMacronutrientDistributionFat,
				desiredMacronutrientDistributionProtein,
				desiredMacronutrientDistributionCarbs,
				foodWeightUnit,
				foodEnergyUnit,
				foodCompositionForMeals,
				numFoodItemsForMeals,
				currentMealType,
				reloadMostUsedFoodItems);
	}
}
