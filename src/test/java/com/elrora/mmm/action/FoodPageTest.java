/*
 * Covers the main page's drawer and day picker and the food flows for a new free user: adding
 * foods to meals, food search and its suggestions, the meal page, dishes, and the over-budget text
 * on the food pie chart. Most tests start from topLevelPage, which signs up, builds the main
 * activity through setup and dismisses the food help overlay that the first open shows. Started
 * activities are opened by hand from captured intents, and their results are passed back with
 * receiveResult. Private state without getters, such as the chart texts and the action mode, is
 * read through ReflectionHelpers. Several steps check that a free-user gate shows its upgrade
 * dialog instead of acting.
 */
package com.elrora.mmm.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.ActionMode;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.elrora.data.DayDefinitions;
import com.elrora.data.PatientDBHelper;
import com.elrora.mmm.AppRunner;
import com.elrora.mmm.R;
import com.elrora.mmm.Screen;
import com.elrora.mmm.NewUser;
import com.elrora.mmm.Utils;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The main page and food: drawer, day, food overview, meals, dishes and food search, as a new (free) user. */
@RunWith(AppRunner.class)
public class FoodPageTest {

    /**
     * The application context supplies string resources and the package manager.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void drawerOpensEveryPageAndBackReturnsThroughTheHistory() {
        TopLevelPage top = NewUser.topLevelPage();
        ListView drawer = top.findViewById(R.id.main_drawer);
        String[] pages = { "Food", "Blood glucose", "Medicine", "Weight", "Blood pressure", "Exercise", "Log book", "Goals" };
        Class<?>[] activities = { DiagramPage.class, OnlineServicesPage.class, UpgradePage.class, SettingsPagePersonal.class, SettingsPageAbout.class };
        // Eight page rows, five activity rows and one more row, which the loop stops short of
        // tapping.
        assertEquals(pages.length + activities.length + 1, drawer.getCount());
        for (int i = 0; i < drawer.getCount() - 1; i++) {
            NewUser.tapRow(drawer, i);
            if (i < pages.length) {
                // Page rows keep the top-level activity and only change its title.
                assertEquals(pages[i], top.getActionBar().getTitle());
                // Its help overlay, or its upgrade dialog, is closed as it comes.
                ShadowDialog.getLatestDialog().dismiss();
                NewUser.idle();
            } else {
                // Activity rows start another activity while the title stays at Goals, the last
                // page entered.
                assertEquals(activities[i - pages.length].getName(), NewUser.nextActivity().getComponent().getClassName());
                assertEquals("Goals", top.getActionBar().getTitle());
            }
        }
        // Medicine is gated for a free user: its upgrade dialog's dismissal already went back.
        for (String page : new String[] { "Log book", "Exercise", "Blood pressure", "Weight", "Blood glucose", "Food" }) {
            top.onBackPressed();
            NewUser.idle();
            assertEquals(page, top.getActionBar().getTitle());
        }
    }

    @Test
    public void aDayWithinFourteenDaysIsShownAndOneBeyondShowsTheUpgradeDialog() {
        TopLevelPage top = topLevelPage().get();
        // Fourteen days back is accepted: the subtitle shows that date as dd MMM and no upgrade
        // offer appears.
        NewUser.pickDay(top, -14);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -14);
        String shown = Utils.formatDate("dd MMM", day.getTime());
        assertEquals(shown, top.getActionBar().getSubtitle());
        assertNull(Screen.find(top, "Learn more"));

        // Fifteen days back is refused: the subtitle keeps the earlier day and the upgrade
        // dialog's Learn more shows up.
        NewUser.pickDay(top, -15);
        assertEquals(shown, top.getActionBar().getSubtitle());
        Screen.tap(top, "Learn more");
        assertEquals(UpgradePage.class.getName(), NewUser.nextActivity().getComponent().getClassName());
    }

    @Test
    public void foodHelpOverlayShowsOnceAndStaysAwayOnceDismissed() {
        TopLevelPage top = NewUser.topLevelPage();
        // The overlay shows on the first open after signing up.
        assertNotNull(Screen.find(top, app.getString(R.string.help_overlay_food_input_page)));
        ShadowDialog.getLatestDialog().dismiss();
        NewUser.idle();
        // Reset so that the check below sees only dialogs created by the reopened page.
        ShadowDialog.reset();
        top = NewUser.open(TopLevelPage.class, NewUser.today());
        // A new activity instance shows no overlay, so the dismissal is remembered beyond the
        // first instance.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void foodFromAGroupLandsInTheMealAndTheOverviewCountsIt() {
        TopLevelPage top = topLevelPage().get();
        // Add-menu entry 0 adds to Breakfast, as the picker's title confirms.
        Intent request = NewUser.addMenu(top, 0);
        SelectFoodPage select = NewUser.open(SelectFoodPage.class, request);
        assertEquals("Add to Breakfast", select.getActionBar().getTitle());
        NewUser.tapRow(select, "Bröd och spannmål");
        NewUser.tapRow(select, "Rågbröd");
        // Choosing a food finishes the picker at once.
        assertTrue(select.isFinishing());
        // No result data is passed; the main page's item count shows that the food was stored.
        shadowOf(top).receiveResult(request, shadowOf(select).getResultCode(), null);
        NewUser.waitFor(top, "Items: 1");
        // 40 g of rye bread at 230 kcal a 100 g.
        assertEquals("92", energy(top, R.id.fragment_food_page_pie_chart));
        // The same food again is not added twice, and the page says so.
        select = NewUser.open(SelectFoodPage.class, NewUser.addMenu(top, 0));
        NewUser.tapRow(select, "Bröd och spannmål");
        NewUser.tapRow(select, "Rågbröd");
        assertEquals("Rågbröd is already in this meal", ShadowToast.getTextOfLatestToast());
        // A duplicate leaves the picker's result cancelled on top of the toast.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(select).getResultCode());

        // Macronutrients and the most used list are for paying users.
        select = NewUser.open(SelectFoodPage.class, NewUser.addMenu(top, 0));
        NewUser.tapRow(select, app.getString(R.string.macronutrient_carb));
        assertNotNull(Screen.find(select, app.getString(R.string.upgrade_dialog_food_macronutrients_text)));
        // The gated macronutrient row leaves the picker open under its upgrade dialog.
        assertFalse(select.isFinishing());
        // On the main page, Rågbröd now appears in the most used list, and tapping it opens the
        // upgrade dialog instead of adding it.
        NewUser.tapRow(top, "Rågbröd");
        assertNotNull(Screen.find(top, app.getString(R.string.upgrade_dialog_food_most_used_text)));
        assertNotNull(Screen.find(top, "Items: 1"));
    }

    @Test
    public void searchFindsFoodsByNameAndSuggestsRecentQueries() throws Exception {
        TopLevelPage top = topLevelPage().get();
        // Add-menu entry 3 adds to dinner, as the dish test below also relies on.
        Intent request = NewUser.addMenu(top, 3);
        // A controller is built here instead of NewUser.open so that newIntent can deliver the
        // search.
        ActivityController<SelectFoodPage> page = Robolectric.buildActivity(SelectFoodPage.class, request).setup();
        // The search view hands its query to the page, which is singleTop, as a new intent.
        page.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "banan"));
        NewUser.waitFor(page.get(), "Banan");
        // Foods that do not match the query are filtered out.
        assertNull(Screen.find(page.get(), "Rågbröd"));
        NewUser.tapRow(page.get(), "Banan");
        assertEquals(Activity.RESULT_OK, shadowOf(page.get()).getResultCode());

        // The suggestions the search view asks for, through the page's searchable meta-data.
        ActivityInfo info = app.getPackageManager().getActivityInfo(new ComponentName(app, SelectFoodPage.class), PackageManager.GET_META_DATA);
        // The hidden static SearchableInfo.getActivityMetaData parses that meta-data, called by
        // reflection for user 0.
        SearchableInfo searchable = ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
                ClassParameter.from(Context.class, app), ClassParameter.from(ActivityInfo.class, info), ClassParameter.from(int.class, 0));
        // Polled because storing the recent query may finish after the search. Exactly one
        // suggestion, the earlier query, satisfies the equality.
        NewUser.waitFor(() -> suggestions(searchable, "ban").equals("banan"));
    }

    @Test
    public void mealPageChangesAnAmountTheTimeAndRemovesAnItem() {
        ActivityController<TopLevelPage> controller = topLevelPage();
        TopLevelPage top = controller.get();
        String[] foods = { "Rågbröd", "Havregryn" };
        // Both foods go to lunch (menu entry 1), and the count is awaited after each, 1 then 2.
        for (int i = 0; i < foods.length; i++) {
            Intent request = NewUser.addMenu(top, 1);
            SelectFoodPage select = NewUser.open(SelectFoodPage.class, request);
            NewUser.tapRow(select, "Bröd och spannmål");
            NewUser.tapRow(select, foods[i]);
            shadowOf(top).receiveResult(request, shadowOf(select).getResultCode(), null);
            NewUser.waitFor(top, "Items: " + (i + 1));
        }

        // The lunch button starts the meal page for result.
        NewUser.click(top, R.id.fragment_food_page_meal_buttons_lunch);
        // Pausing and stopping the main page now lets restart and resume later bring it back as
        // when returning from the meal page.
        controller.pause().stop();
        MealPage meal = NewUser.open(MealPage.class, shadowOf(top).getNextStartedActivityForResult().intent);
        NewUser.waitFor(meal, "Havregryn");
        NewUser.tapRow(meal, "Rågbröd");
        NumberPicker amount = ShadowDialog.getLatestDialog().findViewById(R.id.edit_food_measurement_value);
        // The amount dialog starts at the 40 g that was added.
        assertEquals(40, amount.getValue());
        amount.setValue(80);
        Screen.tap(meal, "Done");
        NewUser.waitFor(meal, "80 g");
        // 80 g of rye bread and 40 g of oats: 184 + 147.6 kcal.
        assertEquals("332", energy(meal, R.id.meal_page_pie_chart));

        shadowOf(meal).clickMenuItem(R.id.meal_page_menu_change_time);
        NewUser.pickTime(12, 5);
        // The picked time 12:05 appears in parentheses on the meal page.
        assertTrue(Screen.describe(meal), Screen.describe(meal).contains("(12:05)"));

        // A consumed long press starts the contextual action mode that action then uses.
        assertTrue(NewUser.longPress(meal, "Havregryn"));
        action(meal, R.id.edit_action_bar_menu_remove);
        NewUser.waitFor(() -> Screen.find(meal, "Havregryn") == null);

        // Back on the main page, only the 80 g of rye bread remains: 184 kcal and one item.
        controller.restart().resume();
        NewUser.waitFor(() -> "184".equals(energy(top, R.id.fragment_food_page_pie_chart)));
        assertNotNull(Screen.find(top, "Items: 1"));
    }

    @Test
    public void aDishIsCreatedAddedToAMealEditedAndRemovedAndASecondOneIsGated() {
        TopLevelPage top = topLevelPage().get();
        // Add-menu entry 4 opens the dishes page.
        DishesPage dishes = NewUser.open(DishesPage.class, NewUser.addMenu(top, 4));
        NewUser.tapRow(dishes, "Create a new dish");
        // The intent is kept so that the dish page's result can be returned to the dishes page
        // later.
        Intent newDish = shadowOf(dishes).getNextStartedActivityForResult().intent;
        DishPage dish = NewUser.open(DishPage.class, newDish);
        NewUser.tapRow(dish, app.getString(R.string.dish_page_list_add_item_text));
        Intent addToDish = shadowOf(dish).getNextStartedActivityForResult().intent;
        SelectFoodPage select = NewUser.open(SelectFoodPage.class, addToDish);
        NewUser.tapRow(select, "Mejeriprodukter");
        NewUser.tapRow(select, "Hårdost 28 % fett");
        shadowOf(dish).receiveResult(addToDish, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        ((TextView) dish.findViewById(R.id.dish_page_list_item_name)).setText("Cheese plate");
        shadowOf(dish).clickMenuItem(R.id.dish_page_menu_save);
        assertTrue(dish.isFinishing());
        shadowOf(dishes).receiveResult(newDish, shadowOf(dish).getResultCode(), null);
        NewUser.waitFor(dishes, "Cheese plate");

        // The free version keeps one dish.
        NewUser.tapRow(dishes, "Create a new dish");
        DishPage second = NewUser.open(DishPage.class, shadowOf(dishes).getNextStartedActivityForResult().intent);
        // A second dish is gated. The dialog's cancel button uses the text of the medicines
        // upgrade dialog, and tapping it finishes the page.
        NewUser.tap(second, app.getString(R.string.upgrade_dialog_medicines_cancel_text));
        assertTrue(second.isFinishing());

        // Opened again, its contents change.
        Adapter list = ((ListView) dishes.findViewById(R.id.dishes_page_items_list)).getAdapter();
        NewUser.tapRow(dishes, "Cheese plate");
        Intent edit = shadowOf(dishes).getNextStartedActivityForResult().intent;
        DishPage saved = NewUser.open(DishPage.class, edit);
        amount(saved, "Hårdost 28 % fett", 30);
        shadowOf(saved).clickMenuItem(R.id.dish_page_menu_save);
        shadowOf(dishes).receiveResult(edit, shadowOf(saved).getResultCode(), null);
        NewUser.waitFor(() -> ((ListView) dishes.findViewById(R.id.dishes_page_items_list)).getAdapter() != list);

        // Added to dinner, the meal's own copy is edited from the meal page.
        Intent request = NewUser.addMenu(top, 3);
        select = NewUser.open(SelectFoodPage.class, request);
        NewUser.tapRow(select, "Cheese plate");
        NewUser.click(top, R.id.fragment_food_page_meal_buttons_dinner);
        MealPage meal = NewUser.open(MealPage.class, NewUser.nextActivity());
        // The dinner entry shows the dish's edited 30 g.
        NewUser.waitFor(meal, "30 g");
        assertTrue(NewUser.longPress(meal, "Cheese plate"));
        // Edit on the selected meal row opens the copy of the dish held by the meal.
        action(meal, R.id.edit_action_bar_menu_edit);
        Intent inMeal = shadowOf(meal).getNextStartedActivityForResult().intent;
        DishPage copy = NewUser.open(DishPage.class, inMeal);
        amount(copy, "Hårdost 28 % fett", 50);
        // Back both finishes the copy and leaves the result code that is passed to the meal page.
        copy.onBackPressed();
        assertTrue(copy.isFinishing());
        shadowOf(meal).receiveResult(inMeal, shadowOf(copy).getResultCode(), null);
        NewUser.waitFor(meal, "50 g");
        // 50 g of cheese gives 178 kcal, that is 356 kcal per 100 g.
        assertEquals("178", energy(meal, R.id.meal_page_pie_chart));

        // The dish itself is removed from the dishes page through its action bar.
        assertTrue(NewUser.longPress(dishes, "Cheese plate"));
        action(dishes, R.id.edit_action_bar_menu_remove);
        NewUser.waitFor(() -> Screen.find(dishes, "Cheese plate") == null);
    }

    @Test
    public void foodBeyondTheDaysBudgetShowsHowFarOverItIs() {
        NewUser.signUp();
        PatientDBHelper db = NewUser.db();
        // The second element of the returned pair is the new dinner's id.
        String dinner = (String) db.insertMealDefinition(new Date(), db.selectDaydefinitionId(DayDefinitions.Dinner)).second;
        // 1000 g of this cheese at 356 kcal per 100 g is 3560 kcal.
        db.insertFoodData(db.getFoodItemByTagName("CHEESE28_ALL_DAIRY_FOOD_SV_SE").id, dinner, 1000);
        TopLevelPage top = NewUser.open(TopLevelPage.class, NewUser.today());
        // formatValue with 0 decimals produces the same locale formatting the chart uses.
        NewUser.waitFor(() -> Utils.formatValue(3560, 0).equals(energy(top, R.id.fragment_food_page_pie_chart)));
        // The excess is the total minus the day's maximum allowed intake, followed by " kcal".
        String over = Utils.formatValue(3560 - db.selectMaxAllowedCalorieIntake(new Date()), 0) + " kcal";
        // expandTemplate places the excess into the resource's template, which must match the
        // chart's private energyBudgetText.
        assertEquals(TextUtils.expandTemplate(app.getText(R.string.food_page_energy_over_food_budget), over).toString(),
                ReflectionHelpers.getField(top.findViewById(R.id.fragment_food_page_pie_chart), "energyBudgetText"));
    }

    /** The energy a pie chart shows in its middle. */
    private static String energy(Activity page, int chart) {
        // The chart holds this text in a private field, hence the reflection.
        return ReflectionHelpers.getField(page.findViewById(chart), "energyText");
    }

    /** Taps an item's row and sets its amount in grams. */
    private static void amount(Activity page, String item, int grams) {
        NewUser.tapRow(page, item);
        ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.edit_food_measurement_value)).setValue(grams);
        NewUser.tap(page, "Done");
    }

    /** A new user on the main page, the food page's help overlay closed. */
    private ActivityController<TopLevelPage> topLevelPage() {
        // Signing up first makes the first open show the food help overlay that is dismissed
        // below.
        NewUser.signUp();
        ActivityController<TopLevelPage> controller = Robolectric.buildActivity(TopLevelPage.class, NewUser.today()).setup();
        NewUser.idle();
        ShadowDialog.getLatestDialog().dismiss();
        return controller;
    }

    /** Taps an item of the page's contextual action bar. */
    private static void action(EditableItemsPage<?, ?, ?> page, int item) {
        // The action mode is read from a private field so its menu items can be clicked directly.
        ActionMode mode = ReflectionHelpers.getField(page, "actionMode");
        page.onActionItemClicked(mode, mode.getMenu().findItem(item));
        NewUser.idle();
    }

    private String suggestions(SearchableInfo searchable, String query) {
        // The hidden SearchManager.getSuggestions is called by reflection and returns a cursor of
        // rows from the suggestion provider.
        Cursor cursor = ReflectionHelpers.callInstanceMethod(app.getSystemService(SearchManager.class), "getSuggestions",
                ClassParameter.from(SearchableInfo.class, searchable), ClassParameter.from(String.class, query));
        StringBuilder found = new StringBuilder();
        while (cursor.moveToNext()) {
            // The first text column of each row is concatenated with no separator, so the caller's
            // comparison holds only for that exact text.
            found.append(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        }
        cursor.close();
        return found.toString();
    }
}
