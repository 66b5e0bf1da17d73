package com.elrora.mmm.dataloaders;

import android.view.View;

import com.elrora.data.PatientDBHelper;
import com.elrora.data.dataholders.FoodItemDishMealDataHolder;

public class FoodItemsPageDataLoader extends ItemsPageDataLoader<FoodItemDishMealDataHolder>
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
    public FoodItemsPageDataLoader(DataLoaderListener<LoaderOutputData> resultListener, PatientDBHelper patientDB, View... progressIndicators)
    {
        super(resultListener, patientDB, progressIndicators);
    }

    @Override
    protected LoaderOutputData doInBackground(LoaderInputData... params)
    {
        // Get search string text (if searched)
        String lookupText = params[0].searchString;
        // Get food group id to get all items in (if empty, get all items)
        String foodGroupId = params[0].groupId;

        // A non-empty group id lists that group's items and ignores the search text. An empty id
        // lists all items filtered by the search text, with this loader passed along. A null id is
        // not equal to "" and takes the group branch.
        return (!"".equalsIgnoreCase(foodGroupId)) ? new LoaderOutputData(patientDB.getFoodItemsByGroup(foodGroupId)) :
                new LoaderOutputData(patientDB.getAllFoodItems(lookupText, this));
    }
}
