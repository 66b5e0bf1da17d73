/*
 * Lets the user pick a food item or one of their own dishes, for one of two modes set by the
 * intent action. In meal mode the pick is added straight to a meal in the patient database. In
 * dish mode the pick is handed back to the caller. The meal and dish id come from the launching
 * intent on first start and from saved state after that. The action also sets the action bar
 * title. Picking one of four macronutrient entries first checks the current role against the
 * feature matrix, and shows an upgrade dialog instead when the role lacks that feature.
 */
package com.elrora.mmm.action;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.elrora.configuration.FeatureRoleMatrix;
import com.elrora.configuration.SystemFeature;
import com.elrora.data.DayDefinitions;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.dataholders.FoodItemDishMealDataHolder;
import com.elrora.data.dataholders.MeasureEventDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.action.dialog.UpgradeDialogFragment;

import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectFoodPage extends SelectItemPage<FoodItemDishMealDataHolder> {

    private static final Logger LOG = LoggerFactory.getLogger(SelectFoodPage.class);

    public static final String ADD_TO_MEAL_ACTION = "com.elrora.mmm.action.SelectFoodPage.ADD_TO_MEAL_ACTION";

    public static final String ADD_TO_DISH_ACTION = "com.elrora.mmm.action.SelectFoodPage.ADD_TO_DISH_ACTION";

    public static final String MEAL_KEY = "com.elrora.mmm.action.SelectFoodPage.MEAL_KEY";

    public static final String DISH_ID_KEY = "com.elrora.mmm.action.SelectFoodPage.DISH_ID_KEY";

    /**
     * The meal a picked item is added to in meal mode. Its mealDefinitionId may be filled in on
     * the first selection if the meal has no database row yet.
     */
    private MeasureEventDataHolder meal;

    /**
     * Dish id passed in by the caller, carried through saved state alongside the meal.
     */
    private String dishId = null;

    @Override
    protected void loadViews(Bundle savedInstanceState) {
        LOG.trace("Loading select food page.");
        super.loadViews(savedInstanceState);

        // Saved state takes precedence over the intent extras; if neither exists both fields stay
        // null.
        if (savedInstanceState != null) {
            meal = (MeasureEventDataHolder) savedInstanceState.getSerializable(MEAL_KEY);
            dishId = savedInstanceState.getString(DISH_ID_KEY);
        } else {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                meal = (MeasureEventDataHolder) bundle.getSerializable(MEAL_KEY);
                dishId = bundle.getString(DISH_ID_KEY);
            }
        }

        // The action on the launching intent picks the mode, both for the title here and for
        // onItemSelected.
        if (ADD_TO_MEAL_ACTION.equals(getIntent().getAction())) {
            if (meal == null) {
                LOG.error("Add to meal action, but no meal specefied.");
            } else {
                getActionBar().setTitle(meal.name);
            }
            // Clears any subtitle so only the meal name shows in meal mode.
            getActionBar().setSubtitle(null);
        } else if (ADD_TO_DISH_ACTION.equals(getIntent().getAction())) {
            getActionBar().setTitle(getText(R.string.select_food_page_action_bar_title));
            // Dish mode shows a fixed title with the page's current date as subtitle, formatted as
            // a two-digit day and a short month name.
            getActionBar().setSubtitle(Utils.formatDate("dd MMM", getCurrentDate().getTime()));
        } else {
            LOG.error("Unknown action: '{}'.", getIntent().getAction());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are written under the keys loadViews reads them from.
        outState.putSerializable(MEAL_KEY, meal);
        outState.putString(DISH_ID_KEY, dishId);
    }

    @Override
    public void onItemSelected(FoodItemDishMealDataHolder item) {
        // The gate applies only to the four entries isMacroNutrient matches; every other item goes
        // straight to the database paths below. The role is looked up from the app configuration
        // for this context.
        if(isMacroNutrient(item) && !FeatureRoleMatrix.getInstance().isAuthorized(SystemFeature.FoodInputMacroNutrients, MMMApplication.getConfiguration().getCurrentRole(this.getApplicationContext()))) {
            // The dismiss callback does nothing, so closing the dialog leaves the page open and
            // sets no result.
            UpgradeDialogFragment dialog = UpgradeDialogFragment.getInstance(R.string.upgrade_dialog_food_macronutrients_text, new UpgradeDialogFragment.UpgradeDialogFragmentListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    
                }
    
                @Override
                public void onLearnMoreClicked(UpgradeDialogFragment dialog) {
                    // Learn more opens the upgrade page and passes the current date under the
                    // sub-level page's current-date key.
                    Intent intent = new Intent(SelectFoodPage.this, UpgradePage.class);
                    intent.putExtra("com.elrora.mmm.action.SubLevelPage.CURRENT_DATE_KEY", getCurrentDate());
                    startActivity(intent);
                }
            });
            dialog.show(getFragmentManager(), null);
        } else {
            PatientDBHelper db = PatientDBHelper.getInstance(this.getApplicationContext(), MMMApplication.getConfiguration());
            if (ADD_TO_MEAL_ACTION.equals(getIntent().getAction())) {
                if (meal != null) {
                    FoodItemDishMealDataHolder insertItem;
    
                    // A meal with no definition id has no row yet, so one is inserted. The date
                    // copies year, month and day onto a fresh Calendar, which keeps the present
                    // time of day. The row uses the day definition that matches the meal's tag
                    // name. The second element of the returned pair becomes the id used by the
                    // inserts below.
                    if (meal.mealDefinitionId == null || meal.mealDefinitionId.equalsIgnoreCase("")) {
                        Calendar date = Calendar.getInstance();
                        date.set(getCurrentDate().get(Calendar.YEAR), getCurrentDate().get(Calendar.MONTH), getCurrentDate().get(Calendar.DAY_OF_MONTH));
                        meal.mealDefinitionId = db.insertMealDefinition(date.getTime(), db.selectDaydefinitionId(DayDefinitions.getTypeByTagName(meal.tagName))).second;
    
                    }
    
                    // Own dishes and plain foods use separate lookup and insert methods. Each path
                    // refuses an item already in the meal: it sets RESULT_CANCELED and shows a
                    // toast with the item's name instead of inserting.
                    if (item.isMyDish) {
                        // Check that selected Dish hasn't been added to meal before
                        if (!db.doesMyDishDataExistInMeal(item.id, meal.mealDefinitionId)) {
                            insertItem = db.getMyDish(item.id);
                            // The stored serve size is the dish's default from the database, not a
                            // value chosen on this page.
                            db.insertMyDishData(item.id, meal.mealDefinitionId, insertItem.serveSize);
                            setResult(RESULT_OK);
                        } else {
                            LOG.warn("Unable to add dish to meal. Dish has already been added to meal.");
                            setResult(RESULT_CANCELED);
                            Toast.makeText(getApplicationContext(), String.format(getString(R.string.item_added_message_food), item.name), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Check that selected food item hasn't been added to meal before
                        if (!db.doesFoodDataExistInMeal(item.id, meal.mealDefinitionId)) {
                            // The food is re-read by tag name only to get its serve size; the
                            // insert itself uses the list item's id.
                            insertItem = db.getFoodItemByTagName(item.tagName);
                            db.insertFoodData(item.id, meal.mealDefinitionId, insertItem.serveSize);
                            setResult(RESULT_OK);
                        } else {
                            LOG.warn("Unable to add food item to meal. Food item has already been added to meal.");
                            setResult(RESULT_CANCELED);
                            Toast.makeText(getApplicationContext(), String.format(getString(R.string.item_added_message_food), item.name), Toast.LENGTH_LONG).show();
                        }
                    }
    
                    // The page closes whether the insert happened or was refused, so the caller
                    // gets RESULT_OK or RESULT_CANCELED.
                    finish();
                } else {
                    // With no meal, nothing is inserted, no result is set and the page stays open.
                    LOG.error("Unable to add food item to meal. No meal type specefied.");
                }
            } else if (ADD_TO_DISH_ACTION.equals(getIntent().getAction())) {
                Intent resultIntent = new Intent();
                // Dish mode writes nothing. It fetches the full record again, own dish by id or
                // food by tag name, and returns it under RESULT_DATA_KEY.
                resultIntent.putExtra(RESULT_DATA_KEY, item.isMyDish ? db.getMyDish(item.id) : db.getFoodItemByTagName(item.tagName));
                setResult(RESULT_OK, resultIntent);
    
                finish();
            } else {
                // Neither action matched, so the selection is only logged and the page stays open.
                LOG.error("Unknown parent when item selected: '{}'.", getParentKeyValue());
            }
        }
    }

    @Override
    protected Class<?> getPageClass() {
        return SelectFoodPage.class;
    }
    
    @Override
    protected SelectItemPageFragment<?, ?, ?> createGroupsFragment() {
        return new FoodGroupsFragment();
    }

    @Override
    protected ItemsFragment<?> createItemsFragment() {
        return new FoodItemsFragment();
    }

    /**
     * Compares the item's tag with four fixed tag names. Because equals is called on the
     * constants, a null tag matches none of them.
     */
    private static boolean isMacroNutrient(FoodItemDishMealDataHolder item) {
        return "WATER_NOSUBGROUP_NOGROUP_NODATABASE".equals(item.tagName) ||
               "FAT_NOSUBGROUP_NOGROUP_NODATABASE".equals(item.tagName) ||
               "CHOCDF_NOSUBGROUP_NOGROUP_NODATABASE".equals(item.tagName) ||
               "PROCNT_NOSUBGROUP_NOGROUP_NODATABASE".equals(item.tagName);
    }
}
