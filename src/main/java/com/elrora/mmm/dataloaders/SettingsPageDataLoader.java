/*
 * Gathers the patient profile and preference values that a settings page needs from the patient
 * database into one serializable snapshot. doInBackground reads each value in turn and checks
 * isCancelled after every read, returning null as soon as cancellation is seen. LoaderOutputData
 * carries the results. The constructor only forwards the database helper, listener and view to
 * DataLoader.
 */
package com.elrora.mmm.dataloaders;

import android.view.View;

import com.elrora.configuration.SystemConfigurations;
import com.elrora.data.CountryDatabaseSelection;
import com.elrora.data.DataUtils;
import com.elrora.data.DiabetesType;
import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.SettingType;
import com.elrora.data.Units;
import com.elrora.data.dataholders.OutputVarGoalDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.mmm.MMMApplication;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
 * Takes no input (Void) and produces a LoaderOutputData built from the database fields that
 * patientDB exposes.
 */
public class SettingsPageDataLoader extends DataLoader<Void, SettingsPageDataLoader.LoaderOutputData>
{
    public SettingsPageDataLoader(PatientDBHelper pPatientDB, DataLoaderListener<LoaderOutputData> pDataLoadListener, View pCurrentParentView)
    {
        super(pPatientDB, pDataLoadListener, pCurrentParentView);
    }
    
    /**
     * The weight unit must be read before the weight goal limits, because the goal is queried in
     * that unit. Every later read is independent, and each is followed by a cancellation check.
     */
    @Override
    protected LoaderOutputData doInBackground(Void... pVoid)
    {
        Calendar lInitialWeightDate, lBirthDate;
        lInitialWeightDate = Calendar.getInstance();
        lBirthDate = Calendar.getInstance();
        // The stored birth date is copied into a Calendar. lInitialWeightDate starts at the
        // current time, but it is always overwritten below with the weight goal's start date.
        Date lBirthDateDate = patientDB.selectBirthDate();
        lBirthDate.setTime(lBirthDateDate);
        if(isCancelled())
            return null;
        final UnitDataHolder lWeightUnit = patientDB.getMeasurementTypeUnit(MeasurementType.Weight);
        if(isCancelled())
            return null;
        // Goal limits are fetched in the patient's chosen weight unit, so the initial value
        // returned later is already in lWeightUnit.
        OutputVarGoalDataHolder lGoal = patientDB.selectOutputGoalLimits(MeasurementType.Weight, lWeightUnit.getUnit());
        if(isCancelled())
            return null;
        lInitialWeightDate.setTime(lGoal.getStartDate());
        if(isCancelled())
            return null;
        // Height is always read in centimetres, whatever unit is used for weight, and the
        // centimetre unit holder is paired with it so the value and its unit agree.
        double lHeight = patientDB.selectHeight(Units.Centimeter);
        if(isCancelled())
            return null;
        UnitDataHolder lHeightUnit = patientDB.getUnit(Units.Centimeter);
        if(isCancelled())
            return null;
        boolean lIsFemale = patientDB.isFemale();
        if(isCancelled())
            return null;
        // selectSetting returns a numeric value that is cast to int before mapping, so a
        // fractional stored value is truncated toward zero, for example 2.7 becomes 2.
        CountryDatabaseSelection lCountryDatabaseSelection = CountryDatabaseSelection.getFirstKey((int)patientDB.selectSetting(SettingType.CountryDatabaseSelection));
        if(isCancelled())
            return null;
        DiabetesType lDiabetesType = DiabetesType.getFirstKey((int)patientDB.selectSetting(SettingType.DiabetesType));
        if(isCancelled())
            return null;
        boolean lRequiresInsulins;
        // In the ClinicalStudy configuration insulin is always required and the stored setting is
        // ignored. Otherwise the setting counts as true only when doubleEquals matches it to 1, so
        // 0 or any other value means false.
        if(MMMApplication.getConfiguration().getSystemConfiguration().equals(SystemConfigurations.ClinicalStudy))
            lRequiresInsulins = true;
        else
            lRequiresInsulins = DataUtils.doubleEquals(patientDB.selectSetting(SettingType.RequiresInsulin), 1);
        if(isCancelled())
            return null;
        UnitDataHolder lBGAdvancedUnit = patientDB.getMeasurementTypeUnit(MeasurementType.AllBloodGlucose);
        if(isCancelled())
            return null;
        // The initial weight shown is the weight goal's initial value, not a separate measurement.
        return new LoaderOutputData(lBirthDate, 
                lGoal.getInitialValue(), 
                lWeightUnit, 
                lInitialWeightDate, 
                lHeight,
                lHeightUnit,
                lIsFemale,
                lCountryDatabaseSelection,
                lDiabetesType,
                lRequiresInsulins,
                lBGAdvancedUnit);
    }
    
    /**
     * Serializable snapshot of the settings values. Serializing it also needs Calendar, the
     * UnitDataHolder instances and both enums to be serializable.
     */
    public static final class LoaderOutputData implements Serializable
    {
        /**
         * Fixed serial version, so previously serialized instances stay readable as long as the
         * fields remain compatible.
         */
        private static final long serialVersionUID = -8859023511620805119L;
        
        public Calendar birthDate;
        public double initialWeight;
        public UnitDataHolder weightUnit;
        /**
         * Only initialWeightDate and heightUnit are final. All the other fields can be reassigned
         * after construction.
         */
        public final Calendar initialWeightDate;
        public double height;
        public final UnitDataHolder heightUnit;
        public boolean isFemale;
        public CountryDatabaseSelection country;
        public DiabetesType diabetesType;
        public boolean requiresInsulin;
        public UnitDataHolder bgUnit;
        
        public LoaderOutputData(Calendar birthDate,
                double initialWeight,
                UnitDataHolder weightUnit,
                Calendar initialWeightDate,
                double height,
                UnitDataHolder heightUnit,
                boolean isFemale,
                CountryDatabaseSelection country,
                DiabetesType diabetesType,
                boolean requiresInsulin,
                UnitDataHolder bgUnit)
        {
            this.birthDate = birthDate;
            this.initialWeight = initialWeight;
            this.weightUnit = weightUnit;
            this.initialWeightDate = initialWeightDate;
            this.height = height;
            this.heightUnit = heightUnit;
            this.isFemale = isFemale;
            this.country = country;
            this.diabetesType = diabetesType;
            this.requiresInsulin = requiresInsulin;
            this.bgUnit = bgUnit;
        }
        
        /**
         * Shallow copy: the Calendar and UnitDataHolder references are shared with the source, so
         * mutating a Calendar through one instance changes it in both.
         */
        public LoaderOutputData(LoaderOutputData classToCopy)
        {
            this.birthDate = classToCopy.birthDate;
            this.initialWeight = classToCopy.initialWeight;
            this.weightUnit = classToCopy.weightUnit;
            this.initialWeightDate = classToCopy.initialWeightDate;
            this.height = classToCopy.height;
            this.heightUnit = classToCopy.heightUnit;
            this.isFemale = classToCopy.isFemale;
            this.country = classToCopy.country;
            this.diabetesType = classToCopy.diabetesType;
            this.requiresInsulin = classToCopy.requiresInsulin;
            this.bgUnit = classToCopy.bgUnit;
        }
    }
}
