/*
 * Loads the goal settings for the goals page: weight and blood-glucose goal limits with their
 * enabled flags, the weekly weight rate, the calorie limit, exercise and weekly step goal counts,
 * and the display units. doInBackground takes no input, runs each patientDB query in turn with an
 * isCancelled check between them, and returns null if cancelled; otherwise it packs the values
 * into the inner LoaderOutputData.
 */
package com.elrora.mmm.dataloaders;

import android.view.View;

import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.Units;
import com.elrora.data.dataholders.OutputVarGoalDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;

public class GoalsPageDataLoader extends DataLoader<Void, GoalsPageDataLoader.LoaderOutputData> {

	/**
	 * goalWeight and bgControlGoal are the upper limits of their goal ranges; weekRateWeight is
	 * taken from the weight goal holder.
	 */
	public final class LoaderOutputData {
		public final double maxAllowedCalorieIntake;
		public final double stepCounterCount;
		public final double exercisesCount;
		public final double goalWeight;
		public final double bgControlGoal;
		public final double weekRateWeight;
		public final UnitDataHolder weightUnit;
		public final UnitDataHolder percentUnit;
		public final UnitDataHolder foodEnergyUnit;
		public final boolean weightGoalEnabled;
		public final boolean bgControlGoalEnabled;

		/**
		 * Parameters run in a different order from the fields, starting with the three units, so
		 * callers must follow this signature.
		 */
		public LoaderOutputData(UnitDataHolder weightUnit,
				UnitDataHolder percentUnit,
				UnitDataHolder foodEnergyUnit,
				double weekRateWeight,
				double goalWeight,
				double maxAllowedCalorieIntake,
				double exercisesCount,
				double stepCounterCount,
				double bgControlGoal,
				boolean weightGoalEnabled,
				boolean bgControlGoalEnabled) {
			this.weightUnit = weightUnit;
			this.percentUnit = percentUnit;
			this.foodEnergyUnit = foodEnergyUnit;
			this.weekRateWeight = weekRateWeight;
			this.goalWeight = goalWeight;
			this.maxAllowedCalorieIntake = maxAllowedCalorieIntake;
			this.exercisesCount = exercisesCount;
			this.stepCounterCount = stepCounterCount;
			this.bgControlGoal = bgControlGoal;
			this.weightGoalEnabled = weightGoalEnabled;
			this.bgControlGoalEnabled = bgControlGoalEnabled;
		}
	}

	public GoalsPageDataLoader(
			DataLoaderListener<LoaderOutputData> resultListener,
			PatientDBHelper patientDB,
			View... progressIndicators) {
		super(patientDB, resultListener, progressIndicators);
	}

	@Override
	protected LoaderOutputData doInBackground(Void... params) {
		OutputVarGoalDataHolder weightOutputVarGoalDataHolder;
		OutputVarGoalDataHolder bloodGlucoseOutputVarGoalDataHolder;
		// Fetched first because the weight goal limits are requested in this unit; blood-glucose
		// limits are requested in millimoles per litre regardless of settings.
		UnitDataHolder weightUnit = patientDB.getMeasurementTypeUnit(MeasurementType.Weight);

		if (isCancelled()) return null;

		weightOutputVarGoalDataHolder = patientDB.selectOutputGoalLimits(MeasurementType.Weight, weightUnit.getUnit());

		if (isCancelled()) return null;

		bloodGlucoseOutputVarGoalDataHolder = patientDB.selectOutputGoalLimits(MeasurementType.AllBloodGlucose, Units.MillimolPerLiter);

		if (isCancelled()) return null;

		// Called without a date, unlike the food page loader, which asks for the limit on a given
		// day.
		double maxAllowedCalorieIntake = patientDB.selectMaxAllowedCalorieIntake();

		if (isCancelled()) return null;

		double exercisesCount = patientDB.selectTotalNumberOfExercisesInRegime();

		if (isCancelled()) return null;

		double stepCounerCount = patientDB.selectTotalNumberOfWeeklyStepGoals();

		if (isCancelled()) return null;

		UnitDataHolder foodEnergyUnit = patientDB.getMeasurementTypeUnit(MeasurementType.FoodEnergy);

		if (isCancelled()) return null;

		// The percent unit is queried here, after the last cancellation check.
		return new LoaderOutputData(weightUnit,
				patientDB.getUnit(Units.Percent),
				foodEnergyUnit,
				weightOutputVarGoalDataHolder.getWeekRate(),
				weightOutputVarGoalDataHolder.upperLimit,
				maxAllowedCalorieIntake,
				exercisesCount,
				stepCounerCount,
				bloodGlucoseOutputVarGoalDataHolder.upperLimit,
				weightOutputVarGoalDataHolder.isEnabled(),
				bloodGlucoseOutputVarGoalDataHolder.isEnabled());
	}
}
