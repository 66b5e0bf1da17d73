package com.elrora.mmm.dataloaders;

import android.view.View;

import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.Units;
import com.elrora.data.WeekDay;
import com.elrora.data.dataholders.MetsRegimeItemDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;

import java.util.List;

public class ExercisePlanPageDataLoader extends DataLoader<ExercisePlanPageDataLoader.LoaderInputData, ExercisePlanPageDataLoader.LoaderOutputData>
{
    /**
     * Constructor
     * @param patientDB
     *  The patient database to load data from
     * @param resultsListener
     *  The listener for results from the data loader
     * @param progressIndicator
     *  A progress indicator element
     */
    public ExercisePlanPageDataLoader(PatientDBHelper patientDB, DataLoaderListener<LoaderOutputData> resultsListener, View progressIndicator)
    {
        super(patientDB, resultsListener, progressIndicator);
    }

    @Override
    protected LoaderOutputData doInBackground(LoaderInputData...params)
    {
        // Stays null if any cancellation check trips.
        LoaderOutputData result = null;
        WeekDay weekDay = params[0].weekDay;

        // Get planned exercises for selected weekday
        List<MetsRegimeItemDataHolder> exercises = patientDB.selectMetsRegimeItems(weekDay);
        if(!isCancelled())
        {
            // Get total scheduled number of exercises
            int totalScheduledExercises = 0;
            // Counts plan items across every weekday, with one query per day. A cancel breaks out
            // early, and the check below then discards the partial count.
            for(WeekDay w : WeekDay.values())
            {
                totalScheduledExercises += patientDB.selectMetsRegimeItems(w).size();
                if(isCancelled())
                {
                    break;
                }
            }
            if(!isCancelled())
            {
                // Get according steps goal
                int stepCount = (int)patientDB.selectMeasurementTypeGoal(MeasurementType.PedometerSteps, weekDay);
                if(!isCancelled())
                {
                    // Get kcal unit
                    UnitDataHolder energyUnit = patientDB.getUnit(Units.KiloCalorie);
                    if(!isCancelled())
                    {
                        // Get kcal for steps
                        double stepsEnergyKcal = patientDB.getStepsEnergyExpenditure(stepCount);
                        if(!isCancelled())
                        {
                            // Calculate total energy
                            double totalEnergy = 0.0;
                            // Total is the plan items' energy plus the goal steps' energy.
                            // Example: items of 200 and 100 kcal plus 150 kcal for steps give 450
                            // kcal.
                            for (MetsRegimeItemDataHolder metsItem : exercises)
                                totalEnergy += metsItem.energyExpenditure;
                            totalEnergy += stepsEnergyKcal;

                            // stepCount carries the weekday's steps goal. This loader always
                            // passes 0 as stepCountGoal.
                            result = new LoaderOutputData(exercises, stepCount, stepsEnergyKcal, 0, energyUnit, totalEnergy, totalScheduledExercises);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Container for the data needed by this loader
     */
    public static class LoaderInputData
    {
        /**
         * The weekday to load the exercise plan for
         */
        private final WeekDay weekDay;

        /**
         * Constructor
         * @param weekDay The currently selected weekDay
         */
        public LoaderInputData(WeekDay weekDay)
        {
            // Read directly by the outer loader; a private field of a nested class is visible to
            // it.
            this.weekDay = weekDay;
        }
    }

    /**
     * Container for the data loaded by this loader
     */
    public final class LoaderOutputData
    {
        /**
         * The planned exertition
         */
        public final List<MetsRegimeItemDataHolder> exercises;

        /**
         * The number of steps planned
         */
        public final int stepCount;

        /**
         * Task goal settings
         */
        public final int stepCountGoal;

        /**
         * The estimated energy burnt when exercising according to plan
         */
        public final double totalEnergy;

        /**
         * The estimated energy burnt by the planned steps
         */
        public final double stepsEnergyKcal;

        /**
         * The exercise energy measurement unit
         */
        public final UnitDataHolder energyUnit;

        /**
         * The number of exercise items scheduled (for all of the week)
         */
        public final int totalScheduledExercises;

        /**
         * Argument order differs from field order: stepsEnergyKcal is third, stepCountGoal fourth.
         */
        public LoaderOutputData(List<MetsRegimeItemDataHolder> exercises, int stepCount, double stepsEnergyKcal,
                                int stepCountGoal, UnitDataHolder energyUnit, double totalEnergy, int totalScheduledExercises)
        {
            this.exercises = exercises;
            this.stepCount = stepCount;
            this.stepsEnergyKcal = stepsEnergyKcal;
            this.energyUnit = energyUnit;
            this.totalEnergy = totalEnergy;
            this.totalScheduledExercises = totalScheduledExercises;
            this.stepCountGoal = stepCountGoal;
        }
    }
}
