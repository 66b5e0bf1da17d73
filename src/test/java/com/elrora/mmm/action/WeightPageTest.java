/*
 * Drives the weight page, the measurement entry page, the weight goal page and the goals overview
 * as a new user, checking what they show, what their charts draw and what the database holds.
 * weightPage opens the weight page for today and waits until its chart has drawn, weightDialog
 * opens the weight value picker of the entry page, and cloud lays out and draws a chart, then
 * reads one of its info clouds by field name. The sign-up's initial weight of 75 kg is the
 * starting point most expected values are derived from.
 */
package com.elrora.mmm.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.elrora.data.MeasurementType;
import com.elrora.data.Units;
import com.elrora.data.dataholders.OutputVarGoalDataHolder;
import com.elrora.data.dataholders.ValueDataHolder;
import com.elrora.mmm.AppRunner;
import com.elrora.mmm.R;
import com.elrora.mmm.Screen;
import com.elrora.mmm.NewUser;
import com.elrora.mmm.Utils;
import com.elrora.mmm.widget.InfoCloud;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Weight page, recording a weight, the weight goal and the goals overview, as a new user runs them. */
@RunWith(AppRunner.class)
public class WeightPageTest {

    @Test
    public void weightPageDrawsTheGoalChartAndGatesDaysOutsideTheFreeWindow() {
        NewUser.signUp();
        TopLevelPage top = weightPage();
        // The sign-up's initial weight of 75 kg, kept as a maintain goal.
        assertEquals("[75 kg, " + top.getString(R.string.weight_goal_page_maintain_weight_info_cloud_text) + "]", cloud(top, R.id.weight_page_diagram, "goalCloud"));
        assertNotNull(Screen.find(top, top.getString(R.string.weight_empty_text)));

        // Twenty days back lies outside the free window, so the page shows the upgrade notice in
        // place of the data while the subtitle stays on today.
        NewUser.pickDay(top, -20);
        assertNotNull(Screen.find(top, top.getString(R.string.upgrade_dialog_food_day_limitation_text)));
        assertEquals(Utils.formatDate("dd MMM", new Date()), top.getActionBar().getSubtitle());
        NewUser.tap(top, top.getString(R.string.diagram_page_learn_more_text));
        Intent upgrade = NewUser.nextActivity();
        assertEquals(UpgradePage.class.getName(), upgrade.getComponent().getClassName());
        // The upgrade intent carries the page's current date, still today, 0 days away.
        assertEquals(0, Utils.daysBetween(new Date(), ((Calendar) upgrade.getSerializableExtra(SubLevelPage.CURRENT_DATE_KEY)).getTime()));
    }

    @Test
    public void aRecordedWeightIsListedAndChartedAndAnEditIsSavedAtOnce() {
        NewUser.signUp();
        TopLevelPage top = weightPage();
        Screen.tap(top, top.getString(R.string.add_weight_button_text));
        Activity entry = NewUser.open(MeasurementItemPage.class, NewUser.nextActivity());
        assertNotNull(Screen.find(entry, "75"));
        setWeight(entry, 80);
        NewUser.done(entry);

        top = weightPage();
        assertNotNull(Screen.find(top, "80 kg"));
        // The last value cloud shows the new 80 kg and today's date.
        assertEquals("[80 kg, " + Utils.formatShortDate(new Date(), top) + "]", cloud(top, R.id.weight_page_diagram, "lastValueCloud"));

        NewUser.tapRow(top.findViewById(R.id.fragment_input_page_list), 1);
        Activity edit = NewUser.open(MeasurementItemPage.class, NewUser.nextActivity());
        setWeight(edit, 78);
        NewUser.tapRow(edit.findViewById(R.id.measurement_item_list), 1);
        // The edit is saved without a tap on Done: the database already holds 78 kg dated a day
        // back.
        NewUser.pickDay(-1);
        ValueDataHolder saved = NewUser.db().selectLastValue(MeasurementType.Weight, Units.Kilogram);
        assertEquals(78, saved.value, 1e-9);
        assertEquals(-1, Utils.daysBetween(new Date(), saved.getDate()));
    }

    @Test
    public void aLongPressSelectsWeightsThatRemoveDeletes() {
        NewUser.signUp();
        NewUser.db().insertVarData(MeasurementType.Weight, Units.Kilogram, new Date(), 77);
        TopLevelPage top = weightPage();
        ListView list = top.findViewById(R.id.fragment_input_page_list);
        // The long-click listener is called directly with position and id 1 to select that row.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        NewUser.idle();
        NewUser.click(top, R.id.edit_action_bar_menu_remove);
        // Removing the selection leaves the page with its empty text and no weight in the
        // database.
        NewUser.waitFor(top, top.getString(R.string.weight_empty_text));
        assertNull(NewUser.db().selectLastValue(MeasurementType.Weight, Units.Kilogram));
    }

    @Test
    public void theWeightGoalIsSetFromTheAddMenuAndShownOnTheChartAndInTheGoals() {
        NewUser.signUp();
        TopLevelPage top = weightPage();
        Activity goal = NewUser.open(WeightGoalPage.class, NewUser.addMenu(top, 1));
        // The loss controls are enabled only once the goal page has loaded, so clicks before that
        // could be lost.
        NewUser.waitFor(() -> goal.findViewById(R.id.weight_goal_page_loose_weight).isEnabled());
        NewUser.click(goal, R.id.weight_goal_page_loose_weight_toggle);
        NewUser.waitFor(goal, "74 kg");
        NewUser.click(goal, R.id.weight_goal_page_goal_limit);
        // List item 4 sets the goal limit to 70 kg, and item 2 below the speed to 0.3 kg a week.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(4);
        NewUser.waitFor(goal, "70 kg");
        NewUser.click(goal, R.id.weight_goal_page_speed);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        NewUser.waitFor(goal, "0.3 kg");
        // 5 kg at 0.3 kg a week takes 117 days.
        Calendar reached = Calendar.getInstance();
        // 75 − 70 = 5 kg at 0.3 kg a week is 16.67 weeks, 116.67 days, counted as 117.
        reached.add(Calendar.DATE, 117);
        assertEquals("[70 kg, " + Utils.formatShortDate(reached.getTime(), goal) + "]", cloud(goal, R.id.weight_goal_page_diagram, "goalCloud"));

        TopLevelPage again = weightPage();
        assertEquals("[70 kg, " + Utils.formatShortDate(reached.getTime(), again) + "]", cloud(again, R.id.weight_page_diagram, "goalCloud"));
        // Drawer entry 90 is the goals overview, which lists the new goal and its weekly rate.
        NewUser.drawer(again, 90);
        NewUser.waitFor(again, text(R.string.wlp_weight_goal, "70 kg"));
        assertNotNull(Screen.find(again, text(R.string.wlp_week_weight, "0.3 kg")));
    }

    @Test
    public void goalsOverviewListsTheGoalsAndOpensTheirPages() {
        TopLevelPage top = NewUser.topLevelPage();
        NewUser.drawer(top, 90);
        // Without a weight goal the overview lists a maintain goal at the initial 75 kg, and zero
        // for exercises and the step counter.
        NewUser.waitFor(top, text(R.string.wlp_maintain_weight, "75 kg"));
        assertNotNull(Screen.find(top, text(R.string.wlp_exercises, "0")));
        assertNotNull(Screen.find(top, text(R.string.wlp_stepcounter, "0")));

        ListView goals = top.findViewById(R.id.fragment_goals_page_list);
        NewUser.tapRow(goals, 1);
        assertEquals(WeightGoalPage.class.getName(), NewUser.nextActivity().getComponent().getClassName());
        // The free account reaches the blood glucose goal only through its gate.
        NewUser.tapRow(goals, 2);
        Intent bgGoal = NewUser.nextActivity();
        assertEquals(BloodGlucoseGoalPage.class.getName(), bgGoal.getComponent().getClassName());
        // The gate shows in the intent's action, which is UNAUTHORIZED_ACTION for a free account.
        assertEquals("com.elrora.mmm.action.BloodGlucoseGoalPage.UNAUTHORIZED_ACTION", bgGoal.getAction());
        NewUser.tapRow(goals, 3);
        assertEquals(ExercisePlanPage.class.getName(), NewUser.nextActivity().getComponent().getClassName());

        NewUser.click(top, R.id.fragment_goals_page_food_budget_text);
        // Tapping the food budget text shows the info box.
        assertNotNull(Screen.find(top, top.getString(R.string.goals_page_info_box_text)));
    }

    @Test
    public void turningWeightLossOffInPoundsKeepsTheCurrentWeightAsTheKilogramGoal() {
        NewUser.signUp();
        NewUser.db().setMeasurementTypeUnit(MeasurementType.Weight, Units.Pound);
        Activity goal = NewUser.open(WeightGoalPage.class, NewUser.addMenu(weightPage(), 1));
        NewUser.waitFor(() -> goal.findViewById(R.id.weight_goal_page_loose_weight).isEnabled());
        NewUser.click(goal, R.id.weight_goal_page_loose_weight_toggle);
        // Toggling loss on and off again falls back to maintaining the current weight.
        NewUser.click(goal, R.id.weight_goal_page_loose_weight_toggle);
        // The goal is stored in kilograms, 75, even though the user's unit is pounds.
        assertEquals(75, NewUser.db().selectOutputGoalLimits(MeasurementType.Weight, Units.Kilogram).upperLimit, 0.01);
    }

    @Test
    public void aMaintainGoalKeepsItsDateInsteadOfAGoalDate() {
        Date changed = new Date(0);
        // With 80 given as both weights, a maintain case, the method hands back its last argument;
        // the epoch makes any computed date differ from it.
        assertEquals(changed, OutputVarGoalDataHolder.calculateEndDateOfUpperLimit(0, 80, 80, new Date(), changed));
    }

    @Test
    public void theWeightDialogKeepsValuesWithinTheValidRangeOfTheUsersUnit() {
        NewUser.signUp();
        // The entry page takes the measurement type as an ordinal and the time in milliseconds.
        Intent add = new Intent().putExtra("MEASUREMENT_TYPE_ORDINAL", MeasurementType.Weight.ordinal()).putExtra("TIME", System.currentTimeMillis());
        NumberPicker kilograms = weightDialog(NewUser.open(MeasurementItemPage.class, add));
        assertEquals(46, kilograms.getMinValue());
        assertEquals(599, kilograms.getMaxValue());

        NewUser.db().setMeasurementTypeUnit(MeasurementType.Weight, Units.Pound);
        NumberPicker pounds = weightDialog(NewUser.open(MeasurementItemPage.class, add));
        // 46 to 600 kg are 101.4 to 1322.8 lb.
        assertEquals(102, pounds.getMinValue());
        assertEquals(1322, pounds.getMaxValue());
        // The shown value is the 75 kg initial weight in whole pounds: 165.35 gives 165.
        assertEquals(165, pounds.getValue());
    }

    /** The logged-in user's weight page for today, loaded. */
    private static TopLevelPage weightPage() {
        TopLevelPage top = NewUser.open(TopLevelPage.class, NewUser.today());
        // Drawer entry 20 is the weight page; the start cloud is visible only once the chart has
        // its data.
        NewUser.drawer(top, 20);
        NewUser.waitFor(() -> cloud(top, R.id.weight_page_diagram, "startCloud") != null);
        // A dialog is expected to be showing by now; it is dismissed so the tests can reach the
        // page behind it.
        ShadowDialog.getLatestDialog().dismiss();
        return top;
    }

    /** Taps the weight row of the measurement page and returns the value dialog's whole-number picker. */
    private static NumberPicker weightDialog(Activity page) {
        NewUser.tapRow(page.findViewById(R.id.measurement_item_list), 3);
        // The dialog is taken as the manager's first fragment, so no other fragment may be added
        // before it.
        DialogFragment dialog = (DialogFragment) page.getFragmentManager().getFragments().get(0);
        return dialog.getDialog().findViewById(R.id.edit_simple_measurement_integer);
    }

    private static void setWeight(Activity page, int kilograms) {
        weightDialog(page).setValue(kilograms);
        NewUser.tap(page, page.getString(R.string.Done));
    }

    /** Draws the chart and returns the texts of one of its info clouds. */
    private static String cloud(Activity page, int chartId, String cloud) {
        View chart = page.findViewById(chartId);
        // The pre-draw pass lets the chart place its clouds before it is drawn.
        chart.getViewTreeObserver().dispatchOnPreDraw();
        NewUser.draw(chart);
        // The cloud is read from the chart's field of that name; an invisible cloud gives null,
        // which weightPage waits on.
        InfoCloud infoCloud = ReflectionHelpers.getField(chart, cloud);
        return infoCloud.getVisibility() == View.VISIBLE ? Arrays.toString(infoCloud.getTexts()) : null;
    }

    private static String text(int template, String value) {
        // expandTemplate puts the value into the template's ^1 placeholder.
        return TextUtils.expandTemplate(RuntimeEnvironment.getApplication().getText(template), value).toString();
    }
}
