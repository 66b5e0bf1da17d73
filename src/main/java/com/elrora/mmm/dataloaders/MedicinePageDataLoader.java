/*
 * Loads the medicine page data for one date: every day definition plus the scheduled medicine
 * items for that date. After the query, the medicine list is filtered in place so that only items
 * of class Normal remain. Each database step is followed by a cancellation check that returns
 * null.
 */
package com.elrora.mmm.dataloaders;

import android.view.View;

import com.elrora.data.MedicineItemClasses;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.dataholders.DayDefinitionDataHolder;
import com.elrora.data.dataholders.RegimeMedicineItemDataHolder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MedicinePageDataLoader
        extends DataLoader<DataLoader.LoaderInputData, MedicinePageDataLoader.LoaderOutputData> {
    public MedicinePageDataLoader(DataLoaderListener<LoaderOutputData> resultListener, PatientDBHelper patientDB, View progressIndicator) {
        super(patientDB, resultListener, progressIndicator);
    }

    public static final class LoaderOutputData{
        public final List<DayDefinitionDataHolder> dayDefinitions;
        public final List<RegimeMedicineItemDataHolder> medicines ;
        public LoaderOutputData(List<DayDefinitionDataHolder> dayDefinitions, List<RegimeMedicineItemDataHolder> medicines){
            this.dayDefinitions = dayDefinitions;
            this.medicines = medicines;
        }
    }

    @Override
    protected LoaderOutputData doInBackground(LoaderInputData... params) {
        Date currentDate = params[0].currentDate;

        // get all day definitions
        List<DayDefinitionDataHolder> dayDefinitions = new ArrayList<>();
        // The empty list created above is replaced by the query result.
        dayDefinitions = patientDB.getAllDayDefinitions();

        // get all medicine items for the selected date
        List<RegimeMedicineItemDataHolder> medicines = new ArrayList<>();
        if(isCancelled()){
            return null;
        }
        // Queries by the single input date rather than by a start and end time.
        medicines = patientDB.selectRegimeMedicineItems(currentDate);

        if(isCancelled()){
            return null;
        }

        // store only "normal" medicine items (not insulin)
        if (medicines != null) {
            // Removing at index i shifts later items left, so i is stepped back to examine the
            // item that moved into slot i. Example: [Insulin, Normal] removes Insulin at i = 0, i
            // becomes -1 then 0, and Normal is checked and kept.
            for (int i = 0; i < medicines.size(); i++) {
                if (!medicines.get(i).getMedicineItemClass().equals(MedicineItemClasses.Normal)) {
                    medicines.remove(i);
                    i -= 1;
                }
                if(isCancelled()){
                    return null;
                }
            }
        }
        return new LoaderOutputData(dayDefinitions, medicines);
    }
}
