package com.elrora.mmm.dataloaders;

import android.view.View;

import com.elrora.data.PatientDBHelper;
import com.elrora.data.dataholders.MetsItemDataDataHolder;

public class ExerciseItemsPageDataLoader extends ItemsPageDataLoader<MetsItemDataDataHolder>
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
    public ExerciseItemsPageDataLoader(DataLoaderListener<LoaderOutputData> resultListener, PatientDBHelper patientDB, View... progressIndicators)
    {
        super(resultListener, patientDB, progressIndicators);
    }

    @Override
    protected LoaderOutputData doInBackground(LoaderInputData... params)
    {
        // Get item group id to get all items in (if empty, nothing is loaded)
        String metsGroupId = params[0].groupId;

        // An empty group id loads nothing and yields null. A null id is not equal to "" and is
        // passed on to the query.
        return (!"".equalsIgnoreCase(metsGroupId)) ?
                new LoaderOutputData(patientDB.selectMetsItems(metsGroupId)) :
                null;
    }
}
