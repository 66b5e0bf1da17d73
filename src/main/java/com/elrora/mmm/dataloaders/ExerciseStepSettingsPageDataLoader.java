package com.elrora.mmm.dataloaders;

import android.view.View;

import com.elrora.data.DataUtils;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.PedometerSensitivity;
import com.elrora.data.SettingType;
import com.elrora.data.Units;
import com.elrora.data.dataholders.UnitDataHolder;

public class ExerciseStepSettingsPageDataLoader extends DataLoader<Void, ExerciseStepSettingsPageDataLoader.LoaderOutputData>
{
    /**
     * Constructor
     * @param resultListener
     *  The data loaded listener
     * @param patientDB
     *  The patient database to load data from
     * @param progressIndicators
     *  Progress indicators that will be made visible when executing the loader
     */
    public ExerciseStepSettingsPageDataLoader(DataLoaderListener<LoaderOutputData> resultListener, PatientDBHelper patientDB, View... progressIndicators)
    {
        super(patientDB, resultListener, progressIndicators);
    }

    @Override
    protected LoaderOutputData doInBackground(Void... params)
    {
        LoaderOutputData result = null;

        PedometerSensitivity sensitivity = PedometerSensitivity.Medium;
        // The centimeter unit is both returned to the page and used as the conversion target for
        // the stride length.
        UnitDataHolder strideLengthUnit = patientDB.getUnit(Units.Centimeter);
        if(!isCancelled())
        {
            // Get is pedometer on
            boolean isPedometerOn = DataUtils.doubleEquals(1.0,
                    patientDB.selectSetting(SettingType.Ispedometeractivated));
            if(!isCancelled())
            {
                // Get stride length
                double strideLength = DataUtils.convertValue(patientDB.selectSetting(SettingType.Stridelength),
                        Units.Meter, strideLengthUnit.getUnit());
                if(!isCancelled())
                {
                    // Get pedometer sensitivity value
                    sensitivity = PedometerSensitivity.getTypeByValue(patientDB.selectSetting(SettingType.Pedometersensitivity));

                    if(!isCancelled())
                    {
                        result = new LoaderOutputData(strideLength, strideLengthUnit, sensitivity, isPedometerOn);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Container for the data loaded for the Exercise Step Settings Page
     */
    public final class LoaderOutputData
    {
        /**
         * Not final, unlike strideLength, so the receiver may change the sensitivity and pedometer
         * state after loading.
         */
        public PedometerSensitivity sensitivity;

        /**
         * The stride length
         */
        public final double strideLength;

        /**
         * The stride length unit
         */
        public final UnitDataHolder strideLengthUnit;

        /**
         * State of the pedometer measure (on/off)
         */
        public boolean pedometerEnabled;

        public LoaderOutputData(double strideLength, UnitDataHolder strideLengthUnit,
                                PedometerSensitivity sensitivity, final boolean pedometerEnabled)
        {
            this.sensitivity = sensitivity;
            this.strideLengthUnit = strideLengthUnit;
            this.strideLength = strideLength;
            this.pedometerEnabled = pedometerEnabled;
        }
    }
}
