/*
 * Builds the data for a weekly summary page covering a start and end date. doInBackground asks the
 * patient database for a summary report over that span, looks up the units of the values inside
 * the report, and reads whether the weight and blood glucose goals are enabled. It then adds the
 * stored macronutrient percentages into the report's expected food energy distribution.
 * Cancellation is checked between steps, and null is returned once cancelled.
 */
package com.elrora.mmm.dataloaders;

import android.view.View;

import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.SettingType;
import com.elrora.data.Units;
import com.elrora.data.dataholders.SummaryReportDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;

import java.util.Date;

/**
 * Weekly Summary Page data loader
 */
public class WeeklySummaryPageDataLoader extends DataLoader<WeeklySummaryPageDataLoader.LoaderInputData, WeeklySummaryPageDataLoader.LoaderOutputData>
{
    /**
     * Time span of the report. Only the first element of the varargs passed to doInBackground is
     * read.
     */
    public static class LoaderInputData
    {
        public final Date startDate;
        public final Date endDate;
        
        public LoaderInputData(Date pStartDate, Date pEndDate)
        {
            startDate = pStartDate;
            endDate = pEndDate;
        }
    }
    
    /**
     * Immutable result. weightUnit is null whenever weightGoalEnabled is false.
     */
    public static class LoaderOutputData
    {
        public final SummaryReportDataHolder data;
        public final UnitDataHolder weightUnit;
        public final UnitDataHolder percentUnit;
        public final boolean bgGoalEnabled;
        public final boolean weightGoalEnabled;
        public final UnitDataHolder distanceWalkedUnit;
        public final UnitDataHolder exerciseEnergyUnit;
        public final UnitDataHolder foodEnergyUnit;
        
        public LoaderOutputData(SummaryReportDataHolder data,
                UnitDataHolder weightUnit,
                UnitDataHolder percentUnit,
                boolean bgGoalEnabled,
                boolean weightGoalEnabled,
                UnitDataHolder distanceWalkedUnit,
                UnitDataHolder exerciseEnergyUnit,
                UnitDataHolder foodEnergyUnit)
        {
            this.data = data;
            this.weightUnit = weightUnit;
            this.percentUnit = percentUnit;
            this.bgGoalEnabled = bgGoalEnabled;
            this.weightGoalEnabled = weightGoalEnabled;
            this.distanceWalkedUnit = distanceWalkedUnit;
            this.exerciseEnergyUnit = exerciseEnergyUnit;
            this.foodEnergyUnit = foodEnergyUnit;
        }
    }
    
    public WeeklySummaryPageDataLoader(PatientDBHelper pPatientDB, DataLoaderListener<LoaderOutputData> pDataLoadListener, View pCurrentParentView)
    {
        super(pPatientDB, pDataLoadListener, pCurrentParentView);
    }
    
    /**
     * The report must be fetched first, because every later unit lookup except percent uses unit
     * identifiers taken from inside it.
     */
    @Override
    protected LoaderOutputData doInBackground(LoaderInputData... pWeekTimeSpan)
    {
        if(isCancelled())
            return null;
        // The loader itself is passed to getSummaryReport together with both dates from the first
        // input element.
        SummaryReportDataHolder lReport = patientDB.getSummaryReport(pWeekTimeSpan[0].startDate, pWeekTimeSpan[0].endDate, this);
        if(isCancelled())
            return null;
        
        // Stays null unless the weight goal is enabled, so consumers must check weightGoalEnabled
        // before using weightUnit.
        UnitDataHolder lWeightUnit = null;
        boolean lWeightGoalEnabled;
        boolean lBgGoalEnabled;
        
        lWeightGoalEnabled = patientDB.selectOutputGoalEnabled(MeasurementType.Weight);
        if(isCancelled())
            return null;
        // The unit comes from the report's expected weight-loss entry rather than from the
        // patient's weight setting.
        if(lWeightGoalEnabled)
            lWeightUnit = patientDB.getUnit(lReport.expectedSummaryData.weightLoss.unit);
        if(isCancelled())
            return null;
        
        UnitDataHolder lPercentUnit = patientDB.getUnit(Units.Percent);
        if(isCancelled())
            return null;
        
        lBgGoalEnabled = patientDB.selectOutputGoalEnabled(MeasurementType.AllBloodGlucose);
        if(isCancelled())
            return null;
        
        // Each of these three units is looked up from the unit stored in the matching report
        // value, so labels follow the report's own units.
        UnitDataHolder lDistanceWalkedUnit = patientDB.getUnit(lReport.distanceWalked.unit);
        if(isCancelled())
            return null;
        
        UnitDataHolder lExerciseEnergyUnit = patientDB.getUnit(lReport.registredSummaryData.totalExerciseEnergy.unit);
        if(isCancelled())
            return null;
        
        UnitDataHolder lFoodEnergyUnit = patientDB.getUnit(lReport.registredSummaryData.totalFoodEnergy.unit);
        if(isCancelled())
            return null;
        
        // Mutates the report in place, adding the carbohydrate, fat and protein percentages from
        // settings to the expected food energy distribution.
        lReport.expectedSummaryData.foodEnergyDistribution.addCarbEnergy(patientDB.selectSetting(SettingType.MacronutrientDistributionPercentageCarboHydrates));
        if(isCancelled())
            return null;
        
        lReport.expectedSummaryData.foodEnergyDistribution.addFatEnergy(patientDB.selectSetting(SettingType.MacronutrientDistributionPercentageFat));
        if(isCancelled())
            return null;
        
        // The protein step has no cancellation check after it, so once it runs the result is
        // always returned.
        lReport.expectedSummaryData.foodEnergyDistribution.addProtEnergy(patientDB.selectSetting(SettingType.MacronutrientDistributionPercentageProtein));
        
        return new LoaderOutputData(lReport,
                lWeightUnit,
                lPercentUnit,
                lBgGoalEnabled,
                lWeightGoalEnabled,
                lDistanceWalkedUnit,
                lExerciseEnergyUnit,
                lFoodEnergyUnit);
    }
}
