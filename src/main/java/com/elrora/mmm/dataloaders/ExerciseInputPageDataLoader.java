/*
 * Loads, in the background, everything the activity page shows for one date: that day's steps and
 * step energy, the step goal for its weekday, the weekday's exercise plan merged with the
 * activities actually logged, the kilocalorie unit, the energy expended and the planned energy.
 * doInBackground reads the date and live step count from its first input and queries the patient
 * database step by step. It checks isCancelled between queries and returns null as soon as the
 * task is cancelled. When the date is today, the live step count replaces the stored daily sum.
 * getWeekDay turns the date into the WeekDay that selects both the goal and the plan.
 */
package com.elrora.mmm.dataloaders;

import android.view.View;

import com.elrora.data.DataUtils;
import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.Units;
import com.elrora.data.WeekDay;
import com.elrora.data.dataholders.DailyStepsEnergyDataHolder;
import com.elrora.data.dataholders.MetsItemDataDataHolder;
import com.elrora.data.dataholders.MetsRegimeItemDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.data.dataholders.ValueDataHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Activity data loader
 */
public final class ExerciseInputPageDataLoader extends InputPageDataLoader<ExerciseInputPageDataLoader.LoaderInputData, ExerciseInputPageDataLoader.LoaderOutputData>
{
    /**
     * Constructor
     * @param addButton
     *  The add button of the Activity Page
     * @param patientDB
     *  The patient database
     * @param resultsListener
     *  The listener for results from the data loader
     * @param progressIndicator
     *  The progress indicator view of the Activity Page
     */
    public ExerciseInputPageDataLoader(View addButton, PatientDBHelper patientDB ,DataLoader.DataLoaderListener<LoaderOutputData> resultsListener, View progressIndicator)
    {
        // Hands every argument unchanged to InputPageDataLoader; this class declares no fields of
        // its own.
        super(addButton, patientDB, resultsListener, progressIndicator);
    }

    /**
     * Only params[0] is read, so callers must pass at least one LoaderInputData. A null result
     * means the task was cancelled at one of the checks below.
     */
    @Override
    protected LoaderOutputData doInBackground(LoaderInputData...params)
    {
        LoaderOutputData result = null;

        // Get input
        Date currentDate = params[0].currentDate;
        // The start and end of the chosen day bound the range queries below. The end time also
        // keys the daily step sum lookups.
        Date currentDateStartDayTime = DataUtils.getStartDayTime(currentDate);
        Date currentDateEndDayTime = DataUtils.getEndDayTime(currentDate);
        // The live count matters only when the chosen date is today; for any other date the stored
        // sum is used instead.
        int todayStepCount = params[0].currentStepCount;

        // Setup calendars
        Calendar today = Calendar.getInstance();
        Calendar currentDateCal = Calendar.getInstance();
        // The date is copied into a Calendar so that its year, month and day can be compared with
        // today's in the default time zone.
        currentDateCal.setTimeInMillis(currentDate.getTime());

        if(!isCancelled())
        {
            // Get current date step count
            DailyStepsEnergyDataHolder steps;
            // The time of day is ignored, so any instant on today's date counts as today.
            boolean currentDateIsToday = (currentDateCal.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
                currentDateCal.get(Calendar.MONTH) == today.get(Calendar.MONTH) &&
                currentDateCal.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH));
            if(currentDateIsToday)
            {
                // Energy is computed from the live count. The stored record contributes only its
                // measure event id, and the end-of-day time serves as the holder's date.
                double kcal = patientDB.getStepsEnergyExpenditure(todayStepCount);
                steps = new DailyStepsEnergyDataHolder(todayStepCount, kcal,
                    patientDB.selectDailySumSteps(currentDateEndDayTime).measureEventID,
                    currentDateEndDayTime);
            }
            else
            {
                steps = patientDB.selectDailySumSteps(currentDateEndDayTime);
            }
            // The goal comes from the date's weekday and is cast to int, dropping any fraction.
            if(!isCancelled())
            {
                // Get according steps goal
                int stepsGoal = (int)patientDB.selectMeasurementTypeGoal(MeasurementType.PedometerSteps, getWeekDay(currentDateCal));
                if(!isCancelled())
                {
                    // Get all performed physical activities
                    List<MetsItemDataDataHolder> performedActivities;
                    // Logged activities for the whole day. This list is consumed by the merge
                    // below, which removes matched entries from it.
                    performedActivities = patientDB.selectMyMetsData(currentDateStartDayTime, currentDateEndDayTime);
                    if(!isCancelled())
                    {
                        // Get total energy for current date
                        List<ValueDataHolder> energyExpenditures = patientDB.selectDailySumEnergyExpenditure(currentDateStartDayTime, currentDateEndDayTime);
                        if(!isCancelled())
                        {
                            // Calculate energy for todays steps
                            double todayStepsEnergy = 0;
                            // Only the first entry of the daily energy sum is used. A null or
                            // empty list leaves the value at zero.
                            if(energyExpenditures != null && energyExpenditures.size() > 0)
                            {
                                todayStepsEnergy = energyExpenditures.get(0).value;
                            }

                            // Calculate total exertition for the current date
                            double totalExertition = todayStepsEnergy;
                            // For today the stored step energy is swapped for the live one. For
                            // example, a stored total of 500 that includes 120 from stored steps,
                            // with 150 from live steps, gives 500 - 120 + 150 = 530.
                            if(currentDateIsToday)
                            {
                                totalExertition = todayStepsEnergy
                                    - patientDB.selectDailySumSteps(currentDateEndDayTime).energy
                                    + steps.energy;
                            }
                            if(!isCancelled())
                            {
                                // Starts as the sum of the plan's energies; the energy of the step
                                // goal is added after the merge.
                                double totaScheduledlEnergy = 0;

                                // Get the exercise plan for the current weekday
                                List<MetsRegimeItemDataHolder> exercisePlan = patientDB.selectMetsRegimeItems(getWeekDay(currentDateCal));

                                // Total Scheduled Energy
                                for (int i = 0; i < exercisePlan.size(); i++)
                                {
                                    totaScheduledlEnergy += exercisePlan.get(i).energyExpenditure;
                                }

                                // Allow exercisePlan duplicates with tracked exercises
                                List<Integer> handledScheduled = new ArrayList<Integer>();

                                // Add regime exercises that have corresponding MetsItemData
                                for (int i = 0; i < performedActivities.size(); i++)
                                {
                                    // Each plan entry can absorb at most one logged activity,
                                    // because handledScheduled records the indexes already filled.
                                    // Two logged activities with the same id therefore fill two
                                    // plan entries with that id, or the second is kept as an
                                    // extra.
                                    for (int j = 0; j < exercisePlan.size(); j++)
                                    {
                                        if(handledScheduled.contains(j))
                                            continue;

                                        if(performedActivities.get(i).id.equals(exercisePlan.get(j).id))
                                        {
                                            // The logged data is copied into the plan entry, and
                                            // the activity is removed so it is not appended again
                                            // below. The i-- stops the loop from skipping the
                                            // element that shifts into slot i: with [A, B] and A
                                            // matched, B moves to index 0 and is still checked.
                                            exercisePlan.get(j).copy(performedActivities.get(i));
                                            performedActivities.remove(i);
                                            i--;
                                            handledScheduled.add(j);
                                            break;
                                        }
                                    }
                                }

                                // Add the rest of the exercises
                                for (MetsItemDataDataHolder performedActivity : performedActivities)
                                {
                                    // Unmatched logged activities are appended after the plan
                                    // entries as new regime items. Their energy is not added to
                                    // the scheduled total; the next statement adds only the energy
                                    // of the step goal for this date.
                                    exercisePlan.add(new MetsRegimeItemDataHolder(performedActivity));
                                }

                                // Total scheduled energy
                                totaScheduledlEnergy += patientDB.getStepsEnergyExpenditure(
                                        (int) patientDB.selectMeasurementTypeGoal(MeasurementType.PedometerSteps, getWeekDay(currentDateCal)),
                                        currentDateCal.getTime());

                                if(!isCancelled())
                                {
                                    // Get Kcal unit
                                    UnitDataHolder energyUnit = patientDB.getUnit(Units.KiloCalorie);
                                    // The output is built only if the task is still live here, so
                                    // a late cancel still yields null.
                                    if(!isCancelled())
                                    {
                                        // Load completed
                                        result = new LoaderOutputData(steps, stepsGoal, exercisePlan, energyUnit,
                                            totalExertition, totaScheduledlEnergy);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    // Returns the WeekDay of the given date
    private static WeekDay getWeekDay(Calendar date)
    {
        // The seven cases cover every DAY_OF_WEEK value a Calendar returns. The Monday initial
        // value is there so the variable is definitely assigned.
        WeekDay weekDay = WeekDay.Monday;
        switch(date.get(Calendar.DAY_OF_WEEK))
        {
            case Calendar.MONDAY:
                weekDay = WeekDay.Monday;
                break;
            case Calendar.TUESDAY:
                weekDay = WeekDay.Tuesday;
                break;
            case Calendar.WEDNESDAY:
                weekDay = WeekDay.Wednesday;
                break;
            case Calendar.THURSDAY:
                weekDay = WeekDay.Thursday;
                break;
            case Calendar.FRIDAY:
                weekDay = WeekDay.Friday;
                break;
            case Calendar.SATURDAY:
                weekDay = WeekDay.Saturday;
                break;
            case Calendar.SUNDAY:
                weekDay = WeekDay.Sunday;
                break;
        }

        return weekDay;
    }

    /**
     * Container for all the data to load
     */
    public final class LoaderOutputData
    {
        /**
         * Daily steps and energy data
         */
        public final DailyStepsEnergyDataHolder steps;

        /**
         * List of the scheduled and performed activities
         */
        public final List<MetsRegimeItemDataHolder> exercises;

        /**
         * Energy unit data
         */
        public final UnitDataHolder energyUnit;

        /**
         * Energy data
         */
        public final double totalExerciseEnergy;

        /**
         * Energy data
         * Exercise + Steps
         */
        public final double totaScheduledlEnergy;

        /**
         * Task goal settings
         */
        public final int stepsGoal;

        /**
         * Stores the given references as they are, so exercises is the same list that
         * doInBackground merged. totalExerciseEnergy receives the day's total exertion.
         */
        public LoaderOutputData(DailyStepsEnergyDataHolder steps, int stepsGoal, List<MetsRegimeItemDataHolder> exercises,
                                UnitDataHolder energyUnit, double totalExerciseEnergy, double totaScheduledlEnergy)
        {
            this.steps = steps;
            this.exercises = exercises;
            this.energyUnit = energyUnit;
            this.totalExerciseEnergy = totalExerciseEnergy;
            this.totaScheduledlEnergy = totaScheduledlEnergy;
            this.stepsGoal = stepsGoal;
        }
    }

    /**
     * Container for the data needed when loading exertition pages
     */
    public static final class LoaderInputData extends DataLoader.LoaderInputData
    {
        /**
         * The step count for the current day
         */
        public final int currentStepCount;

        /**
         * Constructor
         * @param currentDate
         *  The Activity Page current date
         * @param currentStepCount
         *  The step count for the current day
         */
        public LoaderInputData(Date currentDate, int currentStepCount)
        {
            // The date goes to the base input class, where doInBackground reads it as currentDate.
            super(currentDate);
            this.currentStepCount = currentStepCount;
        }
    }
}
