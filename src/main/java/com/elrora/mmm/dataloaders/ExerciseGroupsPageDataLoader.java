/*
 * Loads the exercise groups page: first the frequently used METs items, then the activity groups.
 * isCancelled is checked once, between the two queries, and both results are returned together.
 */
package com.elrora.mmm.dataloaders;

import android.view.View;

import com.elrora.data.PatientDBHelper;
import com.elrora.data.dataholders.MetsItemDataDataHolder;
import com.elrora.data.dataholders.PrimaryKeyDataHolder;

import java.util.List;

public class ExerciseGroupsPageDataLoader extends DataLoader<Void, ExerciseGroupsPageDataLoader.LoaderOutputData> {
    public final class LoaderOutputData{
        public final List<PrimaryKeyDataHolder> metsGroups;
        public final List<MetsItemDataDataHolder> modtUsedItems;

        public LoaderOutputData(List<PrimaryKeyDataHolder> metsGroups, List<MetsItemDataDataHolder> modtUsedItems) {
            this.metsGroups = metsGroups;
            this.modtUsedItems = modtUsedItems;
        }
    }

    public ExerciseGroupsPageDataLoader(DataLoaderListener<LoaderOutputData> resultListener, PatientDBHelper patientDBHelper, View... progressIndicators) {
        super(patientDBHelper, resultListener, progressIndicators);
    }

    @Override
    protected LoaderOutputData doInBackground(Void... values) {
        // The frequent items are read first, so a cancellation after this query returns null and
        // the activity groups are never queried.
        final List<MetsItemDataDataHolder> modtUsedItems = patientDB.selectFrequentlyUsedMetsItems();
        if (isCancelled()) return null;
        return new LoaderOutputData(patientDB.selectActivityGroups(), modtUsedItems);
    }
}
