/*
 * Exercises the blood pressure page as a new user sees it. It checks the list and chart for seeded
 * readings against the patient's limits and the day gate past the free window. It also covers
 * adding and editing through EditBloodPressurePage and removal with a long press. Each reading is
 * three database rows, systolic, diastolic and pulse, that share one time, and the helpers at the
 * end insert, build and enter those triples. Results of the edit page are handed back by hand with
 * receiveResult.
 */
package com.elrora.mmm.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.elrora.data.MeasurementType;
import com.elrora.data.Units;
import com.elrora.data.dataholders.MeasurementLimitDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.data.dataholders.ValueDataHolder;
import com.elrora.mmm.AppRunner;
import com.elrora.mmm.R;
import com.elrora.mmm.Screen;
import com.elrora.mmm.NewUser;
import com.elrora.mmm.widget.BloodPressurePageListAdapter;
import com.elrora.mmm.widget.chart.BloodPressureChartObject;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Blood pressure page, recording, editing and removing readings, as a new user runs them. */
@RunWith(AppRunner.class)
public class BloodPressurePageTest {

    @Test
    public void pageListsAndChartsTheReadingsAgainstTheLimitsAndGatesOldDays() {
        NewUser.signUp();
        Calendar twoDaysAgo = Calendar.getInstance();
        twoDaysAgo.add(Calendar.DATE, -2);
        // Two days back keeps the reading inside the chart's 30 days.
        insert(twoDaysAgo.getTime(), 150, 95, 66);
        TopLevelPage top = bloodPressurePage();
        // Both pressures are over the patient's limits: systolic up to 140 mmHg, diastolic up to 90 mmHg.
        assertEquals(top.getColor(R.color.blood_pressure_page_list_out_of_range_item_text_color),
                ((TextView) Screen.find(top, "150/95 mmHg")).getCurrentTextColor());
        assertNotNull(Screen.find(top, "66 bpm"));

        View diagram = top.findViewById(R.id.fragment_blood_pressure_page_diagram);
        NewUser.draw(diagram);
        // Drawing fills the diagram's graphObject field, which is read by reflection to check the
        // series.
        BloodPressureChartObject chart = ReflectionHelpers.getField(diagram, "graphObject");
        // The chart holds 30 days ending today. Today is index 29, so two days ago is index 27,
        // and a day without readings holds -1.
        assertEquals(30, chart.getUpperValues().size());
        assertEquals(150, chart.getUpperValues().get(27).getValue(), 0);
        assertEquals(95, chart.getLowerValues().get(27).getValue(), 0);
        assertEquals(-1, chart.getUpperValues().get(29).getValue(), 0);
        assertEquals(140, chart.getUpperThreshold());
        assertEquals(90, chart.getLowerThreshold());

        NewUser.pickDay(top, -20);
        // Twenty days back is outside the free window, so the upgrade text shows, as on the
        // glucose page.
        assertNotNull(Screen.find(top, top.getString(R.string.upgrade_dialog_bg_day_limitation_text)));
    }

    @Test
    public void aReadingRecordedFromTheAddActionIsStoredInPascalAndShownInMmHg() {
        NewUser.signUp();
        TopLevelPage top = bloodPressurePage();
        // The add menu item starts the edit page for a result, and the shadow keeps the intent and
        // request code of that start.
        NewUser.click(top, R.id.top_level_page_fragment_menu_add);
        ShadowActivity.IntentForResult add = shadowOf(top).getNextStartedActivityForResult();
        assertEquals(BloodPressureFragment.ADD_ACTION, add.requestCode);
        Activity entry = NewUser.open(EditBloodPressurePage.class, add.intent);
        // A new entry starts from 120/80 with a pulse of 70.
        assertNotNull(Screen.find(entry, "120/80  70"));
        setValues(entry, 150, 95, 66);
        NewUser.done(entry);
        shadowOf(top).receiveResult(add.intent, shadowOf(entry).getResultCode(), shadowOf(entry).getResultIntent());
        NewUser.waitFor(top, "150/95 mmHg");

        List<ValueDataHolder> stored = NewUser.db().selectVarData(MeasurementType.SystolicBp, Units.Pascal, new Date(0), new Date());
        // Blood pressure is stored in pascal: 150 mmHg / 0.0075006 mmHg per Pa is about 19998 Pa.
        assertEquals(150 / 0.007500616827039033, stored.get(0).value, 1e-6);
    }

    @Test
    public void aReadingIsEditedInPlaceAndRemovedWithALongPress() {
        NewUser.signUp();
        insert(new Date(), 120, 80, 70);
        TopLevelPage top = bloodPressurePage();
        ListView list = top.findViewById(R.id.fragment_input_page_list);
        NewUser.tapRow(list, 1);
        ShadowActivity.IntentForResult edit = shadowOf(top).getNextStartedActivityForResult();
        assertEquals(BloodPressureFragment.EDIT_ACTION, edit.requestCode);
        Activity page = NewUser.open(EditBloodPressurePage.class, edit.intent);
        // New values are entered first. Row 3 of the list then opens the time picker, which is set
        // to 00:05.
        setValues(page, 135, 85, 60);
        NewUser.tapRow(page.findViewById(R.id.input_dialog_fragment_list), 3);
        NewUser.pickTime(0, 5);
        // The change is already in the database before the page is left: the latest diastolic
        // reading has minute 5.
        assertEquals(5, NewUser.db().selectLastValue(MeasurementType.DiastolicBp, Units.MillimeterHg).getCalendar().get(Calendar.MINUTE));
        // Back ends the edit, and its result code is forwarded unchanged.
        page.onBackPressed();
        shadowOf(top).receiveResult(edit.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        NewUser.waitFor(top, "135/85 mmHg");
        assertNotNull(Screen.find(top, "60 bpm"));

        // Calls the long-press listener directly on the reading's row to start a selection.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        NewUser.click(top, R.id.edit_action_bar_menu_remove);
        NewUser.waitFor(top, top.getString(R.string.blood_pressure_page_list_empty_text));
        // Removal takes the pulse row along with the two pressures.
        assertTrue(NewUser.db().selectVarData(MeasurementType.Pulse, Units.BeatsPerMinute, new Date(0), new Date()).isEmpty());
    }

    @Test
    public void aValueIsOutOfRangeOnlyPastAnExistingLimit() {
        MeasurementLimitDataHolder systolic = NewUser.limits(MeasurementType.SystolicBp, Units.MillimeterHg, 90, 140);
        // Diastolic has only an upper limit; -1 marks the missing lower one.
        MeasurementLimitDataHolder diastolic = NewUser.limits(MeasurementType.DiastolicBp, Units.MillimeterHg, -1, 90);
        BloodPressurePageListAdapter adapter = BloodPressurePageListAdapter.getInstance(RuntimeEnvironment.getApplication());
        UnitDataHolder mmHg = new UnitDataHolder("mmHg", 0, Units.MillimeterHg);
        UnitDataHolder bpm = new UnitDataHolder("bpm", 0, Units.BeatsPerMinute);
        // Inserted oldest first: 140/90 sits on both limits and stays in range, and 141/91 is over
        // both. 89/30 is under the systolic 90, while 30 has no diastolic lower limit to cross.
        adapter.update(Arrays.asList(reading(140, 90), reading(141, 91), reading(89, 30)), mmHg, bpm, systolic, diastolic);
        // The rows come newest first.
        assertOutOfRange(adapter, 3, false, false);
        assertOutOfRange(adapter, 2, true, true);
        assertOutOfRange(adapter, 1, true, false);
    }

    private static void assertOutOfRange(BloodPressurePageListAdapter adapter, int position, boolean systolic, boolean diastolic) {
        BloodPressurePageListAdapter.BloodPressurePageListAdapterItem item = (BloodPressurePageListAdapter.BloodPressurePageListAdapterItem) adapter.getItem(position);
        assertEquals(systolic, item.systolicOutOfRangeValue);
        assertEquals(diastolic, item.diastolicOutOfRangeValue);
    }

    private static List<ValueDataHolder> reading(double systolic, double diastolic) {
        Calendar time = Calendar.getInstance();
        // One Calendar is shared, so the three values carry the same time.
        return Arrays.asList(new ValueDataHolder("", MeasurementType.SystolicBp.getTagName(), time, systolic, Units.MillimeterHg),
                new ValueDataHolder("", MeasurementType.DiastolicBp.getTagName(), time, diastolic, Units.MillimeterHg),
                new ValueDataHolder("", MeasurementType.Pulse.getTagName(), time, 70, Units.BeatsPerMinute));
    }

    /** The logged-in user's blood pressure page for today, loaded. */
    private static TopLevelPage bloodPressurePage() {
        TopLevelPage top = NewUser.open(TopLevelPage.class, NewUser.today());
        // The page is reached through the drawer rather than through an intent extra.
        NewUser.drawer(top, 40);
        // Waits until the diagram's graphObject is set, a sign that the page has loaded, before
        // closing the help dialog.
        NewUser.waitFor(() -> ReflectionHelpers.getField(top.findViewById(R.id.fragment_blood_pressure_page_diagram), "graphObject") != null);
        ShadowDialog.getLatestDialog().dismiss();
        return top;
    }

    /** Taps the values row of the edit page, sets the three pickers and taps Done. */
    private static void setValues(Activity page, int systolic, int diastolic, int pulse) {
        // Row 5 of the edit page's list is the values row; its dialog is then found by its
        // fragment tag.
        NewUser.tapRow(page.findViewById(R.id.input_dialog_fragment_list), 5);
        DialogFragment dialog = (DialogFragment) page.getFragmentManager().findFragmentByTag(EditBloodPressurePage.EDIT_VALUE_DIALOG_TAG_NAME);
        ((NumberPicker) dialog.getDialog().findViewById(R.id.edit_blood_pressure_measurement_systolic_value)).setValue(systolic);
        ((NumberPicker) dialog.getDialog().findViewById(R.id.edit_blood_pressure_measurement_diastolic_value)).setValue(diastolic);
        ((NumberPicker) dialog.getDialog().findViewById(R.id.edit_blood_pressure_measurement_pulse_value)).setValue(pulse);
        NewUser.tap(page, page.getString(R.string.Done));
    }

    private static void insert(Date time, double systolic, double diastolic, double pulse) {
        // The three inserts share one Date, which makes them one reading on the page.
        NewUser.db().insertVarData(MeasurementType.SystolicBp, Units.MillimeterHg, time, systolic);
        NewUser.db().insertVarData(MeasurementType.DiastolicBp, Units.MillimeterHg, time, diastolic);
        NewUser.db().insertVarData(MeasurementType.Pulse, Units.BeatsPerMinute, time, pulse);
    }
}
