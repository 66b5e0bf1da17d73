/*
 * Drives the blood glucose page of a freshly signed-up free user under Robolectric: the day's rows
 * and chart, recording and editing through EditBloodGlucosePage, removal by long press, and the
 * goal page behind its upgrade gate. Each page test seeds the database first and opens the page
 * with bgPage. An edit page it starts is opened separately with NewUser.open, and its result is
 * handed back by hand with receiveResult. The last two tests check unit conversion and the
 * out-of-range rule directly on DataUtils, the database and the list adapter.
 */
package com.elrora.mmm.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.util.Pair;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.elrora.data.DataUtils;
import com.elrora.data.DayDefinitions;
import com.elrora.data.LimitState;
import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.SettingType;
import com.elrora.data.Units;
import com.elrora.data.dataholders.MeasurementLimitDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.data.dataholders.ValueDataHolder;
import com.elrora.mmm.AppRunner;
import com.elrora.mmm.R;
import com.elrora.mmm.Screen;
import com.elrora.mmm.NewUser;
import com.elrora.mmm.business.BloodGlucosePageDataHolder;
import com.elrora.mmm.widget.BloodGlucosePageListAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;

/** The blood glucose page of a new (free) user: the day's readings, recording, editing, removing, the goal's gate. */
@RunWith(AppRunner.class)
@Config(qualifiers = "h1200dp")
public class BloodGlucosePageTest {

    @Test
    public void theDayListsReadingsAndMealCarbsAndChartsThemWithinTheFreeWindow() throws Exception {
        NewUser.signUp();
        PatientDBHelper db = NewUser.db();
        // The meal is a lunch entry at 12:00 today; the second element of the returned pair is the
        // meal id that the food row is attached to.
        Pair<String, String> lunch = db.insertMealDefinition(NewUser.at(0, 12, 0), db.selectDaydefinitionId(DayDefinitions.Lunch));
        db.insertFoodData(db.getFoodItemByTagName("CHOCDF_NOSUBGROUP_NOGROUP_NODATABASE").id, lunch.second, 60);
        // A 9.0 mmol/L fasting reading lies above the 6.1 upper goal, so its text takes the
        // out-of-range colour.
        db.insertVarData(MeasurementType.FastingBG, Units.MillimolPerLiter, NewUser.at(0, 8, 0), 9.0);
        TopLevelPage page = bgPage();
        NewUser.waitFor(page, "9 mmol/L");
        String screen = Screen.describe(page);
        assertTrue(screen, screen.contains("Carbohydrates, 12:00\ntext: 60 g\ntext: Fasting, 08:00\ntext: (goal 3.9-6.1)\n"));
        assertEquals(page.getColor(R.color.blood_glucose_page_list_out_of_range_bg_item_text_color),
                ((TextView) Screen.find(page, "9 mmol/L")).getCurrentTextColor());

        // The chart: one carbohydrate bar and the reading's point with its out-of-range mark.
        ShadowLegacyCanvas chart = NewUser.draw(page.findViewById(R.id.fragment_blood_glucose_page_diagram));
        // Drawing on the shadow canvas records each shape: one rectangle for the 60 g of
        // carbohydrate and one circle for the reading.
        assertEquals(1, chart.getRectPaintHistoryCount());
        assertEquals(1, chart.getCirclePaintHistoryCount());
        assertTrue(chart.getDescription().contains("bg_exclamationmark_chart"));

        // A day beyond the free version's 14 days shows the gate.
        NewUser.pickDay(page, -20);
        // Twenty days back lies outside the free 14-day window, so the upgrade text appears.
        assertTrue(Screen.describe(page).contains(page.getString(R.string.upgrade_dialog_bg_day_limitation_text)));
    }

    @Test
    public void aNewReadingIsStoredAndShownWithItsFeedbackWhileTheInsulinRowsAreLocked() throws Exception {
        NewUser.signUp();
        TopLevelPage page = bgPage();
        Screen.tap(page, "Add blood glucose");
        // Robolectric only records a started activity, so the test opens the edit page from that
        // intent itself.
        Intent add = NewUser.nextActivity();
        EditBloodGlucosePage edit = NewUser.open(EditBloodGlucosePage.class, add);

        // Ticking "I take insulin" stores the setting and shows the insulin rows, locked for the free version.
        ((View) Screen.find(edit, "I take insulin").getParent().getParent().getParent())
                .findViewById(R.id.weight_page_list_item_checkbox).performClick();
        NewUser.idle();
        assertEquals(1, NewUser.db().selectSetting(SettingType.RequiresInsulin), 0);
        String rows = Screen.describe(edit);
        assertTrue(rows, rows.contains("text: Meal-time insulin\ntext: Plus version\n"));
        Screen.tap(edit, "Learn more");
        assertEquals(UpgradePage.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());

        Screen.tap(edit, "Before meal");
        // The value row starts at 0. The wheels then set 5 and 2, which the list shows as 5.2
        // mmol/L.
        NewUser.tapRow(edit, "0");
        enter(edit, 5, 2);
        NewUser.done(edit);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // receiveResult finds the request by the intent that started the edit page, so the same
        // intent must be passed back.
        shadowOf(page).receiveResult(add, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        NewUser.waitFor(page, "5.2 mmol/L");
        String screen = Screen.describe(page);
        assertTrue(screen, screen.contains("Before meal, ") && screen.contains(page.getString(R.string.prebg_patient_feedback_1)));
    }

    @Test
    public void aReadingIsEditedFromTheList() throws Exception {
        NewUser.signUp();
        NewUser.db().insertVarData(MeasurementType.FastingBG, Units.MillimolPerLiter, NewUser.at(0, 8, 0), 5.0);
        TopLevelPage page = bgPage();
        NewUser.tapRow(page, "Fasting, 08:00");
        Intent change = NewUser.nextActivity();
        EditBloodGlucosePage edit = NewUser.open(EditBloodGlucosePage.class, change);

        Screen.tap(edit, "After meal");
        // Type, time and value change in turn: After meal, 07:30 instead of 08:00, and 7.0 instead
        // of 5.
        NewUser.tapRow(edit, "08:00");
        NewUser.pickTime(7, 30);
        NewUser.tapRow(edit, "5");
        enter(edit, 7, 0);
        // Back rather than Done ends the edit. Whatever result code it leaves is passed on, and
        // the page still shows the change.
        edit.onBackPressed();
        shadowOf(page).receiveResult(change, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        NewUser.waitFor(page, "After meal, 07:30");
        // An after-meal reading is judged against the 3.9-7.8 goal, not the fasting 3.9-6.1, and
        // 7.0 is shown as 7 mmol/L.
        assertTrue(Screen.describe(page).contains("After meal, 07:30\ntext: (goal 3.9-7.8)\ntext: 7 mmol/L\n"));
    }

    @Test
    public void readingsAreRemovedWithALongPress() throws Exception {
        NewUser.signUp();
        NewUser.db().insertVarData(MeasurementType.FastingBG, Units.MillimolPerLiter, NewUser.at(0, 8, 0), 5.0);
        NewUser.db().insertVarData(MeasurementType.PostprandialBG, Units.MillimolPerLiter, NewUser.at(0, 9, 0), 9.0);
        TopLevelPage page = bgPage();
        NewUser.longPress(page, "9 mmol/L");
        assertTrue(Screen.describe(page).contains("text: 1 selected"));
        NewUser.click(page, R.id.edit_action_bar_menu_remove);
        // Removal has no text to wait for, so the test polls until the 9 mmol/L row is gone; the 5
        // mmol/L reading must stay.
        NewUser.waitFor(() -> Screen.find(page, "9 mmol/L") == null);
        assertTrue(Screen.find(page, "5 mmol/L") != null);
    }

    @Test
    public void theGoalPageShowsItsSampleChartBehindTheGate() throws Exception {
        NewUser.signUp();
        TopLevelPage page = bgPage();
        // Index 1 of NewUser.addMenu yields the intent that opens the goal page.
        Activity goal = NewUser.open(BloodGlucoseGoalPage.class, NewUser.addMenu(page, 1));
        String screen = Screen.describe(goal);
        // A free user sees a sample chart with a 50% figure and the upgrade text, and the goal
        // limit control is disabled.
        assertTrue(screen, screen.contains("text: 50%\n") && screen.contains(goal.getString(R.string.upgrade_dialog_bg_goal_text)));
        assertFalse(goal.findViewById(R.id.blood_glucose_goal_page_goal_limit).isEnabled());
        assertTrue(NewUser.draw(goal.findViewById(R.id.blood_glucose_goal_page_diagram)).getDescription().contains("general_symbol_goal_diagrams"));

        Screen.tap(goal, "Learn more");
        assertEquals(UpgradePage.class.getName(), shadowOf(goal).getNextStartedActivity().getComponent().getClassName());
        NewUser.tap(goal, "Not now");
        assertTrue(goal.isFinishing());
    }

    @Test
    public void mgDlReadingsAndLimitsAreTheMmolValuesTimes18() {
        // The factor is 18: 180 mg/dL / 18 = 10 mmol/L, 5.5 mmol/L * 18 = 99 mg/dL, and converting
        // to the same unit leaves 5.5 as it is.
        assertEquals(10, DataUtils.convertValue(180, Units.MilligramsPerDeciliter, Units.MillimolPerLiter), 1e-9);
        assertEquals(99, DataUtils.convertValue(5.5, Units.MillimolPerLiter, Units.MilligramsPerDeciliter), 1e-9);
        assertEquals(5.5, DataUtils.convertValue(5.5, Units.MillimolPerLiter, Units.MillimolPerLiter), 0);

        NewUser.signUp();
        PatientDBHelper db = NewUser.db();
        db.insertVarData(MeasurementType.FastingBG, Units.MillimolPerLiter, NewUser.at(0, 8, 0), 5.0);
        // One reading goes in as mmol/L and the other as mg/dL; selectVarData returns both in
        // whichever unit is asked for.
        db.insertVarData(MeasurementType.FastingBG, Units.MilligramsPerDeciliter, NewUser.at(0, 9, 0), 126);
        Date start = DataUtils.getStartDayTime(new Date());
        Date end = DataUtils.getEndDayTime(start);
        // The 08:00 reading comes first and reads back as 5.0 * 18 = 90 mg/dL; the 09:00 one reads
        // back as 126 / 18 = 7 mmol/L.
        assertEquals(90, db.selectVarData(MeasurementType.FastingBG, Units.MilligramsPerDeciliter, start, end).get(0).value, 1e-9);
        assertEquals(7, db.selectVarData(MeasurementType.FastingBG, Units.MillimolPerLiter, start, end).get(1).value, 1e-9);
        MeasurementLimitDataHolder limits = db.selectLimits(MeasurementType.FastingBG, Units.MilligramsPerDeciliter, LimitState.Normal);
        // The normal fasting limits of 70 and 110 mg/dL are 3.89 and 6.11 mmol/L, the 3.9-6.1 goal
        // the page shows.
        assertEquals(70, limits.lowerLimit, 1e-9);
        assertEquals(110, limits.upperLimit, 1e-9);
    }

    @Test
    public void aReadingIsOutOfRangeOnlyBeyondALimitThatExists() {
        MeasurementLimitDataHolder both = NewUser.limits(MeasurementType.FastingBG, Units.MillimolPerLiter, 4, 8);
        // A lower limit of -1 means none exists, so a low reading cannot fall out of range.
        MeasurementLimitDataHolder upperOnly = NewUser.limits(MeasurementType.FastingBG, Units.MillimolPerLiter, -1, 8);
        ArrayList<BloodGlucosePageDataHolder> values = new ArrayList<>();
        // Expected per reading: 3.9 is below 4 (out), 4.0 and 8.0 sit on the limits (in), 8.1 is
        // above 8 (out), 2.0 has no lower limit to cross (in), and 8.1 is over the upper-only
        // limit (out).
        for (Object[] reading : new Object[][] { { 3.9, both }, { 4.0, both }, { 8.0, both }, { 8.1, both }, { 2.0, upperOnly }, { 8.1, upperOnly } }) {
            values.add(new BloodGlucosePageDataHolder(new ValueDataHolder("", MeasurementType.FastingBG.getTagName(), Calendar.getInstance(),
                    (Double) reading[0], Units.MillimolPerLiter), new UnitDataHolder("mmol/L", 1, Units.MillimolPerLiter), (MeasurementLimitDataHolder) reading[1]));
        }
        BloodGlucosePageListAdapter adapter = BloodGlucosePageListAdapter.getInstance(RuntimeEnvironment.getApplication(), values);
        StringBuilder outOfRange = new StringBuilder();
        // Row 0 is the header; the rows list the readings from the last to the first.
        for (int position = 1; position < adapter.getCount(); position++) {
            outOfRange.append(((BloodGlucosePageListAdapter.BloodGlucosePageListAdapterItem) adapter.getItem(position)).outOfRangeValue ? 'x' : '-');
        }
        // Reversing puts the marks back in insertion order, giving x--x-x.
        assertEquals("x--x-x", outOfRange.reverse().toString());
    }

    /** The main page on the blood glucose page, as its drawer row or a notification opens it; the first visit's help closed. */
    private static TopLevelPage bgPage() {
        TopLevelPage page = NewUser.open(TopLevelPage.class, NewUser.today().putExtra(TopLevelPage.SELECTED_PAGE_ID_KEY, TopLevelPage.BG_PAGE_ID));
        // The first visit to the page opens a help dialog; dismissing it lets later taps reach the
        // page.
        ShadowDialog.getLatestDialog().dismiss();
        NewUser.idle();
        return page;
    }

    /** Turns the value dialog's wheels and confirms. */
    private static void enter(Activity activity, int integer, int fraction) {
        // The value dialog is the last one shown; its two wheels hold the whole part and the
        // fractional part.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.edit_simple_measurement_integer)).setValue(integer);
        ((NumberPicker) dialog.findViewById(R.id.edit_simple_measurement_fraction)).setValue(fraction);
        NewUser.tap(activity, activity.getString(R.string.Done));
    }
}
