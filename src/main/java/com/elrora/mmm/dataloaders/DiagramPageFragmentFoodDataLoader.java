/*
 * Builds the data for a food energy diagram covering the daysToLoad days that end with the given
 * date, off the UI thread. doInBackground reads only the first input object. It returns one of two
 * results. For a restricted user it generates random daily energy values and fixed macronutrient
 * figures. Otherwise it reads, from the patient database, per-day energy totals, the average
 * intake over days that have entries, and the calorie limit. Unless loadenergyValues is set, it
 * also reads the logged food composition and the desired macronutrient percentages. It returns
 * null as soon as the task is cancelled.
 */
package com.elrora.mmm.dataloaders;

import android.view.View;

import com.elrora.data.DataUtils;
import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.SettingType;
import com.elrora.data.Units;
import com.elrora.data.dataholders.EnergyDataHolder;
import com.elrora.data.dataholders.FoodCompositionDataHolder;
import com.elrora.data.dataholders.FoodItemDishMealDataHolder;
import com.elrora.data.dataholders.MealEnergyDataHolder;
import com.elrora.data.dataholders.MeasureEventDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.mmm.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class DiagramPageFragmentFoodDataLoader extends
		DiagramPageFragmentDataLoader<DiagramPageFragmentFoodDataLoader.LoaderInputData, DiagramPageFragmentFoodDataLoader.LoaderOutputData> {

	/**
	 * Input that adds one flag to the shared date and day-count input: when loadenergyValues is
	 * true, the food composition and the desired macronutrient percentages are not read, so the
	 * result keeps an empty composition and zero percentages.
	 */
	public static class LoaderInputData extends DiagramPageFragmentDataLoader.LoaderInputData {
		public final boolean loadenergyValues;
		
		public LoaderInputData(Date aCurrentDate, int aDaysToLoad, boolean aLoadenergyValues,
				boolean aRestrictedUser) {
			super(aCurrentDate, aDaysToLoad, aRestrictedUser);
			loadenergyValues = aLoadenergyValues;
		}
		
	}
	
	/**
	 * Result handed to the listener; the fields are final, but the list and holder objects are
	 * passed on as they are.
	 */
	public static class LoaderOutputData {
		public final ArrayList<Float> energyValues;
		public final double averageMaxAllowedCalorieIntake;
		public final double averageEnergy;
		public final FoodCompositionDataHolder foodComposition;
		public final float desiredMacronutrientDistributionFat;
		public final float desiredMacronutrientDistributionProtein;
		public final float desiredMacronutrientDistributionCarbs;
		public final UnitDataHolder foodEnergyUnit;
		public final UnitDataHolder percentUnit;
		
		public LoaderOutputData(ArrayList<Float> aEnergyValues,
				double aAverageMaxAllowedCalorieIntake,
				double aAverageEnergy,
				FoodCompositionDataHolder aFoodComposition,
				float aDesiredMacronutrientDistributionFat,
				float aDesiredMacronutrientDistributionProtein,
				float aDesiredMacronutrientDistributionCarbs,
				UnitDataHolder aFoodEnergyUnit,
				UnitDataHolder aPercentUnit) {
			energyValues = aEnergyValues;
			averageMaxAllowedCalorieIntake = aAverageMaxAllowedCalorieIntake;
			averageEnergy = aAverageEnergy;
			foodComposition = aFoodComposition;
			desiredMacronutrientDistributionFat = aDesiredMacronutrientDistributionFat;
			desiredMacronutrientDistributionProtein = aDesiredMacronutrientDistributionProtein;
			desiredMacronutrientDistributionCarbs = aDesiredMacronutrientDistributionCarbs;
			foodEnergyUnit = aFoodEnergyUnit;
			percentUnit = aPercentUnit;
		}
		
	}
	
	public DiagramPageFragmentFoodDataLoader(PatientDBHelper aPatientDB,
			DataLoaderListener<LoaderOutputData> aListener, View aProgressIndicator) {
		super(aPatientDB, aListener, aProgressIndicator);
	}

	@Override
	protected LoaderOutputData doInBackground(
			DiagramPageFragmentFoodDataLoader.LoaderInputData... aParams) {
		// Only the first element of the varargs array is read; any further inputs are ignored.
		final int daysToLoad = aParams[0].daysToLoad;
		final boolean loadenergyValues = aParams[0].loadenergyValues;
		final Date currentDate = aParams[0].currentDate;
		final boolean restrictedUser = aParams[0].restrictedUser;
		FoodCompositionDataHolder foodComposition = new FoodCompositionDataHolder();
		UnitDataHolder foodEnergyUnit;
		UnitDataHolder percentUnit;
		float desiredMacronutrientDistributionFat = 0;
		float desiredMacronutrientDistributionProtein = 0;
		float desiredMacronutrientDistributionCarbs = 0;
		
		Calendar endDate = Calendar.getInstance();
		double averageMaxAllowedCalorieIntake = 0;
		ArrayList<Float> energyValues = new ArrayList<Float>(daysToLoad);
		
		//set default date and initiate values.
		endDate.setTimeInMillis(DataUtils.getEndDayTime(currentDate).getTime());
		
		// The range spans daysToLoad calendar days ending with currentDate, e.g. daysToLoad 7
		// gives the start of the day six days before through the end of currentDate.
		Calendar startDate = (Calendar) endDate.clone();
		startDate.add(Calendar.DAY_OF_MONTH, (-daysToLoad)+1);
		startDate.setTimeInMillis(DataUtils.getStartDayTime(startDate.getTime()).getTime());
		// Day cursor used by the per-day loop; each pass moves it forward by one day.
		Calendar tmpDate = (Calendar) startDate.clone();
		
		double averageEnergy = 0;
		int days = 0;
		
		// Each cancellation check returns null, which ends the work before the next database read.
		if(isCancelled())
		return null;
		
		// Restricted users get no database energy data; only the two unit lookups touch the
		// database.
		if (restrictedUser) {
		
			energyValues = new ArrayList<Float>(30);
			
			Random random = new Random();
		
			//Food and macronutrients
			double averageCarb = 30.0;
			desiredMacronutrientDistributionCarbs = 20;
			double averageFat = 40.0;
			desiredMacronutrientDistributionFat = 40;
			// The protein share is what remains of 100 after carbs and fat, 100 - (30 + 40) = 30,
			// so the three shares add up to the total of 100 set below.
			double averageProt = 100.0 - (averageCarb+averageFat);
			desiredMacronutrientDistributionProtein = 40;
		
			double averageEnergyIntake = 2000; 
		
			foodComposition.addCarbEnergy(averageCarb);
			foodComposition.addFatEnergy(averageFat);
			foodComposition.addProtEnergy(averageProt);
			foodComposition.addTotalEnergy(100);
		
			// Always 30 values regardless of daysToLoad, each drawn from a normal distribution
			// with mean 2000 and standard deviation 300.
			for (int i = 0; i < 30; i ++) {
				//Make up Energy
				energyValues.add((float) averageEnergyIntake + 300f * (float) random.nextGaussian());
			
			}
			// The calorie limit is 2000 and the average energy is 2000 + 2000 * 0.05 = 2100; here
			// the energy unit is always kilocalories, not the unit set for the food energy
			// measurement type.
			return new LoaderOutputData(energyValues, averageEnergyIntake, averageEnergyIntake+averageEnergyIntake*0.05, foodComposition, desiredMacronutrientDistributionFat, desiredMacronutrientDistributionProtein, desiredMacronutrientDistributionCarbs, patientDB.getUnit(Units.KiloCalorie), patientDB.getUnit(Units.Percent));
		}
		else {
			// Sum of food energy over the whole range; it is divided later by the number of days
			// that have entries.
			averageEnergy = patientDB.getTotalFoodEnergy(startDate.getTime(), endDate.getTime());

			if(isCancelled())
			return null;

			//read food data
			Map<String, MealEnergyDataHolder> allFoodLevels = patientDB.getEnergyList(startDate.getTime(), endDate.getTime());

			if(isCancelled())
			return null;

			float energy;
			boolean daysHasData;
			// For each day it scans every energy entry, so the cost grows with days times entries.
			for(int i = 0;i < daysToLoad;i++) {
				daysHasData = false;
				energy = 0f;
				for(EnergyDataHolder foodLevel : allFoodLevels.values()) {
					// An entry belongs to the current day when its start-of-day time is zero days
					// from the cursor.
					int daysBetween = Utils.daysBetween(tmpDate.getTime(), DataUtils.getStartDayTime(foodLevel.dtTm));
					if(daysBetween == 0) {
						daysHasData = true;
						energy += foodLevel.energy;
					}
					if(isCancelled())
					return null;
				}

				// Days with no entries are not counted, so they do not pull the average down.
				if(daysHasData)
				days++;
				// A day without entries still adds 0, so the list always holds exactly daysToLoad
				// values, oldest day first.
				energyValues.add(energy);
				tmpDate.add(Calendar.DAY_OF_YEAR, 1);
			}

			//read food and update macronutrient distribution graph.
			tmpDate = (Calendar) startDate.clone();
			//Determine if calorie limit should be displayed
			// The limit is read only for endDate and is used as the average for the whole range.
			averageMaxAllowedCalorieIntake = patientDB.selectMaxAllowedCalorieIntake(endDate.getTime());

			// Collects food items and the user's own dishes for every measure event in the range,
			// then folds them into the composition holder.
			if(!loadenergyValues) {
				List<FoodItemDishMealDataHolder> foodItems = new ArrayList<FoodItemDishMealDataHolder>();

				List<MeasureEventDataHolder> measurementEvents = patientDB.selectMeasureEvent(startDate.getTime(), endDate.getTime());
				for(MeasureEventDataHolder event : measurementEvents) {
					foodItems.addAll(patientDB.getFoodItemsForMeasureEvent(event.id));
					if(isCancelled())
					return null;
					foodItems.addAll(patientDB.getMyDishesForMeasureEvent(event.id));
					if(isCancelled())
					return null;
				}

				DataUtils.updateFoodComposition(foodComposition, foodItems);
			}

			if(!loadenergyValues) {
				// The desired percentages come from user settings and are narrowed to float.
				desiredMacronutrientDistributionFat = (float)patientDB.selectSetting(SettingType.MacronutrientDistributionPercentageFat);
				if(isCancelled())
				return null;
				desiredMacronutrientDistributionProtein = (float)patientDB.selectSetting(SettingType.MacronutrientDistributionPercentageProtein);
				if(isCancelled())
				return null;
				desiredMacronutrientDistributionCarbs = (float)patientDB.selectSetting(SettingType.MacronutrientDistributionPercentageCarboHydrates);
				if(isCancelled())
				return null;
			}

			// The energy unit follows the unit set for the food energy measurement type.
			foodEnergyUnit = patientDB.getMeasurementTypeUnit(MeasurementType.FoodEnergy);
			if(isCancelled())
			return null;
			percentUnit = patientDB.getUnit(Units.Percent);
			if(isCancelled())
			return null;

			// The average is total energy divided by days with data, e.g. 6000 over 3 such days in
			// a 7-day range gives 2000; with no such days it is 0, which avoids dividing by zero.
			return new LoaderOutputData(energyValues, averageMaxAllowedCalorieIntake, days > 0 ? (averageEnergy/days) : 0, foodComposition, desiredMacronutrientDistributionFat, desiredMacronutrientDistributionProtein, desiredMacronutrientDistributionCarbs, foodEnergyUnit, percentUnit);
		}
	}

}
