/*
 * Builds the meal page data for one day and one meal type on the loader's background thread.
 * doInBackground queries the day's measure events and keeps those whose tag maps to the requested
 * DayDefinitions value. For each kept meal it collects food items plus dishes, folds them into one
 * shared FoodCompositionDataHolder and adds its stored energy to a running total. It then reads
 * three macronutrient distribution settings and two units into a single LoaderOutputData; a
 * cancellation check that fires returns null instead of a partial result.
 */
package com.elrora.mmm.dataloaders;

import android.view.View;

import com.elrora.data.DataUtils;
import com.elrora.data.DayDefinitions;
import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.SettingType;
import com.elrora.data.Units;
import com.elrora.data.dataholders.FoodCompositionDataHolder;
import com.elrora.data.dataholders.FoodItemDishMealDataHolder;
import com.elrora.data.dataholders.MealEnergyDataHolder;
import com.elrora.data.dataholders.MeasureEventDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MealPageDataLoader extends DataLoader<MealPageDataLoader.LoaderInputData,MealPageDataLoader.LoaderOutputData> {
	public static class LoaderInputData extends DataLoader.LoaderInputData{
		private final DayDefinitions mealType;
		/**
		 * Only the Calendar's instant is handed to the base class; mealType stays private but is
		 * readable from doInBackground because the class is nested.
		 */
		public LoaderInputData(DayDefinitions mealType, Calendar currentDate) {
			super(currentDate.getTime());
			this.mealType = mealType;
		}
	}

	/**
	 * Being a non-static inner class, an instance needs an enclosing loader, which is why it is
	 * created inside doInBackground.
	 */
	public final class LoaderOutputData {
		public final List<MeasureEventDataHolder> meals;
		public final Map<String, List<FoodItemDishMealDataHolder>> mealFoodItems;
		public final double totalEnergy;
		public final FoodCompositionDataHolder foodComposition;
		public final float desiredMacronutrientDistributionFat;
		public final float desiredMacronutrientDistributionProtein;
		public final float desiredMacronutrientDistributionCarbs;
		public final UnitDataHolder foodWeightUnit;
		public final UnitDataHolder foodEnergyUnit;

		public LoaderOutputData(double totalEnergy, List<MeasureEventDataHolder> meals,
								Map<String, List<FoodItemDishMealDataHolder>> mealFoodItemsData,
								FoodCompositionDataHolder foodComposition,
								float desiredMacronutrientDistributionFat,
								float desiredMacronutrientDistributionProtein,
								float desiredMacronutrientDistributionCarbs,
								UnitDataHolder foodWeightUnit,
								UnitDataHolder foodEnergyUnit) {
			this.meals = meals;
			this.mealFoodItems = mealFoodItemsData;
			this.totalEnergy = totalEnergy;
			this.foodComposition = foodComposition;
			this.desiredMacronutrientDistributionFat = desiredMacronutrientDistributionFat;
			this.desiredMacronutrientDistributionProtein = desiredMacronutrientDistributionProtein;
			this.desiredMacronutrientDistributionCarbs = desiredMacronutrientDistributionCarbs;
			this.foodWeightUnit = foodWeightUnit;
			this.foodEnergyUnit = foodEnergyUnit;
		}
	}
	public MealPageDataLoader(DataLoaderListener<LoaderOutputData> resultListener,
							  PatientDBHelper patientDB, View... progressIndicators) {
		super(patientDB, resultListener, progressIndicators);

	}



	@Override
	protected LoaderOutputData doInBackground(LoaderInputData... params) {
		DayDefinitions mealType = params[0].mealType;
		Date currentDate = params[0].currentDate;

		double totalEnergy = 0d;
		final FoodCompositionDataHolder foodComposition = new FoodCompositionDataHolder();
		final List<MeasureEventDataHolder> meals = new ArrayList<>();
		final Map<String, List<FoodItemDishMealDataHolder>> mealFoodItems = new HashMap<>();

		// Both bounds come from the same input date, so the query covers exactly one calendar day
		// as DataUtils defines it.
		final Date startOfDay = DataUtils.getStartDayTime(currentDate);
		final Date endOfDay = DataUtils.getEndDayTime(currentDate);

		List<MeasureEventDataHolder> allMeals = patientDB.selectMeasureEvent(startOfDay,endOfDay);
		if(isCancelled()){
			return null;
		}
		// get all meals for this date and match with food items
		final HashMap<String, MealEnergyDataHolder> mealEnergies = patientDB.getEnergyList(startOfDay,endOfDay);
		// Meals of other types are skipped but still reach the cancellation check at the end of
		// each pass.
		for(MeasureEventDataHolder meal : allMeals) {
			// This comparison uses the meal's original tagName, so it must run before that field
			// is overwritten below.
			if (mealType.equals(DayDefinitions.getTypeByTagName(meal.tagName))) {

				// if the meal is empty, then this method will not find any food items for the meal
				final List<FoodItemDishMealDataHolder> items = patientDB.getFoodItemsForMeasureEvent(meal.id);
				// Null when no energy has been calculated for this meal; the total then simply
				// gets nothing added for it.
				final MealEnergyDataHolder mealEnergy = mealEnergies.get(meal.id);
				if(isCancelled()){
					return null;
				}
				// for each meal that can be found in this day, get the food items and my dishes
				items.addAll(patientDB.getMyDishesForMeasureEvent(meal.id));

				// store the meal in a list and use tag-name as ID
				meals.add(meal);
				// The same holder object was just added to meals, so the listed meal now carries
				// its id as tagName, and callers can use that tagName as the key into
				// mealFoodItems.
				meal.tagName = meal.id;

				// store the food items belonging to this meal in a list and use tag-name as ID
				mealFoodItems.put(meal.tagName, items);

				if(isCancelled()){
					return null;
				}

				// update the overall composition of food for the day
				DataUtils.updateFoodComposition(foodComposition,items);

				// get the sum of energy for the whole day
				if(mealEnergy != null){
					// Example: two matching meals with stored energies 300 and 450 give 750, and a
					// third meal without an entry leaves it at 750.
					totalEnergy = totalEnergy + mealEnergy.energy;
				}
			}
			if(isCancelled()){
				return null;
			}
		}

		// Each setting value is read from the database and narrowed to float; the three are passed
		// on as read and are not checked to add up to any total.
		float desiredMacronutrientDistributionFat = (float) patientDB.selectSetting(SettingType.MacronutrientDistributionPercentageFat);
		if(isCancelled()){
			return null;
		}
		float desiredMacronutrientDistributionProtein = (float) patientDB.selectSetting(SettingType.MacronutrientDistributionPercentageProtein);
		if(isCancelled()){
			return null;
		}
		float desiredMacronutrientDistributionCarbs = (float) patientDB.selectSetting(SettingType.MacronutrientDistributionPercentageCarboHydrates);
		if(isCancelled()){
			return null;
		}
		UnitDataHolder foodWeightUnit = patientDB.getUnit(Units.Gram);
		if(isCancelled()){
			return null;
		}
		UnitDataHolder foodEnergyUnit = patientDB.getMeasurementTypeUnit(MeasurementType.FoodEnergy);
		if(isCancelled()){
			return null;
		}
		return new LoaderOutputData(totalEnergy,meals,mealFoodItems,foodComposition,
				desiredMacronutrientDistributionFat,
				desiredMacronutrientDistributionProtein,
				desiredMacronutrientDistributionCarbs,
				foodWeightUnit, foodEnergyUnit);
	}
}
