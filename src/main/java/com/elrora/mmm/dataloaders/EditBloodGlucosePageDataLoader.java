/*
 * Loads insulin data for the blood glucose edit page for the day given in the input. When
 * loadInsulin is set, it keeps only the insulin entries from that day's regime medicines and reads
 * that day's non-regime insulin items; it then always reads the insulin unit. On cancellation at
 * any step it returns null instead of a partial result.
 */
package com.elrora.mmm.dataloaders;

import android.view.View;

import com.elrora.data.MeasurementType;
import com.elrora.data.MedicineItemClasses;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.dataholders.NonRegimeMedicineItemDataHolder;
import com.elrora.data.dataholders.RegimeMedicineItemDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EditBloodGlucosePageDataLoader extends DataLoader<EditBloodGlucosePageDataLoader.LoaderInputData, EditBloodGlucosePageDataLoader.LoaderOutputData> {

    /**
     * Adds the loadInsulin flag to the base input's currentDate.
     */
    public static class LoaderInputData extends DataLoader.LoaderInputData {
        public final boolean loadInsulin;
        public LoaderInputData(Date currentDate, boolean loadInsulin) {
            super(currentDate);
            this.loadInsulin = loadInsulin;
        }
    }

    public static final class LoaderOutputData{
        public final List<RegimeMedicineItemDataHolder> scheduledInsulin;
        public final List<NonRegimeMedicineItemDataHolder> bolusInsulin;
        public final UnitDataHolder insulinUnit;

        public LoaderOutputData(List<RegimeMedicineItemDataHolder> scheduledInsulin, List<NonRegimeMedicineItemDataHolder> bolusInsulin, UnitDataHolder insulinUnit){
            this.scheduledInsulin = scheduledInsulin;
            this.bolusInsulin = bolusInsulin;
            this.insulinUnit = insulinUnit;
        }
    }

    public EditBloodGlucosePageDataLoader(PatientDBHelper patientDBHelper, DataLoaderListener<LoaderOutputData> resultListener, View progressIndicator){
        super(patientDBHelper, resultListener, progressIndicator);
    }

    @Override
    protected LoaderOutputData doInBackground(LoaderInputData... values) {
        // This stays null unless every step finishes without a cancellation, and it is what each
        // cancelled path returns.
        LoaderOutputData loaderOutputData = null;
        Date startDay = values[0].currentDate;

        // Both lists start empty, so with loadInsulin false the page gets empty lists rather than
        // null.
        List<RegimeMedicineItemDataHolder> scheduledInsulin= new ArrayList<>();
        final boolean loadInsulin = values[0].loadInsulin;
        List<NonRegimeMedicineItemDataHolder> bolusInsulin = new ArrayList<>();
        if (!isCancelled()) {
            if (loadInsulin){
                List<RegimeMedicineItemDataHolder> scheduledMedicines = patientDB.selectRegimeMedicineItems(startDay);
                if (isCancelled()) return loaderOutputData;
                if (scheduledMedicines != null) {
                    for (RegimeMedicineItemDataHolder medicine : scheduledMedicines) {
                        // Only regime medicines whose class equals Insulin are kept; the others
                        // are dropped.
                        if (medicine.getMedicineItemClass().equals(MedicineItemClasses.Insulin))
                            scheduledInsulin.add(medicine);

                        if (isCancelled()) return loaderOutputData;
                    }
                }

                // The non-regime query is already filtered to insulin, so its result replaces the
                // empty list as it is.
                bolusInsulin = patientDB.selectNonRegimeMedicineItems(startDay, MedicineItemClasses.Insulin);
            }


            if (!isCancelled()) {
                // The insulin unit is loaded even when loadInsulin is false, since the page shows
                // it either way.
                final UnitDataHolder insulinUnit = patientDB.getMeasurementTypeUnit(MeasurementType.Insulin);
                loaderOutputData = new LoaderOutputData(scheduledInsulin, bolusInsulin, insulinUnit);
            }
        }

        return loaderOutputData;
    }
}
