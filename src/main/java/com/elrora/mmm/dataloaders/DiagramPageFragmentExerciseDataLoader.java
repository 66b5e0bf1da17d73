/*
 * Builds an exercise summary over a window of days that ends on the input date. Optionally it
 * takes each day's summed energy expenditure. It then walks the window day by day, adding up steps
 * against step goals, scheduled regime exercises against recorded ones, and the energy of each.
 * Restricted users get random and fixed sample figures instead, with only the units read from the
 * database. A cancelled task returns null after any database read.
 */
package com.elrora.mmm.dataloaders;

import android.view.View;

import com.elrora.data.DataUtils;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.SettingType;
import com.elrora.data.Units;
import com.elrora.data.WeekDay;
import com.elrora.data.dataholders.MetsItemDataDataHolder;
import com.elrora.data.dataholders.MetsRegimeItemDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.data.dataholders.ValueDataHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class DiagramPageFragmentExerciseDataLoader extends DiagramPageFragmentDataLoader
											<
											DiagramPageFragmentExerciseDataLoader.LoaderInputData
											, DiagramPageFragmentExerciseDataLoader.LoaderOutputData
											>
{

	public DiagramPageFragmentExerciseDataLoader(
			PatientDBHelper patientDB
			, DataLoaderListener<LoaderOutputData> listener
			, View progressIndicator)
	{
		super(patientDB, listener, progressIndicator);
	}

	@Override
	protected DiagramPageFragmentExerciseDataLoader.LoaderOutputData doInBackground(
			DiagramPageFragmentExerciseDataLoader.LoaderInputData... params)
	{
		int daysToLoad = params[0].daysToLoad;
		boolean loadenergyValues = params[0].loadenergyValues;
		Date endDate = params[0].currentDate;
		DiagramPageFragmentExerciseDataLoader.LoaderOutputData result = null;
		boolean restrictedUser = params[0].restrictedUser;

		Calendar startDate = Calendar.getInstance();
		int stepsWalked = 0;
		int stepGoal = 0;
		ArrayList<Float> energyValues = null;
		int scheduledExercises = 0;
		int performedExercises = 0;
		double scheduledExerciseEnergy = 0;
		double scheduledStepsEnergy = 0;
		double performedExerciseEnergy = 0;
		double performedStepsEnergy = 0;
		boolean hasExerciseGoals = false;

		startDate.setTime(endDate);
		// This uses the same inclusive window as the other loaders: daysToLoad 1 starts and ends
		// on the input date.
		startDate.add(Calendar.DATE, -daysToLoad + 1);
		Calendar currentDate = (Calendar) startDate.clone();

		if(restrictedUser)
		{
			// Restricted users get generated sample data instead of their own
			Random random = new Random();
			// Thirty Gaussian values with mean 900 and spread 200, whatever daysToLoad is. The
			// fixed figures that follow fill, in order, scheduled 19 and performed 14 exercises,
			// 2.4 km, 43000 of 60000 steps, an average of 1000, a scheduled total of 5000 and a
			// performed total of 4000, with goals set.
			ArrayList<Float> sampleEnergyValues = new ArrayList<Float>(30);
			for(int t = 0; t < 30; t++)
				sampleEnergyValues.add(900f + 200f * (float) random.nextGaussian());

			result = new LoaderOutputData(sampleEnergyValues
					, 19, 14
					, 2.4
					, 43000, 60000
					, 1000, 5000
					, 4000, true
					, patientDB.getUnit(Units.KiloCalorie), patientDB.getUnit(Units.Percent)
					, patientDB.getUnit(Units.Kilometer));
		}
		else
		{
			if(loadenergyValues)
			{
				final List<ValueDataHolder> sumEnergies = patientDB.selectDailySumEnergyExpenditure(
						DataUtils.getStartDayTime(startDate.getTime())
						, DataUtils.getEndDayTime(endDate));

				energyValues =  new ArrayList<Float>(daysToLoad);
				// This reads one entry per day by index, so the list must hold at least daysToLoad
				// entries; a shorter one throws IndexOutOfBoundsException.
				for(int t = 0; t < daysToLoad; t++)
					energyValues.add((float)sumEnergies.get(t).value);
			}

			// When loadenergyValues is false, energyValues stays null in the output.
			if(isCancelled())
				return result;

			UnitDataHolder exerciseEnergyUnit = patientDB.getUnit(Units.KiloCalorie);
			if(isCancelled())
				return result;

			UnitDataHolder percentUnit = patientDB.getUnit(Units.Percent);
			if(isCancelled())
				return result;

			UnitDataHolder kilometerUnit = patientDB.getUnit(Units.Kilometer);
			if(isCancelled())
				return result;

			double strideLengthKilometer = DataUtils.convertValue(
					patientDB.selectSetting(SettingType.Stridelength),
					Units.Meter, Units.Kilometer);
			if(isCancelled())
				return result;

			int walkDays = 0;
			// currentDate starts at the window's first day and moves one day at the end of each
			// pass.
			for(int t = 0; t < daysToLoad; t++)
			{
				int steps = patientDB.selectDailySumSteps(currentDate.getTime()).numberOfSteps;
				int goal = (int) patientDB.selectPedometerStepGoal(getWeekDay(currentDate));
				if(isCancelled())
					return result;

				stepGoal = stepGoal + goal;
				stepsWalked = stepsWalked + steps;
				// Goals are present if any day has a positive step goal or any scheduled regime
				// item.
				hasExerciseGoals |= goal > 0;

				if(isCancelled())
					return result;

				// Scheduled step energy is taken at the end of the day, while performed step
				// energy below uses currentDate's own time of day.
				scheduledStepsEnergy += patientDB.getStepsEnergyExpenditure(
						goal
						, DataUtils.getEndDayTime(currentDate.getTime()));

				if(isCancelled())
					return result;

				performedStepsEnergy += patientDB.getStepsEnergyExpenditure(
						steps
						, currentDate.getTime());

				if(isCancelled())
					return result;

				List<MetsRegimeItemDataHolder> regimeItems = patientDB.selectMetsRegimeItems(getWeekDay(currentDate));
				if(isCancelled())
					return result;

				List<MetsItemDataDataHolder> items = patientDB.selectMyMetsData(
						DataUtils.getStartDayTime(currentDate.getTime())
						, DataUtils.getEndDayTime(currentDate.getTime()));

				hasExerciseGoals |= regimeItems.size() > 0;
				performedExercises += items.size();
				scheduledExercises += regimeItems.size();

				if(isCancelled())
					return result;

				for(MetsRegimeItemDataHolder rh : regimeItems)
					scheduledExerciseEnergy += rh.energyExpenditure;

				for(MetsItemDataDataHolder rh : items)
					performedExerciseEnergy += rh.energyExpenditure;

				// A day counts as active if it has any recorded exercise or any steps.
				if(items.size() > 0 || steps > 0)
					walkDays++;

				currentDate.add(Calendar.DATE, 1);
			}

			// The average is taken per active day, not per day in the window: 600 exercise plus
			// 300 step energy over 3 active days gives 300. No active days gives 0 instead of
			// dividing by zero.
			result = new LoaderOutputData(energyValues
					, scheduledExercises, performedExercises
					, stepsWalked * strideLengthKilometer
					, stepsWalked, stepGoal
					, walkDays == 0 ? 0 : (performedExerciseEnergy + performedStepsEnergy) / walkDays
					, scheduledExerciseEnergy + scheduledStepsEnergy
					, performedExerciseEnergy + performedStepsEnergy, hasExerciseGoals
					, exerciseEnergyUnit, percentUnit, kilometerUnit);
		}
		return result;
	}

	/**
	 * Maps Calendar's day of week to WeekDay. Any value not listed, Monday included, falls to the
	 * default Monday.
	 */
	private static WeekDay getWeekDay(Calendar currentDate)
	{
		switch(currentDate.get(Calendar.DAY_OF_WEEK))
		{
			case Calendar.SUNDAY:
				return WeekDay.Sunday;
			case Calendar.TUESDAY:
				return WeekDay.Tuesday;
			case Calendar.WEDNESDAY:
				return WeekDay.Wednesday;
			case Calendar.THURSDAY:
				return WeekDay.Thursday;
			case Calendar.FRIDAY:
				return WeekDay.Friday;
			case Calendar.SATURDAY:
				return WeekDay.Saturday;
			default:
				return WeekDay.Monday;
		}
	}

	public static class LoaderInputData extends DiagramPageFragmentDataLoader.LoaderInputData
	{
		public final boolean loadenergyValues;

		public LoaderInputData(Date currentDate, int daysToLoad, boolean loadenergyValues, boolean restrictedUser)
		{
			super(currentDate, daysToLoad, restrictedUser);
			this.loadenergyValues = loadenergyValues;
		}
	}

	/**
	 * The same fields hold either the summed real data or the restricted-user sample. energyValues
	 * may be null when energy values were not requested.
	 */
	public static class LoaderOutputData
	{
		public final ArrayList<Float> energyValues;
		public final int scheduledExercises;
		public final int performedExercises;
		public final double kilometerWalked;
		public final int stepsWalked;
		public final int stepGoal;
		public final double averageExerciseEnergyPerDay;
		public final double scheduledTotalEnergy;
		public final double performedTotalEnergy;
		public final boolean hasExerciseGoals;
		public final UnitDataHolder exerciseEnergyUnit;
		public final UnitDataHolder percentUnit;
		public final UnitDataHolder kilometerUnit;

		public LoaderOutputData(ArrayList<Float> energyValues
				, int scheduledExercises, int performedExercises
				, double kilometerWalked, int stepsWalked, int stepGoal
				, double averageExerciseEnergyPerDay
				, double scheduledTotalEnergy, double performedTotalEnergy
				, boolean hasExerciseGoals
				, UnitDataHolder exerciseEnergyUnit
				, UnitDataHolder percentUnit, UnitDataHolder kilometerUnit)
		{
			this.energyValues = energyValues;
			this.scheduledExercises = scheduledExercises;
			this.performedExercises = performedExercises;
			this.kilometerWalked= kilometerWalked;
			this.stepsWalked = stepsWalked;
			this.stepGoal = stepGoal;
			this.averageExerciseEnergyPerDay = averageExerciseEnergyPerDay;
			this.scheduledTotalEnergy = scheduledTotalEnergy;
			this.performedTotalEnergy = performedTotalEnergy;
			this.hasExerciseGoals = hasExerciseGoals;
			this.exerciseEnergyUnit = exerciseEnergyUnit;
			this.percentUnit = percentUnit;
			this.kilometerUnit = kilometerUnit;
		}
	}
}
