/*
 * Drives the log book page of the top-level activity under Robolectric. It seeds a day's entries
 * straight into the patient database, then checks how the page lists them, how the add drawer's
 * editors store new ones, and how each row opens its editor and how multi-select removes rows.
 * Editors are started from the log book and their results are handed back by hand. The activity
 * controller kept in main carries the log book's lifecycle between the helper calls.
 */
package com.elrora.mmm.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.NumberPicker;

import com.elrora.data.DayDefinitions;
import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.Units;
import com.elrora.mmm.AppRunner;
import com.elrora.mmm.R;
import com.elrora.mmm.Screen;
import com.elrora.mmm.NewUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(AppRunner.class)
public class LogBookPageTest {

    /**
     * Set only by openLogBook. add and back read it, so openLogBook must run first in the same
     * test; the first test never sets it.
     */
    private ActivityController<TopLevelPage> main;

    @Test
    public void listsADaysEntriesInTimeOrderBelowItsSteps() {
        TopLevelPage page = NewUser.topLevelPage();
        // The entries go in one day back (days = -1), so the drawer and the day picker are needed
        // to reach them instead of the default day.
        store(-1);
        NewUser.drawer(page, TopLevelPage.LOGBOOK_PAGE_ID);
        NewUser.pickDay(page, -1);
        loaded(page);
        NewUser.tap(page, "Steps");
        NewUser.tapRow(page, "300 ");

        String screen = Screen.describe(page);
        // (?s) lets .* span line breaks. The pattern demands the steps row first, then the entries
        // in time order 06:00, 07:00, 08:00, 12:00, 18:00, with pulse listed before pressure in
        // the blood pressure row.
        assertTrue(screen, screen.matches("(?s).*text: Steps\ntext: 300\ntext: Promenad, 06:00\n.*"
                + "Lunch, 07:00\ntext: 230 kcal\ntext: Blood pressure, 08:00\ntext: 66 bpm\ntext: 130/85 mmHg\n"
                + "text: Weight, 12:00\ntext: 80 kg\ntext: Fasting, 18:00\ntext: 6.5 mmol/L\n.*"));
        // The daily step sum is read at noon of the same day, so the 300 must be filed under that
        // day.
        assertEquals(300, NewUser.db().selectDailySumSteps(NewUser.at(-1, 12, 0)).numberOfSteps);
    }

    @Test
    public void addsFromTheAddDrawerAndListsWhatIsStored() {
        NewUser.signUp();
        TopLevelPage page = openLogBook();
        // Weight and blood pressure are saved unchanged, so the 75 kg and 120/80 mmHg expected
        // below are the editors' starting values.
        back(save(add("Weight")));
        back(save(add("Blood pressure")));
        Activity bg = add("Blood glucose");
        NewUser.tapRow(bg, "mmol/L");
        ((NumberPicker) Screen.find(bg, "5").getParent()).setValue(7);
        NewUser.tap(bg, "Done");
        back(save(bg));
        Activity exercise = add("Exercise");
        NewUser.tapRow(exercise, "Gång och löpning");
        NewUser.tapRow(exercise, "Promenad");
        // The exercise and food editors get no save: picking the item must finish the editor on
        // its own, which back asserts.
        back(exercise);
        Activity food = add("Lunch");
        NewUser.tapRow(food, "Bröd och spannmål");
        NewUser.tapRow(food, "Rågbröd");
        back(food);

        String screen = Screen.describe(page);
        // "Promenad, " stops at the comma because the time after it is the clock time at which the
        // test runs.
        for (String entry : new String[] {"75 kg", "120/80 mmHg", "7.5 mmol/L", "Promenad, ", "92 kcal"}) {
            assertTrue(screen, screen.contains(entry));
        }
    }

    @Test
    public void opensEachEntryInItsEditorAndRemovesSelectedEntries() {
        NewUser.signUp();
        store(0);
        TopLevelPage page = openLogBook();
        // Each row holds the label to tap, the editor class expected, and a text the editor must
        // show for the seeded value. The blood pressure editor shows pressure and pulse together.
        String[][] entries = {{"Fasting, 18:00", EditBloodGlucosePage.class.getName(), "6.5"},
            {"Weight, 12:00", MeasurementItemPage.class.getName(), "80"},
            {"Blood pressure, 08:00", EditBloodPressurePage.class.getName(), "130/85  66"},
            {"Lunch, 07:00", MealPage.class.getName(), "Rågbröd"},
            {"Promenad, 06:00", EditExercisePage.class.getName(), "45"}};
        for (String[] entry : entries) {
            NewUser.tapRow(page, entry[0]);
            Intent editor = NewUser.nextActivity();
            assertEquals(entry[1], editor.getComponent().getClassName());
            // The started intent is opened as a live activity so its views can be searched.
            assertTrue(entry[2], Screen.find(NewUser.open(editor), entry[2]) != null);
        }

        // The long press starts selection with the weight row. Ticking lunch's check box adds a
        // second row, hence "2 selected".
        NewUser.longPress(page, "Weight, 12:00");
        NewUser.row(page, "Lunch, 07:00").findViewById(R.id.logbook_page_list_item_check_box).performClick();
        NewUser.idle();
        assertTrue(Screen.find(page, "2 selected") != null);
        NewUser.click(page, R.id.edit_action_bar_menu_remove);
        loaded(page);
        String screen = Screen.describe(page);
        assertFalse(screen, screen.contains("Weight, 12:00") || screen.contains("Lunch, 07:00"));
        assertTrue(screen, screen.contains("Fasting, 18:00") && screen.contains("Blood pressure, 08:00"));
    }

    /** The signed-up user's log book for today, as the app opens a page by its id. */
    private TopLevelPage openLogBook() {
        // setup() runs create, start and resume. The controller is kept in main so add and back
        // can later pause, stop and restart this same activity.
        main = Robolectric.buildActivity(TopLevelPage.class, NewUser.today()
                .putExtra(TopLevelPage.SELECTED_PAGE_ID_KEY, TopLevelPage.LOGBOOK_PAGE_ID)).setup();
        return loaded(main.get());
    }

    private static TopLevelPage loaded(TopLevelPage page) {
        // The null check covers the time before the list is inflated. isShown also needs every
        // ancestor to be visible, so the wait ends only when the list can be seen.
        NewUser.waitFor(() -> page.findViewById(R.id.fragment_logbook_page_items_list) != null
                && page.findViewById(R.id.fragment_logbook_page_items_list).isShown());
        return page;
    }

    /** Taps the add drawer's row; the page it starts opens over the log book. */
    private Activity add(String addRow) {
        NewUser.tapRow(main.get().findViewById(R.id.add_drawer), addRow);
        Intent next = NewUser.nextActivity();
        // The log book is paused and stopped as it would be behind the editor; back restarts and
        // resumes it in the matching order.
        main.pause().stop();
        return NewUser.open(next);
    }

    /** The editor has finished: the log book gets its result and comes back to the front. */
    private void back(Activity editor) {
        NewUser.idle();
        assertTrue(editor.isFinishing());
        ShadowActivity log = shadowOf(main.get());
        main.restart();
        // getNextStartedActivityForResult takes one recorded request per call, so each add must be
        // matched by exactly one back. The request is answered with the editor's result code and
        // data before resume, the way the system delivers results.
        log.receiveResult(log.getNextStartedActivityForResult().intent, shadowOf(editor).getResultCode(),
                shadowOf(editor).getResultIntent());
        main.resume();
        loaded(main.get());
    }

    /** Taps the done mark of the editor's save bar. */
    private static Activity save(Activity editor) {
        // Returns the same editor so the calls chain as back(save(add(...))).
        NewUser.done(editor);
        return editor;
    }

    /** Stores a day's entries as the exercise, food, blood pressure, weight and blood glucose pages do. */
    private static void store(int days) {
        // Each time comes from NewUser.at(days, hour, minute), so one day holds exercise at 06:00
        // for 45, lunch at 07:00, pressure and pulse at 08:00, weight at 12:00 and fasting glucose
        // at 18:00. This is the order the list assertions expect.
        PatientDBHelper db = NewUser.db();
        String walk = db.selectMetItemId("WALKING_WALKRUN_SPORTS_V3_SV_SE");
        // Uses the first intensity listed for the exercise item.
        db.insertMyMetsData(NewUser.at(days, 6, 0), 45, walk, db.selectMetsItemIntensity(walk).get(0).id);
        // The pair's second element is the meal id; the food row below attaches to it with amount
        // 100.
        String lunch = db.insertMealDefinition(NewUser.at(days, 7, 0), db.selectDaydefinitionId(DayDefinitions.Lunch)).second;
        db.insertFoodData("13000006-3b6f-11ee-9f61-0b5e0f4d2a71", lunch, 100);
        db.insertVarData(MeasurementType.SystolicBp, Units.MillimeterHg, NewUser.at(days, 8, 0), 130);
        db.insertVarData(MeasurementType.DiastolicBp, Units.MillimeterHg, NewUser.at(days, 8, 0), 85);
        db.insertVarData(MeasurementType.Pulse, Units.BeatsPerMinute, NewUser.at(days, 8, 0), 66);
        db.insertVarData(MeasurementType.Weight, Units.Kilogram, NewUser.at(days, 12, 0), 80);
        db.insertVarData(MeasurementType.FastingBG, Units.MillimolPerLiter, NewUser.at(days, 18, 0), 6.5);
    }
}
