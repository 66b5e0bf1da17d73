/*
 * Shows dishes, food groups and nutrients as an expandable list and turns child taps into
 * selections. updatePage starts the inherited data loader, and handleResult builds a fresh adapter
 * from the loader's output and opens every group. onChildClick reads that adapter back from the
 * list to decide whether a tap picks a group or an item.
 */
package com.elrora.mmm.action;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.elrora.data.PatientDBHelper;
import com.elrora.data.dataholders.FoodItemDishMealDataHolder;
import com.elrora.data.dataholders.NameDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.dataloaders.DataLoader;
import com.elrora.mmm.dataloaders.FoodGroupsPageDataLoader;
import com.elrora.mmm.widget.FoodGroupsPageExpandableListAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FoodGroupsFragment extends SelectItemPageFragment<FoodItemDishMealDataHolder, Void, FoodGroupsPageDataLoader.LoaderOutputData> implements ExpandableListView.OnChildClickListener {

    private static final Logger LOG = LoggerFactory.getLogger(FoodGroupsFragment.class);

    // GUI references
    private ExpandableListView groupsList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOG.trace("Creating view for food groups fragment.");

        View view = inflater.inflate(R.layout.fragment_food_groups_page, container, false);

        groupsList = (ExpandableListView) view.findViewById(R.id.food_groups_page_food_items_list);
        // The fragment is its own child listener, so onChildClick only reacts to taps on the list
        // made here; groupsList stays null until this method has run.
        groupsList.setOnChildClickListener(this);

        return view;
    }

    @Override
    public void updatePage() {
        startDataLoader();
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        boolean handled = false;

        FoodGroupsPageExpandableListAdapter adapter = (FoodGroupsPageExpandableListAdapter) groupsList.getExpandableListAdapter();
        FoodItemDishMealDataHolder child = (FoodItemDishMealDataHolder) adapter.getChild(groupPosition, childPosition);
        // Placeholder children tagged NO_DISHES_TAG_NAME cannot be selected, and returning false
        // leaves the click unconsumed.
        if (!child.tagName.equals("NO_DISHES_TAG_NAME")) {
            NameDataHolder group = (NameDataHolder) adapter.getGroup(groupPosition);
            // Children under the food-groups group stand for groups, so only their id is passed
            // on; children under any other group are passed on as whole items.
            if (group.tagName.equals("FOOD_GROUPS_GROUP_TAG_NAME"))
                selectItemListener.onGroupSelected(child.id);
            else
                selectItemListener.onItemSelected(child);
            handled = true;
        }

        return handled;
    }

    @Override
    public void handleResult(FoodGroupsPageDataLoader.LoaderOutputData result) {
        if (result != null) {
            FoodGroupsPageExpandableListAdapter adapter = FoodGroupsPageExpandableListAdapter.getInstance(getActivity(), result.dishes, result.foodGroups, result.nutrients);
            int groupCount = adapter.getGroupCount();
            groupsList.setAdapter(adapter);

            // groupCount comes from the new adapter and every group ends expanded, e.g. three
            // groups are opened in the order 2, 1, 0. A null result leaves the previous adapter
            // and its list in place.
            for (int i = groupCount - 1; i >= 0; i--) {
                groupsList.expandGroup(i, true);
            }
        }
    }

    @Override
    protected DataLoader<Void, FoodGroupsPageDataLoader.LoaderOutputData> getDataLoader(View progressIndicator) {
        return new FoodGroupsPageDataLoader(this, PatientDBHelper.getInstance(getActivity(), MMMApplication.getConfiguration()), progressIndicator);
    }

}
