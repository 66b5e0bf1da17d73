package com.elrora.mmm.dataloaders;

import android.view.View;

import com.elrora.data.PatientDBHelper;
import com.elrora.data.dataholders.FoodItemDishMealDataHolder;
import com.elrora.data.dataholders.PrimaryKeyDataHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the user's dishes, the food groups and the nutrient groups
 */
public class FoodGroupsPageDataLoader extends DataLoader<Void, FoodGroupsPageDataLoader.LoaderOutputData>
{
    /**
     * Constructor
     * @param patientDB
     *  The patient database to load data from
     * @param resultsListener
     *  The listener for results from the data loader
     * @param progressIndicator
     *  Progress indicator views
     */
    public FoodGroupsPageDataLoader(DataLoaderListener<LoaderOutputData> resultsListener, PatientDBHelper patientDB, View... progressIndicator)
    {
        super(patientDB, resultsListener, progressIndicator);
    }

    @Override
    protected LoaderOutputData doInBackground(Void... params)
    {
        // Stays null if cancelled before or during the group filtering.
        LoaderOutputData result = null;

        /* =========================================================
         * Load my category
         * ========================================================= */
        // Dishes included in 'My Dishes'
        List<FoodItemDishMealDataHolder> myDishes = patientDB.getAllMyDishes();
        if(!isCancelled())
        {
            // All food groups
            List<PrimaryKeyDataHolder> foodGroups = patientDB.getAllFoodGroups();
            if (!isCancelled())
            {
                // Remove 'NOGROUP_NODATABASE' from foodGroups list
                List<PrimaryKeyDataHolder> patientFilestGroups = new ArrayList<PrimaryKeyDataHolder>();
                for(PrimaryKeyDataHolder group:foodGroups)
                {
                    // Every group's tagName must be non-null, since equals is called on it.
                    if(!group.tagName.equals("NOGROUP_NODATABASE"))
                        patientFilestGroups.add(group);
                    // Cancellation is checked after each group, so a long list can be abandoned
                    // midway; null is returned then.
                    if(isCancelled())
                        return result;
                }

                // Macronutrient food items are what the page receives as the nutrients list. No
                // cancellation check follows this query.
                List<FoodItemDishMealDataHolder> nutrientGroups = patientDB.getMacronutrientFoodItems();
                result = new LoaderOutputData(myDishes, patientFilestGroups, nutrientGroups);
            }
        }

        return result;
    }

    /**
     * Container for the food groups, dishes and nutrients related data that is retrieved by this loader
     */
    public final class LoaderOutputData
    {
        /**
         * List of the user's dishes
         */
        public final List<FoodItemDishMealDataHolder> dishes;

        /**
         * List of the existing food groups
         */
        public final List<PrimaryKeyDataHolder> foodGroups;

        /**
         * List of the existing nutrient groups
         */
        public final List<FoodItemDishMealDataHolder> nutrients;

        /**
         * Constructor
         * @param dishes
         *  List of the user's dishes
         * @param foodGroups
         *  List of the existing food groups
         * @param nutrients
         *  List of the existing nutrient groups
         */
        public LoaderOutputData(List<FoodItemDishMealDataHolder> dishes, List<PrimaryKeyDataHolder> foodGroups, List<FoodItemDishMealDataHolder> nutrients)
        {
            this.dishes = dishes;
            this.foodGroups = foodGroups;
            this.nutrients = nutrients;
        }
    }
}
