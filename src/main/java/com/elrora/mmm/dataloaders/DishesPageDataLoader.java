/*
 * Loads every stored dish with a single getAllMyDishes query and wraps the list for the dishes
 * page.
 */
package com.elrora.mmm.dataloaders;

import android.view.View;

import com.elrora.data.PatientDBHelper;
import com.elrora.data.dataholders.FoodItemDishMealDataHolder;

import java.util.List;

public class DishesPageDataLoader extends DataLoader<Void, DishesPageDataLoader.LoaderOutputData>{
    public final class LoaderOutputData{
        public final List<FoodItemDishMealDataHolder> dishes;

        public LoaderOutputData(List<FoodItemDishMealDataHolder> dishes) {
            this.dishes = dishes;
        }
    }

    public DishesPageDataLoader(DataLoaderListener<LoaderOutputData> resultListener, PatientDBHelper patientDBHelper, View... progressIndicators){
        super(patientDBHelper, resultListener, progressIndicators);
    }

    @Override
    protected LoaderOutputData doInBackground(Void... values) {
        // There is no cancellation check, so the query always runs to completion once the task
        // starts.
        return new LoaderOutputData(patientDB.getAllMyDishes());
    }
}
