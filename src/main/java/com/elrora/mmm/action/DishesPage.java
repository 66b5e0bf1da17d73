/*
 * Lists the user's dishes and lets them open, add or remove them. loadViews builds the list, wires
 * tap and long-press handling and starts the data loader, whose output reaches handleResult and
 * becomes a new list adapter. A tap opens DishPage for a result, with a dish id for an existing
 * dish or none for the add row. A long press selects dishes for the inherited edit mode, whose
 * only action is Remove. Both a removal and an OK result from DishPage rerun the loader, so the
 * list is always rebuilt rather than patched.
 */
package com.elrora.mmm.action;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elrora.data.PatientDBHelper;
import com.elrora.data.dataholders.FoodItemDishMealDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.dataloaders.DataLoader;
import com.elrora.mmm.dataloaders.DishesPageDataLoader;
import com.elrora.mmm.listener.IEditableSimpleListAdapter;
import com.elrora.mmm.widget.DishesPageListArrayAdapter;

import java.util.Calendar;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DishesPage extends SimpleEditableItemsPage<FoodItemDishMealDataHolder,
                                                               Void, DishesPageDataLoader.LoaderOutputData> implements ListView.OnItemClickListener {
    public static final String PARENT_KEY_VALUE = "com.elrora.mmm.action.DishesPages.PARENT_KEY_VALUE";
    private final static Logger LOG = LoggerFactory.getLogger(DishesPage.class);
    /**
     * Two distinct request codes tell onActivityResult which launch answered, though both lead to
     * the same reload.
     */
    private static final int NEW_DISH_REQUEST = 765;
    private static final int EDIT_DISH_REQUEST = 567;

    /**
     * Null until loadViews runs, and its adapter stays null until the first handleResult, which is
     * why the long-press handler checks for it.
     */
    private ListView dishesList;
    @Override
    protected void loadViews(Bundle savedInstanceState) {
        super.loadViews(savedInstanceState);

        LOG.trace("Loading dishes page.");
        setContentView(R.layout.dishes_page);

        dishesList = (ListView)findViewById(R.id.dishes_page_items_list);
        dishesList.setOnItemClickListener(this);
        // Returning false leaves the long press unconsumed, so the list can go on to the context
        // menu registered below.
        dishesList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                boolean res = false;
                DishesPageListArrayAdapter adapter = (DishesPageListArrayAdapter)dishesList.getAdapter();

                if (adapter != null) {
                    FoodItemDishMealDataHolder itemDishMealDataHolder = adapter.getItem(position);

                    // The add row is recognised by a fixed tag string and can never be selected,
                    // so it cannot be removed. Putting the constant first keeps a null tagName
                    // from throwing.
                    if ((itemDishMealDataHolder != null) && (!"com.elrora.mmm.widget.DishesPageListArrayAdapter.ADD_ITEM_TAG_NAME".equals(itemDishMealDataHolder.tagName))) {
                        // Marks the row in the adapter, then passes the dish to the inherited
                        // selection handling.
                        adapter.toggleSelection(position);
                        onItemSelect(itemDishMealDataHolder);
                        res = true;
                    }
                } else {
                    LOG.error("Unable to handle item long click. Adapter is null.");
                }

                return res;
            }
        });

        registerForContextMenu(dishesList);

        getActionBar().setTitle(getString(R.string.dishes_page_title));

        startDataLoader();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // While the edit action mode is active, taps do not open any page.
        if (!isInEditActionMode()) {
            DishesPageListArrayAdapter adapter = (DishesPageListArrayAdapter)dishesList.getAdapter();
            FoodItemDishMealDataHolder itemDishMealDataHolder = adapter.getItem(position);
            Intent dishActivityIntent = new Intent();
            Calendar currentDate = getCurrentDate();
            // Defaults to a new dish. For example, tapping the add row keeps 765, while tapping a
            // stored dish adds its id and switches to 567.
            int requestId = NEW_DISH_REQUEST;

            dishActivityIntent.setClass(this, DishPage.class);
            dishActivityIntent.putExtra("com.elrora.mmm.action.SubLevelPage.CURRENT_DATE_KEY", currentDate);

            if (!itemDishMealDataHolder.tagName.equals("com.elrora.mmm.widget.DishesPageListArrayAdapter.ADD_ITEM_TAG_NAME")) {
                dishActivityIntent.putExtra("com.elrora.mmm.action.DishPage.DISH_ID_KEY", itemDishMealDataHolder.id);
                requestId = EDIT_DISH_REQUEST;
            }

            // Only logged; DishPage is still started, with a null date extra.
            if (currentDate == null) {
                LOG.error("Current date is null when starting dish page.");
            }

            startActivityForResult(dishActivityIntent, requestId);
        }
    }

    @Override
    protected EditableItemsPage.EditActions getSupportedEditActions() {
        // Remove is the only action offered, so the default branch below only logs.
        return EditableItemsPage.EditActions.Remove;
    }

    @Override
    protected IEditableSimpleListAdapter getAdapter() {
        // Valid only after the first load has set an adapter that implements this interface.
        return (IEditableSimpleListAdapter)dishesList.getAdapter();
    }

    @Override
    protected void performSelectedActionOnItems(List<FoodItemDishMealDataHolder> items, EditableItemsPage.EditActions selectedAction) {
        if (items == null) {
            LOG.error("Unable to perform edit action on dish item. Item is null.");
        } else if (selectedAction == null) {
            LOG.error("Unable to perform edit action on dish item. Selected edit action is null.");
        } else {
            switch (selectedAction) {
                case Remove:
                    // Dishes are deleted one at a time by id, then the list is reloaded once for
                    // the whole batch.
                    PatientDBHelper dbHelper = PatientDBHelper.getInstance(getApplicationContext(),
                                                                           MMMApplication.getConfiguration());

                    for (FoodItemDishMealDataHolder item : items) {
                        dbHelper.deleteMyDish(item.id);
                    }

                    // Reloading rebuilds the adapter, so removed dishes drop out of the list.
                    startDataLoader();
                    break;
                default:
                    LOG.error("Unable to perform edit action on dish item. " +
                              "Selected edit action ('{}') is unsupported.", selectedAction);
            }
        }
    }

    @Override
    protected DataLoader<Void, DishesPageDataLoader.LoaderOutputData> getDataLoader(View progressIndicator) {
        // The loader reads dishes through the shared database helper, shows the given progress
        // view and delivers its output to handleResult.
        return new DishesPageDataLoader(this,
                                        PatientDBHelper.getInstance(getApplicationContext(),
                                                                    MMMApplication.getConfiguration()),
                                        progressIndicator);
    }

    @Override
    public void handleResult(DishesPageDataLoader.LoaderOutputData result) {
        if (result != null) {
            // Each load installs a fresh adapter built from result.dishes instead of updating the
            // old one.
            dishesList.setAdapter(DishesPageListArrayAdapter.getInstance(this, result.dishes));
        } else {
            LOG.error("Unable to handle result. Result is null.");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled result leaves the list as it is.
        if (resultCode == RESULT_OK) {
            if ((requestCode == NEW_DISH_REQUEST) || (requestCode == EDIT_DISH_REQUEST)) {
                startDataLoader();
            }
        }
    }
}
