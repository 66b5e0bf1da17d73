/*
 * Prepares the values and chart series for a weight goal page. doInBackground reads the weight
 * unit, the weight goal limits and the latest weight. It derives the current weight, its date and
 * the goal date, then loads every weight from the goal start day through the end of today. Those
 * readings are reduced to one point per day, keeping the latest reading, and the chart's y range
 * and the number of days to show are computed. Cancellation is checked between steps, and null is
 * returned once cancelled.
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

/**
 * Weight goal page data loader
 */
public class WeightGoalPageDataLoader extends DataLoader<Void, WeightGoalPageDataLoader.LoaderOutputData>
{
    /**
     * Non-static inner class, so each instance holds a reference to the loader that created it and
     * can only be built through a loader instance.
     */
    public final class LoaderOutputData
    {
        public final double currentWeight;
        public final double weekRateWeight;
        public final double goalWeight;
        public final double initialWeight;
        public final Date startDate;
        public final Date goalDate;
        public final boolean canActivateGoal;
        public final boolean enableGoal;
        /**
         * Both maps are keyed by the same day index, where the start day has index daysBetween
         * plus one. X holds the kept reading's date and Y holds its value.
         */
        public final HashMap<Integer, Date> chartXData;
        public final HashMap<Integer, Double> chartYData;
        public final double min;
        public final double max;
        public final int daysNumber;
        public final UnitDataHolder weightUnit;
        
        public LoaderOutputData(double currentWeight,
                double weekRateWeight,
                double goalWeight,
                double initialWeight,
                Date startDate,
                Date goalDate,
                boolean canActivateGoal,
                boolean enableGoal,
                HashMap<Integer, Date> chartXData,
                HashMap<Integer, Double> chartYData,
                double min,
                double max,
                int daysNumber,
                UnitDataHolder weightUnit)
        {
            this.currentWeight = currentWeight;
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
        }
    }
    
    public WeightGoalPageDataLoader(PatientDBHelper pPatientDBHelper, DataLoaderListener<LoaderOutputData> pDataLoadListener, View pCurrentParentView)
    {
        super(pPatientDBHelper, pDataLoadListener, pCurrentParentView);
    }
    
    /**
     * The lint suppression allows HashMap with Integer keys for the chart series. The goal limits
     * are queried in the weight unit, so the unit must be read first.
     */
    @SuppressLint("UseSparseArrays")
    @Override
    protected LoaderOutputData doInBackground(Void... pVoid)
    {
        final UnitDataHolder lWeightUnit = patientDB.getMeasurementTypeUnit(MeasurementType.Weight);
        if(isCancelled())
            return null;
        
        final OutputVarGoalDataHolder lGoalLimits = patientDB.selectOutputGoalLimits(MeasurementType.Weight, lWeightUnit.getUnit());
        if(isCancelled())
            return null;
        
        final double lWeekRateWeight;
        final double lGoalWeight;
        final double lInitialWeight;
        final Date lStartDate;
        final Date lGoalDate;
        final boolean lEnableGoal;
        final HashMap<Integer, Date> lChartXData;
        final HashMap<Integer, Double> lChartYData;
        final int lDaysNumber;
        
        ValueDataHolder lLastWeight = patientDB.selectLastValue(MeasurementType.Weight, lWeightUnit.getUnit());
        if(isCancelled())
            return null;
        
        Date lDateOfCurrentWeight;
        // Without any weight reading, the goal start date is used as the date of the current
        // weight. Going through a Calendar yields a Date equal to the start date.
        if(lLastWeight == null)
        {
            final Calendar c = Calendar.getInstance();
            c.setTime(lGoalLimits.getStartDate());
            lDateOfCurrentWeight = c.getTime();
        }
        else
            lDateOfCurrentWeight = lLastWeight.getDate();
        
        if(isCancelled())
            return null;
        
        // Selects data from database
        lLastWeight = patientDB.selectLastValue(MeasurementType.Weight, lWeightUnit.getUnit());
        final double lCurrentWeight;
        if(lLastWeight != null)
            lCurrentWeight = lLastWeight.value;
        else
            lCurrentWeight = patientDB.selectInitialWeight(lWeightUnit.getUnit());
        
        if(isCancelled())
            return null;
        
        lWeekRateWeight = lGoalLimits.getWeekRate();
        // The goal weight is the goal's upper limit.
        lGoalWeight = lGoalLimits.upperLimit;
        lInitialWeight = lGoalLimits.getInitialValue();
        lStartDate = lGoalLimits.getStartDate();
        lEnableGoal = lGoalLimits.isEnabled();
        if(isCancelled())
            return null;
        
        // The goal date is derived from the weekly rate, the current and goal weights, the date of
        // the current weight and the goal's latest change date.
        lGoalDate = OutputVarGoalDataHolder.calculateEndDateOfUpperLimit(lWeekRateWeight, lCurrentWeight, lGoalWeight, lDateOfCurrentWeight, lGoalLimits.getLatestChangeDate());
        if(isCancelled())
            return null;
        
        // The range covers the whole goal start day through the end of the current day, so
        // readings earlier on the start day are included.
        final List<ValueDataHolder> lWeights = patientDB.selectVarData(MeasurementType.Weight,
                lWeightUnit.getUnit(),
                DataUtils.getStartDayTime(lStartDate),
                DataUtils.getEndDayTime(new Date()));
        if(isCancelled())
            return null;
        
        // Initialize min and max for chart y axis
        double lMaxGraphData, lMinGraphData;
        // Example: with the goal enabled, an initial weight of 90 and a goal of 80 give a starting
        // range of 80 to 90. Without a goal the range collapses to the initial weight.
        if(lEnableGoal)
            lMaxGraphData = Math.max(lInitialWeight, lGoalWeight); // Chart always starts in initial weight and ends in goal weight
        else
            lMaxGraphData = lInitialWeight;
        
        if(lEnableGoal)
            lMinGraphData = Math.min(lInitialWeight, lGoalWeight); // Chart always starts in initial weight and ends in goal weight
        else
            lMinGraphData = lInitialWeight;
        
        // With no readings both series are empty, and the range stays as initialised above.
        if(lWeights == null || lWeights.size() < 1)
        {
            lChartXData = new HashMap<Integer, Date>();
            lChartYData = new HashMap<Integer, Double>();
        }
        else
        {
            // Find min and max for chart Y axis
            // Group data by measuring day
            
            lChartXData = new HashMap<Integer, Date>(lWeights.size());
            lChartYData = new HashMap<Integer, Double>(lWeights.size());
            
            Date lCurrentData;
            int lDay;
            
            for(ValueDataHolder lCurrentValue : lWeights)
            {
                // All readings on the same day share one index. For that day only the reading with
                // the latest timestamp is kept, and an equal timestamp does not replace the
                // earlier one.
                lDay = Utils.daysBetween(lStartDate, lCurrentValue.getCalendar().getTime()) + 1;
                
                if((lCurrentData = lChartXData.get(lDay)) != null)
                {
                    if(lCurrentData.getTime() < lCurrentValue.getCalendar().getTimeInMillis())
                    {
                        lChartXData.put(lDay, lCurrentValue.getDate());
                        lChartYData.put(lDay, lCurrentValue.value);
                    }
                }
                else
                {
                    lChartXData.put(lDay, lCurrentValue.getDate());
                    lChartYData.put(lDay, lCurrentValue.value);
                }
                if(isCancelled())
                    return null;
            }
            
            // The range is widened only by the kept per-day values. Example: if a kept reading is
            // 92 while the range is 80 to 90, the maximum becomes 92, but a discarded earlier
            // reading of 95 on that day is ignored.
            for(Double lYData : lChartYData.values())
            {
                if(lYData > lMaxGraphData)
                    lMaxGraphData = lYData;
                
                if(lYData < lMinGraphData)
                    lMinGraphData = lYData;
                
                if(isCancelled())
                    return null;
            }
        }
        
        int lExpectedEndDay;
        // Calculate how many days of x data to show in chart
        if(lEnableGoal)
        {
            // There is a goal, looks for end day
            if(DataUtils.doubleEquals(lWeekRateWeight, 0))
                // Goal is set at a given date because there is no weekly rate
                lExpectedEndDay = Utils.daysBetween(lStartDate, lDateOfCurrentWeight);
            else
                // Goal is set with a weekly rate to reach, calculates end date
                lExpectedEndDay = Utils.daysBetween(lStartDate, lGoalDate);
            
            // When the end day comes out as zero, the count of days that have data is used
            // instead. With no readings this stays zero, so daysNumber becomes 1.
            if(lExpectedEndDay == 0)
                // Not expected end day in future, so days to show are days with data
                lExpectedEndDay = lChartXData.size();
        }
        else
            // There is no goal, so days to show are days with data
            lExpectedEndDay = Utils.daysBetween(lStartDate, lDateOfCurrentWeight);
        
        // The count is inclusive of the start day. Example: if daysBetween gives 10, the chart
        // shows 11 days.
        lDaysNumber = lExpectedEndDay + 1;
        
        if(isCancelled())
            return null;
        
        return new LoaderOutputData(
                lCurrentWeight,
                lWeekRateWeight,
                lGoalWeight,
                lInitialWeight,
                lStartDate,
                lGoalDate,
                lGoalLimits.isEnabledIsEditable(),
                lEnableGoal,
                lChartXData,
                lChartYData,
                lMinGraphData,
                lMaxGraphData,
                lDaysNumber,
                lWeightUnit);
    }
}
