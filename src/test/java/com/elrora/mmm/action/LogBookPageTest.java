package com.elrora.mmm.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.elrora.data.DayDefinitions;
import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.Units;
import com.elrora.mmm.AppRunner;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.Screen;
import com.elrora.mmm.Session;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppRunner.class)
public class LogBookPageTest {

    private ActivityController<TopLevelPage> main;

    @Test
    public void listsADaysEntriesInTimeOrderBelowItsSteps() {
        TopLevelPage page = Session.topLevelPage();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        store(yesterday);
        tapRow(page.findViewById(R.id.main_drawer), "Log book");
        shadowOf(page).clickMenuItem(R.id.top_level_page_fragment_menu_select_day);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        loaded(page);
        Screen.tap(page, "Steps");
        Session.idle();
        tapRow(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "300 ");

        String screen = Screen.describe(page);
        assertTrue(screen, screen.matches("(?s).*text: Steps\ntext: 300\ntext: Promenad, 06:00\n.*"
                + "Lunch, 07:00\ntext: 230 kcal\ntext: Blood pressure, 08:00\ntext: 66 bpm\ntext: 130/85 mmHg\n"
                + "text: Weight, 12:00\ntext: 80 kg\ntext: Fasting, 18:00\ntext: 6.5 mmol/L\n.*"));
        assertEquals(300, db().selectDailySumSteps(yesterday.getTime()).numberOfSteps);
    }

    @Test
    public void addsFromTheAddDrawerAndListsWhatIsStored() {
        Session.signUp();
        TopLevelPage page = openLogBook();
        back(save(add("Weight")));
        back(save(add("Blood pressure")));
        Activity bg = add("Blood glucose");
        tapRow(bg.getWindow().getDecorView(), "mmol/L");
        ((NumberPicker) Screen.find(bg, "5").getParent()).setValue(7);
        Screen.tap(bg, "Done");
        Session.idle();
        back(save(bg));
        Activity exercise = add("Exercise");
        tapRow(exercise.getWindow().getDecorView(), "Gång och löpning");
        tapRow(exercise.getWindow().getDecorView(), "Promenad");
        back(exercise);
        Activity food = add("Lunch");
        tapRow(food.getWindow().getDecorView(), "Bröd och spannmål");
        tapRow(food.getWindow().getDecorView(), "Rågbröd");
        back(food);

        String screen = Screen.describe(page);
        for (String entry : new String[] {"75 kg", "120/80 mmHg", "7.5 mmol/L", "Promenad, ", "92 kcal"}) {
            assertTrue(screen, screen.contains(entry));
        }
    }

    @Test
    public void opensEachEntryInItsEditorAndRemovesSelectedEntries() {
        Session.signUp();
        store(Calendar.getInstance());
        TopLevelPage page = openLogBook();
        ListView list = page.findViewById(R.id.fragment_logbook_page_items_list);
        String[][] entries = {{"Fasting, 18:00", EditBloodGlucosePage.class.getName(), "6.5"},
            {"Weight, 12:00", MeasurementItemPage.class.getName(), "80"},
            {"Blood pressure, 08:00", EditBloodPressurePage.class.getName(), "130/85  66"},
            {"Lunch, 07:00", MealPage.class.getName(), "Rågbröd"},
            {"Promenad, 06:00", EditExercisePage.class.getName(), "45"}};
        for (String[] entry : entries) {
            tapRow(list, entry[0]);
            Intent editor = Session.nextActivity();
            assertEquals(entry[1], editor.getComponent().getClassName());
            assertTrue(entry[2], Screen.find(open(editor), entry[2]) != null);
        }

        View weight = row(list, "Weight, 12:00");
        list.getOnItemLongClickListener().onItemLongClick(list, weight, list.getPositionForView(weight), 0);
        Session.idle();
        row(list, "Lunch, 07:00").findViewById(R.id.logbook_page_list_item_check_box).performClick();
        Session.idle();
        assertTrue(Screen.find(page, "2 selected") != null);
        Session.click(page, R.id.edit_action_bar_menu_remove);
        loaded(page);
        String screen = Screen.describe(page);
        assertFalse(screen, screen.contains("Weight, 12:00") || screen.contains("Lunch, 07:00"));
        assertTrue(screen, screen.contains("Fasting, 18:00") && screen.contains("Blood pressure, 08:00"));
    }

    /** The signed-up user's log book for today, as the app opens a page by its id. */
    private TopLevelPage openLogBook() {
        main = Robolectric.buildActivity(TopLevelPage.class, new Intent()
                .putExtra(TopLevelPage.CURRENT_DATE_KEY, Calendar.getInstance())
                .putExtra(TopLevelPage.SELECTED_PAGE_ID_KEY, TopLevelPage.LOGBOOK_PAGE_ID)).setup();
        return loaded(main.get());
    }

    private static TopLevelPage loaded(TopLevelPage page) {
        Session.waitFor(() -> page.findViewById(R.id.fragment_logbook_page_items_list) != null
                && page.findViewById(R.id.fragment_logbook_page_items_list).isShown());
        return page;
    }

    /** Taps the add drawer's row; the page it starts opens over the log book. */
    private Activity add(String addRow) {
        tapRow(main.get().findViewById(R.id.add_drawer), addRow);
        Intent next = Session.nextActivity();
        main.pause().stop();
        return open(next);
    }

    /** The editor has finished: the log book gets its result and comes back to the front. */
    private void back(Activity editor) {
        Session.idle();
        assertTrue(editor.isFinishing());
        ShadowActivity log = shadowOf(main.get());
        main.restart();
        log.receiveResult(log.getNextStartedActivityForResult().intent, shadowOf(editor).getResultCode(),
                shadowOf(editor).getResultIntent());
        main.resume();
        loaded(main.get());
    }

    /** Taps the done mark of the editor's save bar. */
    private static Activity save(Activity editor) {
        editor.findViewById(Resources.getSystem().getIdentifier("action_mode_close_button", "id", "android")).performClick();
        return editor;
    }

    private static Activity open(Intent intent) {
        try {
            return Session.open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Taps the list row showing the text, as a finger on it would. */
    private static void tapRow(View root, String text) {
        View row = row(root, text);
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        Session.idle();
    }

    private static View row(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("No row \"" + text + "\"");
        }
        while (!(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Stores a day's entries as the exercise, food, blood pressure, weight and blood glucose pages do. */
    private static void store(Calendar day) {
        PatientDBHelper db = db();
        String walk = db.selectMetItemId("WALKING_WALKRUN_SPORTS_V3_SV_SE");
        db.insertMyMetsData(at(day, 6), 45, walk, db.selectMetsItemIntensity(walk).get(0).id);
        String lunch = db.insertMealDefinition(at(day, 7), db.selectDaydefinitionId(DayDefinitions.Lunch)).second;
        db.insertFoodData("13000006-3b6f-11ee-9f61-0b5e0f4d2a71", lunch, 100);
        db.insertVarData(MeasurementType.SystolicBp, Units.MillimeterHg, at(day, 8), 130);
        db.insertVarData(MeasurementType.DiastolicBp, Units.MillimeterHg, at(day, 8), 85);
        db.insertVarData(MeasurementType.Pulse, Units.BeatsPerMinute, at(day, 8), 66);
        db.insertVarData(MeasurementType.Weight, Units.Kilogram, at(day, 12), 80);
        db.insertVarData(MeasurementType.FastingBG, Units.MillimolPerLiter, at(day, 18), 6.5);
    }

    private static Date at(Calendar day, int hour) {
        Calendar time = (Calendar) day.clone();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, 0);
        return time.getTime();
    }

    private static PatientDBHelper db() {
        return PatientDBHelper.getInstance(RuntimeEnvironment.getApplication(), MMMApplication.getConfiguration());
    }
}
