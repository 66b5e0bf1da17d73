/*
 * Loads the data a weight input page needs in one background pass: weight readings from the last
 * month as measurement items with their normal limits, the weight goal, the latest weight, and a
 * chart series of one reading per day with its value range and day span. doInBackground reads
 * everything through the shared patientDB helper in a fixed order. Between steps it checks
 * isCancelled and returns null as soon as that is set. The results are packed into the inner
 * LoaderOutputData class.
 */
package com.elrora.mmm.dataloaders;

import android.util.Pair;
import android.util.SparseArray;
import android.view.View;

import com.elrora.data.DataUtils;
import com.elrora.data.LimitState;
import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.Units;
import com.elrora.data.dataholders.OutputVarGoalDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.data.dataholders.ValueDataHolder;
import com.elrora.mmm.Utils;
import com.elrora.mmm.business.MeasurementItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class WeightInputPageDataLoader extends
        InputPageDataLoader<WeightInputPageDataLoader.LoaderInputData, WeightInputPageDataLoader.LoaderOutputData> {

    /**
     * Passes the same arguments to the superclass in its own order: button, database, listener,
     * progress view.
     */
    public WeightInputPageDataLoader(DataLoader.DataLoaderListener<LoaderOutputData> callbackListener, View button, PatientDBHelper patientDB,
                                     View progressIndicator) {
        super(button, patientDB, callbackListener, progressIndicator);
    }

    @Override
    protected LoaderOutputData doInBackground(LoaderInputData... params) {
        // Only the first input is read; any further params are ignored.
        final Date currentDate = params[0].currentDate;
        Calendar calendarNow;
        Calendar calOneMonthBack;

        List<MeasurementType> measurementTypeList = new ArrayList<MeasurementType>();
        List<Units> unitList = new ArrayList<Units>();

        measurementTypeList.add(MeasurementType.Weight);
        unitList.add(patientDB.getMeasurementTypeUnit(MeasurementType.Weight).getUnit());

        // The window starts 30 days before the device clock's now, not before currentDate. For
        // example, now = March 31 gives March 1 as the start day, while the end is still the end
        // of currentDate's day.
        calendarNow = Calendar.getInstance();
        calOneMonthBack = (Calendar) calendarNow.clone();
        calOneMonthBack.add(Calendar.DATE, -30);

        final List<ValueDataHolder> vhVarData = patientDB.selectVarData(measurementTypeList, unitList,
                DataUtils.getStartDayTime(calOneMonthBack.getTime()), DataUtils.getEndDayTime(currentDate));
        List<MeasurementItem> measurementItems = new ArrayList<MeasurementItem>();
        // Turns each stored reading into a MeasurementItem with an empty name and the Normal
        // limits for its own type and unit.
        for (ValueDataHolder val : vhVarData) {
            MeasurementItem mi = new MeasurementItem();
            mi.tagName = val.tagName;
            mi.type = MeasurementType.getTypeByTagName(val.tagName);
            mi.setMeasureEventId(val.getMeasureEventId());
            mi.date = val.getCalendar().getTime();
            mi.setValue(val.value, val.getUnit());
            mi.name = "";
            mi.limits = patientDB.selectLimits(mi.type, val.getUnit(), LimitState.Normal);
            measurementItems.add(mi);
        }

        if (isCancelled())
            return null;
        // The goal limits are read in the weight unit currently configured, the same unit used for
        // every query below.
        OutputVarGoalDataHolder outputVarGoal = patientDB.selectOutputGoalLimits(MeasurementType.Weight,
                patientDB.getMeasurementTypeUnit(MeasurementType.Weight).getUnit());

        if (isCancelled())
            return null;
        UnitDataHolder weightUnit = patientDB.getMeasurementTypeUnit(MeasurementType.Weight);
        if (isCancelled())
            return null;
        ValueDataHolder lastValue = patientDB.selectLastValue(MeasurementType.Weight, weightUnit.getUnit());

        Date dateOfCurrentWeight;
        // With no stored weight, the goal's start date stands in as the date of the current
        // weight; the Calendar round trip yields a new Date for that same instant.
        if (lastValue == null) {
            Calendar c = Calendar.getInstance();
            c.setTime(outputVarGoal.getStartDate());
            dateOfCurrentWeight = c.getTime();
        } else {
            dateOfCurrentWeight = lastValue.getDate();
        }
        if (isCancelled())
            return null;
        Units unit = patientDB.getMeasurementTypeUnit(MeasurementType.Weight).getUnit();
        ValueDataHolder value = patientDB.selectLastValue(MeasurementType.Weight, unit);

        // The initial weight is used only when no last value exists, so latestWeight always pairs
        // dateOfCurrentWeight with either the newest stored value or this initial weight.
        final double initialWeight = patientDB.selectInitialWeight(unit);
        Pair<Date, Double> latestWeight = (value == null) ? new Pair<Date, Double>(dateOfCurrentWeight, initialWeight)
                : new Pair<Date, Double>(dateOfCurrentWeight, value.value);

        if (isCancelled())
            return null;
        final double weekRateWeight = outputVarGoal.getWeekRate();
        final double goalWeight = outputVarGoal.upperLimit;
        final double initWeight = outputVarGoal.getInitialValue();
        final Date startDate = outputVarGoal.getStartDate();

        final boolean enableGoal = outputVarGoal.isEnabled();

        if (isCancelled())
            return null;
        // The goal date is derived from the weekly rate, the latest weight, the goal weight, the
        // date of that weight and the goal's latest change date; it feeds daysNumber below.
        final Date goalDate = OutputVarGoalDataHolder.calculateEndDateOfUpperLimit(weekRateWeight,
                latestWeight.second.doubleValue(), goalWeight, dateOfCurrentWeight, outputVarGoal.getLatestChangeDate());

        if (isCancelled())
            return null;
        // History covers the start of the goal's start day through the end of today, regardless of
        // currentDate.
        List<ValueDataHolder> historyData = patientDB.selectVarData(MeasurementType.Weight, weightUnit.getUnit(),
                DataUtils.getStartDayTime(startDate), DataUtils.getEndDayTime(new Date()));

        // With the goal on, the range spans the initial and goal weights (init 80, goal 70 gives
        // top 80, bottom 70); with it off, both ends start at the initial weight.
        double topValue = (enableGoal) ? Math.max(initWeight, goalWeight) : initWeight;
        double bottomValue = (enableGoal) ? Math.min(initWeight, goalWeight) : initWeight;

        if (isCancelled())
            return null;
        SparseArray<Date> chartXData = null;
        SparseArray<Double> chartYData = null;

        // Both arrays are keyed by day index; a null history gives empty arrays, so later size
        // checks still work.
        chartXData = new SparseArray<Date>((historyData != null) ? historyData.size() : 0);
        chartYData = new SparseArray<Double>((historyData != null) ? historyData.size() : 0);

        if (historyData != null && historyData.size() >= 1) {
            for (ValueDataHolder valHistory : historyData) {
                // Every time x = day number since the first day.
                int x = Utils.daysBetween(startDate, valHistory.getCalendar().getTime()) + 1;
                Date v = chartXData.get(x); // Date of the value already saved
                                            // for this day.
                if (v != null) {
                    // A later reading on the same day replaces the stored one; an earlier or
                    // same-time reading leaves it, so each key keeps the day's newest value.
                    if (v.getTime() < valHistory.getCalendar().getTimeInMillis()) {
                        chartXData.put(x, valHistory.getDate()); // Write only
                                                                 // latest
                                                                 // values of
                                                                 // the day.
                        chartYData.put(x, valHistory.value);
                    }
                } else {
                    chartXData.put(x, valHistory.getDate()); // Write only latest
                                                             // values of the
                                                             // day.
                    chartYData.put(x, valHistory.value);
                }
                if (isCancelled())
                    return null;
            }
            // Widens the range to cover every charted daily value. For example, top 80 and bottom
            // 70 with a day at 82 become top 82, bottom 70.
            for (int i = 0, nsize = chartYData.size(); i < nsize; i++) {
                final Double valueY = chartYData.get(chartYData.keyAt(i));
                if (valueY > topValue)
                    topValue = valueY;
                if (valueY < bottomValue)
                    bottomValue = valueY;
                if (isCancelled())
                    return null;
            }
        }
        int daysNumber = 0;
        if (enableGoal) {
            // A zero weekly rate (compared with DataUtils.doubleEquals) means no goal date to
            // reach, so the span runs to the current weight's date instead.
            if (DataUtils.doubleEquals(weekRateWeight, 0.0)) {
                daysNumber = Utils.daysBetween(startDate, dateOfCurrentWeight);
            } else {
                daysNumber = Utils.daysBetween(startDate, goalDate);
            }
            // If the span comes out as zero days, the number of charted days is used instead.
            if (daysNumber == 0)
                daysNumber = chartXData.size();
        } else
            daysNumber = Utils.daysBetween(startDate, dateOfCurrentWeight);
        daysNumber++; // plus one, because every time x = day number since the
                      // first day.
        return new LoaderOutputData(measurementItems, historyData, outputVarGoal, latestWeight, weightUnit, weekRateWeight, goalWeight, initWeight, startDate, goalDate, chartXData, chartYData, bottomValue, topValue, daysNumber, enableGoal);
    }

    /**
     * Keeps currentDate in its own field besides handing it to the superclass, so doInBackground
     * can read it here.
     */
    public static final class LoaderInputData extends DataLoader.LoaderInputData {
        private final Date currentDate;

        public LoaderInputData(Date currentDate) {
            super(currentDate);
            this.currentDate = currentDate;
        }
    }

    /**
     * Inner, non-static class, so each instance needs an enclosing loader; it is built only at the
     * end of doInBackground. chartData is the raw history and may hold several readings a day,
     * while chartXData and chartYData hold one per day index. min and max receive bottomValue and
     * topValue.
     */
    public final class LoaderOutputData extends InputPageDataLoader.LoaderOutputData<MeasurementItem> {
        public final List<ValueDataHolder> chartData;
        public final OutputVarGoalDataHolder outputVarGoal;
        public final Pair<Date, Double> latestWeight;
        public final UnitDataHolder weightUnit;
        public final double weekRateWeight;
        public final double goalWeight;
        public final double initialWeight;
        public final Date startDate;
        public final Date goalDate;
        public final SparseArray<Date> chartXData;
        public final SparseArray<Double> chartYData;
        public final double min;
        public final double max;
        public final int daysNumber;
        public final boolean enableGoal;

        public LoaderOutputData(List<MeasurementItem> itemList, List<ValueDataHolder> chartData, OutputVarGoalDataHolder outputVarGoal, Pair<Date, Double> latestWeight, UnitDataHolder weightUnit, double weekRateWeight, double goalWeight, double initialWeight, Date startDate, Date goalDate, SparseArray<Date> chartXData, SparseArray<Double> chartYData, double min, double max, int daysNumber, boolean enableGoal) {
            super(itemList);
            this.chartData=chartData;
            this.outputVarGoal = outputVarGoal;
            this.latestWeight = latestWeight;
            this.weightUnit = weightUnit;
            this.weekRateWeight = weekRateWeight;
            this.goalWeight = goalWeight;
            this.initialWeight = initialWeight;
            this.startDate = startDate;
            this.goalDate = goalDate;
            this.chartXData = chartXData;
            this.chartYData = chartYData;
            this.min = min;
            this.max = max;
            this.daysNumber = daysNumber;
            this.enableGoal = enableGoal;
        }
    }
}
