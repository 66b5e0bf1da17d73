/*
 * Food-item list page built on the generic items fragment. updatePage loads items filtered by the
 * current search query and group id, and handleResult wraps the returned items in a list adapter.
 */
package com.elrora.mmm.action;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elrora.data.PatientDBHelper;
import com.elrora.data.dataholders.FoodItemDishMealDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.dataloaders.DataLoader;
import com.elrora.mmm.dataloaders.FoodItemsPageDataLoader;
import com.elrora.mmm.dataloaders.ItemsPageDataLoader;
import com.elrora.mmm.widget.FoodItemsPageListArrayAdapter;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FoodItemsFragment extends ItemsFragment<FoodItemDishMealDataHolder> {

    private static final Logger LOG = LoggerFactory.getLogger(FoodItemsFragment.class);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOG.trace("Creating view for food items fragment.");

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void handleResult(ItemsPageDataLoader<FoodItemDishMealDataHolder>.LoaderOutputData result) {
        // The inherited result handling runs before this method installs its own adapter.
        super.handleResult(result);

        if (result != null) {
            // Set list adapter
            List<FoodItemDishMealDataHolder> items;
            // A null item list is shown as an empty list, so the adapter is never given null.
            if (result.items != null)
                items = result.items;
            else
                items = new ArrayList<>();
            setItemListAdapter(new FoodItemsPageListArrayAdapter(getActivity(), items));

        } else
            LOG.error("Unable to handle result. Result is null.");
    }

    @Override
    protected DataLoader<ItemsPageDataLoader.LoaderInputData, ItemsPageDataLoader<FoodItemDishMealDataHolder>.LoaderOutputData> getDataLoader(View progressIndicator) {
        // The database helper is obtained with the application context rather than with the
        // activity itself.
        return new FoodItemsPageDataLoader(this, PatientDBHelper.getInstance(getActivity().getApplicationContext(), MMMApplication.getConfiguration()), progressIndicator);
    }

    @Override
    public void updatePage() {
        // The search query and group id are read from inherited state at the moment of the call,
        // so each update uses the filter that is current then.
        startDataLoader(new ItemsPageDataLoader.LoaderInputData(getSearchQuery(), getGroupId()));
    }

}
