/*
 * Loads everything the weight diagram page shows: the weight unit, the goal settings, the latest
 * measurement, a projected goal date, one chart point per day since the goal start, y-axis bounds
 * and an average weekly change. doInBackground reads the database step by step and checks
 * isCancelled between steps, returning null as soon as the task is cancelled. The unit is read
 * first because every later query takes its unit string. The results are packed into an immutable
 * LoaderOutputData and returned to the base loader, which was built with the result listener and
 * progress indicator.
 */
package com.elrora.mmm.dataloaders;

import android.annotation.SuppressLint;
import android.view.View;

import com.elrora.data.DataUtils;
import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.dataholders.OutputVarGoalDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.data.dataholders.ValueDataHolder;
import com.elrora.mmm.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class DiagramPageFragmentWeightDataLoader extends DiagramPageFragmentDataLoader<DiagramPageFragmentDataLoader.LoaderInputData, DiagramPageFragmentWeightDataLoader.LoaderOutputData> {
    /**
     * chartXData and chartYData share the same integer day keys, where key 1 is the goal start
     * day, so a key finds both the date and the value of that day's point.
     */
    public final class LoaderOutputData {
        public final double weekRateWeight, goalWeight, initialWeight, averageWeightLossPerWeek, min, max;
        public final Date startDate, goalDate;
        public final boolean canActivateGoal, enableGoal;
        public final HashMap<Integer, Date> chartXData;
        public final HashMap<Integer, Double> chartYData;

        public final int daysNumber;
        public final UnitDataHolder weightUnit;

        public LoaderOutputData(double weekRateWeight, double goalWeight, double initialWeight, Date startDate, Date goalDate, boolean canActivateGoal, boolean enableGoal, HashMap<Integer, Date> chartXData, HashMap<Integer, Double> chartYData, double min, double max, int daysNumber, UnitDataHolder weightUnit, double averageWeightLossPerWeek) {
            this.weekRateWeight = weekRateWeight;
            this.goalWeight = goalWeight;
            this.initialWeight = initialWeight;
            this.startDate = startDate;
            this.goalDate = goalDate;
            this.canActivateGoal = canActivateGoal;
            this.enableGoal = enableGoal;
            this.chartXData = chartXData;
            this.chartYData = chartYData;
            this.min = min;
            this.max = max;
            this.daysNumber = daysNumber;
            this.weightUnit = weightUnit;
            this.averageWeightLossPerWeek = averageWeightLossPerWeek;
        }
    }

    public DiagramPageFragmentWeightDataLoader(PatientDBHelper patientDBHelper, DataLoaderListener<LoaderOutputData> resultListener, View progressIndicator) {
        super(patientDBHelper, resultListener, progressIndicator);
    }

    /**
     * The lint check is suppressed because the chart maps use HashMap with Integer keys rather
     * than SparseArray.
     */
    @SuppressLint("UseSparseArrays")
    @Override
    protected LoaderOutputData doInBackground(DiagramPageFragmentDataLoader.LoaderInputData... values) {
        final UnitDataHolder weightUnit = patientDB.getMeasurementTypeUnit(MeasurementType.Weight);
        if (isCancelled()) return null;

        final OutputVarGoalDataHolder weightGoal = patientDB.selectOutputGoalLimits(MeasurementType.Weight, weightUnit.getUnit());
        if (isCancelled()) return null;
        final ValueDataHolder lastWeightValue = patientDB.selectLastValue(MeasurementType.Weight, weightUnit.getUnit());
        if (isCancelled()) return null;
        final Date dateOfCurrentWeight;
        {
            // With no weight recorded yet, the date of the current weight falls back to the goal
            // start date, copied through a Calendar into a separate Date object; weightGoal is
            // dereferenced here without a null check.
            if (lastWeightValue == null){
                final Calendar c = Calendar.getInstance();
                c.setTime(weightGoal.getStartDate());
                dateOfCurrentWeight = c.getTime();
            }
            else{
                dateOfCurrentWeight = lastWeightValue.getDate();
            }
        }

        if (isCancelled()) return null;
        final ValueDataHolder latestWeight = patientDB.selectLastValue(MeasurementType.Weight, weightUnit.getUnit());
        // When no measurement exists, the current weight falls back to the stored initial weight,
        // so the goal date and average below still get a value.
        final double currentWeight = latestWeight != null ? latestWeight.value : patientDB.selectInitialWeight(weightUnit.getUnit());
        if (isCancelled()) return null;
        final double weekRateWeight = weightGoal.getWeekRate();
        final double goalWeight = weightGoal.upperLimit;
        final double initialWeight = weightGoal.getInitialValue();
        final Date startDate = weightGoal.getStartDate();
        final boolean enableGoal = weightGoal.isEnabled();

        if (isCancelled()) return null;
        // The goal date is projected from the weekly rate, the current weight and its date, the
        // goal weight and the goal's latest change date.
        final Date goalDate = OutputVarGoalDataHolder
                .calculateEndDateOfUpperLimit(weekRateWeight, currentWeight, goalWeight, dateOfCurrentWeight, weightGoal.getLatestChangeDate());

        if (isCancelled()) return null;
        // chart
        final List<ValueDataHolder> historyData = patientDB
                .selectVarData(MeasurementType.Weight, weightUnit.getUnit(), DataUtils.getStartDayTime(startDate), DataUtils.getEndDayTime(new Date()));
        if (isCancelled()) return null;

        // The y-range starts at the initial weight and includes the goal weight only when the goal
        // is enabled, e.g. initial 90 and goal 80 give min 80 and max 90; the daily values below
        // can widen it further.
        double maxOfY = enableGoal ? Math.max(initialWeight, goalWeight) : initialWeight;
        double minOfY = enableGoal ? Math.min(initialWeight, goalWeight) : initialWeight;

        final HashMap<Integer, Date> xData;
        final HashMap<Integer, Double> yData;
        if (historyData != null && historyData.size() >= 1) {
            xData = new HashMap<>(historyData.size());
            yData = new HashMap<>(historyData.size());

            // keep only the latest value of each day
            for (ValueDataHolder entry: historyData){
                // Entries on the same calendar day share a key, and only the later one is kept:
                // with readings at 08:00 and 20:00 two days after the start, key 3 ends up holding
                // the 20:00 value.
                final int key = Utils.daysBetween(startDate, entry.getCalendar().getTime()) + 1;
                final Date dateInTheMap = xData.get(key);
                if (dateInTheMap != null){
                    if (dateInTheMap.getTime() < entry.getCalendar().getTimeInMillis()){
                        xData.put(key, entry.getDate());
                        yData.put(key, entry.value);
                    }
                }
                else{
                    xData.put(key, entry.getDate());
                    yData.put(key, entry.value);
                }

                if (isCancelled()) return null;
            }

            // The bounds are widened only by the kept daily values, not by readings that were
            // replaced later the same day.
            for (Double value: yData.values()){
                if (value > maxOfY) maxOfY = value;
                if (value < minOfY) minOfY = value;

                if (isCancelled()) return null;
            }
        }
        else {
            // Empty maps rather than null are returned when there is no history, so the chart code
            // always gets maps.
            xData = new HashMap<>();
            yData = new HashMap<>();
        }


        // With the goal enabled, the span runs to the goal date, or to the latest weight date when
        // the weekly rate is zero, and a span of 0 falls back to the number of charted days;
        // without a goal it runs to the latest weight date. The output adds 1, so a span of 0 days
        // becomes 1.
        int daysNumber;
        if (enableGoal){
            daysNumber = (DataUtils.doubleEquals(weekRateWeight, 0) ? Utils.daysBetween(startDate, dateOfCurrentWeight) : Utils.daysBetween(startDate, goalDate));
            daysNumber = daysNumber != 0 ? daysNumber : xData.size();
        }
        else{
            daysNumber = Utils.daysBetween(startDate, dateOfCurrentWeight);
        }

        if (isCancelled()) return null;
        int days = Utils.daysBetween(startDate, new Date());
        // Positive means weight lost; elapsed days are clamped to at least 1 to avoid division by
        // zero, e.g. initial 90, current 88 after 14 days gives 2 / 2 = 1 per week.
        double averageWeightLossPerWeek = (initialWeight - currentWeight) / ((double)(days > 0 ? days : 1) / 7);
        // canActivateGoal is taken from whether the goal's enabled flag is editable.
        return new LoaderOutputData(weekRateWeight, goalWeight, initialWeight, startDate, goalDate, weightGoal.isEnabledIsEditable(),
                enableGoal, xData, yData, minOfY, maxOfY, daysNumber + 1, weightUnit, averageWeightLossPerWeek);
    }
}
