/*
 * Exercises the day's exercise page, the weekly exercise plan and the step counter settings for a
 * new free user, checking both the screens and what lands in the patient database. Each UI test
 * signs up and opens the top-level page on the exercise tab for some day through exercisePage. It
 * then hands each started activity over by hand: select opens the exercise picker from the
 * captured request and feeds its result back to the caller. The asserted energies follow MET ×
 * hours × weight in kg. The last two tests check that rule and a cancelled loader's callback
 * directly against the database and loader classes.
 */
package com.elrora.mmm.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;

import com.elrora.data.DataUtils;
import com.elrora.data.MeasurementType;
import com.elrora.data.Units;
import com.elrora.data.WeekDay;
import com.elrora.mmm.AppRunner;
import com.elrora.mmm.R;
import com.elrora.mmm.Screen;
import com.elrora.mmm.NewUser;
import com.elrora.mmm.Utils;
import com.elrora.mmm.dataloaders.DataLoader;
import com.elrora.mmm.dataloaders.ExerciseStepSettingsPageDataLoader;
import com.elrora.mmm.widget.EnergyPieChart;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The exercise page of a day, its exercise plan and its step counter settings, as a new (unpaid) user runs them. */
@RunWith(AppRunner.class)
@Config(qualifiers = "h1200dp")
public class ExercisePageTest {

    /** Walking (MET 2.8 light, 3.5 moderate, 5.0 hard) in the database asset; a new user weighs 75 kg. */
    private static final String WALK = "22000001-3b6f-11ee-9f61-0b5e0f4d2a71";
    /**
     * LIGHT and HARD are the intensity ids the database calls pair with WALK; the light and hard
     * MET values above belong to them.
     */
    private static final String LIGHT = "23000001-3b6f-11ee-9f61-0b5e0f4d2a71";
    private static final String HARD = "23000003-3b6f-11ee-9f61-0b5e0f4d2a71";
    /**
     * The exact text of an empty day, used to assert that the list is empty or not.
     */
    private static final String NOTHING_PLANNED = "No exercise planned for this day";

    @Test
    public void anAddedExerciseShowsWithItsDurationIntensityAndEnergy() {
        NewUser.signUp();
        TopLevelPage page = exercisePage(0);
        // The trailing newline anchors the match to a whole text line of the description.
        assertTrue(Screen.describe(page).contains("text: Step counter\n"));
        NewUser.tap(page, "Add exercise");
        select(page, shadowOf(page).getNextStartedActivityForResult(), "Gång och löpning", "Promenad");
        // A freshly picked walk defaults to 30 min light: 2.8 × 0.5 h × 75 kg = 105 kcal.
        NewUser.waitFor(page, "105 kcal");
        String screen = Screen.describe(page);
        assertTrue(screen, screen.contains("text: 30 min\n") && screen.contains("text: Lätt\n") && !screen.contains(NOTHING_PLANNED));
        // The tight tolerance means the chart must hold the exact product, not a rounded display
        // value.
        assertEquals(2.8 * 0.5 * 75, ((EnergyPieChart) page.findViewById(R.id.fragment_exercise_input_page_pie_chart)).getEnergy(), 1e-9);
    }

    @Test
    public void anExerciseIsEditedAndRemoved() {
        NewUser.signUp();
        Date time = new Date();
        NewUser.db().insertMyMetsData(time, 30, WALK, LIGHT);
        TopLevelPage page = exercisePage(0);
        // The row label is the exercise name followed by its time as HH:mm, so the inserted Date
        // finds it.
        NewUser.tap(page, "Promenad, " + Utils.formatDate("HH:mm", time));
        IntentForResult edit = shadowOf(page).getNextStartedActivityForResult();
        Activity editPage = NewUser.open(EditExercisePage.class, edit.intent);
        // On the edit page the duration goes from 30 to 20 min and the intensity from Lätt to
        // Måttlig.
        NewUser.tap(editPage, "30", "20 min", "Lätt", "Måttlig");
        // The caller gets RESULT_CANCELED with no data, yet the new values appear afterwards. The
        // test therefore relies on the edit page storing them itself and on the caller reloading
        // after any result.
        shadowOf(page).receiveResult(edit.intent, Activity.RESULT_CANCELED, null);
        // 3.5 × (20 / 60) h × 75 kg = 87.5, shown rounded as 88 kcal.
        NewUser.waitFor(page, "88 kcal");
        assertTrue(Screen.describe(page).contains("text: 20 min\ntext: 88 kcal\ntext: Måttlig\n"));
        remove(page, "20 min");
        NewUser.waitFor(page, NOTHING_PLANNED);
        // The query spans the start to the end of that day, so any row left on it would fail the
        // check.
        assertTrue(NewUser.db().selectMyMetsData(DataUtils.getStartDayTime(time), DataUtils.getEndDayTime(time)).isEmpty());
    }

    @Test
    public void aPlannedExerciseIsMarkedDoneAndUndone() {
        NewUser.signUp();
        // A 30 min light walk planned for today's weekday also comes to 105 kcal, which is the
        // figure doneSwitch looks for.
        NewUser.db().insertMetsRegime(DataUtils.getWeekDay(new Date()), WALK, LIGHT, new Date(), 30);
        TopLevelPage page = exercisePage(0);
        EnergyPieChart performed = page.findViewById(R.id.fragment_exercise_input_page_pie_chart);
        NewUser.waitFor(page, "105 kcal");
        doneSwitch(page).performClick();
        // The switch updates the chart and its own state asynchronously, so the test polls instead
        // of asserting at once.
        NewUser.waitFor(() -> Math.abs(performed.getEnergy() - 105) < 1e-6 && doneSwitch(page).isChecked());
        doneSwitch(page).performClick();
        NewUser.waitFor(() -> performed.getEnergy() == 0 && !doneSwitch(page).isChecked());
        // Unchecking removes the performed entry from the database, not only from the chart.
        assertTrue(NewUser.db().selectMyMetsData(DataUtils.getStartDayTime(new Date()), DataUtils.getEndDayTime(new Date())).isEmpty());
    }

    @Test
    public void theStepCountOfAPastDayIsSetFromTheStepRow() {
        NewUser.signUp();
        TopLevelPage page = exercisePage(-1);
        // Taps the step row, shown at 0 kcal on the empty past day, and then the 300 entry.
        NewUser.tap(page, "0 kcal", "300 ");
        // 300 steps of 0.75 m at 5 km/h and MET 3.5 for 75 kg.
        NewUser.waitFor(() -> Screen.find(page, "12 kcal") != null && Screen.find(page, "300") != null);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        // The daily step sum is looked up by the end-of-day time of yesterday.
        assertEquals(300, NewUser.db().selectDailySumSteps(DataUtils.getEndDayTime(yesterday.getTime())).numberOfSteps);
    }

    @Test
    public void thePlanTakesOneExerciseThatIsEditedAndRemovedAndGatesMoreAndTheStepGoal() {
        NewUser.signUp();
        TopLevelPage page = exercisePage(0);
        // Add-menu entry 1 opens the plan page for result; its intent is opened by hand.
        ExercisePlanPage plan = NewUser.open(ExercisePlanPage.class, NewUser.addMenu(page, 1));
        String tabs = Screen.describe(plan);
        assertTrue(tabs, tabs.contains("text: Sun\n") && tabs.contains("Mon\n"));

        NewUser.tap(plan, "Add exercise to the plan");
        select(plan, shadowOf(plan).getNextStartedActivityForResult(), "Gång och löpning", "Löpning");
        NewUser.waitFor(plan, "311 kcal");
        // peek leaves the request in place, so the comparison on the next lines proves that the
        // gated tap started nothing new.
        IntentForResult lastStarted = shadowOf(plan).peekNextStartedActivityForResult();
        NewUser.tap(plan, "Add exercise to the plan");
        assertUpgradeDialog(plan, R.string.upgrade_dialog_exercise_plan_text);
        assertSame(lastStarted, shadowOf(plan).peekNextStartedActivityForResult());
        // The 0 kcal row is the plan's step goal, which a free user also cannot set.
        NewUser.tap(plan, "Not now", "0 kcal");
        assertUpgradeDialog(plan, R.string.upgrade_dialog_steps_goal_text);
        NewUser.tap(plan, "Not now");

        // The duration of the planned run goes from 30 to 10 min: 311 × 10 / 30 ≈ 103.7, shown as
        // 104 kcal.
        NewUser.tap(plan, "311 kcal", "30", "10 min");
        plan.onBackPressed();
        NewUser.waitFor(plan, "104 kcal");
        remove(plan, "104 kcal");
        NewUser.waitFor(() -> Screen.find(plan, "104 kcal") == null);
        // Sunday's plan is queried because that is the day the item is expected under.
        assertTrue(NewUser.db().selectMetsRegimeItems(WeekDay.Sunday).isEmpty());
    }

    @Test
    public void pedometerSettingsShowTheUpgradeOfferAndCloseWithoutIt() {
        NewUser.signUp();
        TopLevelPage page = exercisePage(0);
        // Add-menu entry 2 opens the step counter settings, which show the upgrade offer at once
        // with the step checkbox unchecked.
        Activity settings = NewUser.open(ExerciseStepSettingsPage.class, NewUser.addMenu(page, 2));
        assertUpgradeDialog(settings, R.string.pedometer_settings_upgrade_text);
        assertTrue(Screen.describe(settings).contains("check:  [ ]\n"));
        NewUser.tap(settings, "Not now");
        assertTrue(settings.isFinishing());
    }

    @Test
    public void aCancelledLoaderTellsItsListenerItIsDoneOnce() {
        NewUser.signUp();
        // A one-element array lets the anonymous listener count calls through an effectively final
        // reference.
        int[] done = new int[1];
        ExerciseStepSettingsPageDataLoader loader = new ExerciseStepSettingsPageDataLoader(new DataLoader.DataLoaderListener<ExerciseStepSettingsPageDataLoader.LoaderOutputData>() {
            @Override
            public void handleResult(ExerciseStepSettingsPageDataLoader.LoaderOutputData result) {
            }

            @Override
            public void dataLoaderDone() {
                done[0]++;
            }
        }, NewUser.db());
        // Cancelling before execute, without interrupting, still has to end in exactly one
        // dataLoaderDone call.
        loader.cancel(false);
        loader.execute();
        // Runs the queued work so the done callback can arrive before the count is checked.
        NewUser.idle();
        assertEquals(1, done[0]);
    }

    @Test
    public void exerciseEnergyIsMetsTimesHoursTimesTheWeightOfItsDay() {
        NewUser.signUp();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -2);
        // Weights of 80 kg two days ago and 60 kg today. The exercise dated yesterday takes 80,
        // the latest weight on or before its day.
        NewUser.db().insertVarData(MeasurementType.Weight, Units.Kilogram, day.getTime(), 80);
        NewUser.db().insertVarData(MeasurementType.Weight, Units.Kilogram, new Date(), 60);
        day.add(Calendar.DATE, 1);
        String yesterday = NewUser.db().insertMyMetsData(day.getTime(), 45, WALK, HARD);
        String today = NewUser.db().insertMyMetsData(new Date(), 45, WALK, HARD);
        // 45 min hard: 5.0 × 0.75 h × 80 = 300 kcal, against 225 kcal for today at 60 kg.
        assertEquals(5.0 * 0.75 * 80, NewUser.db().selectMyMetsData(yesterday).energyExpenditure, 1e-9);
        assertEquals(5.0 * 0.75 * 60, NewUser.db().selectMyMetsData(today).energyExpenditure, 1e-9);
        // Steps: 10000 of 0.75 m at 5 km/h take 1.5 h at MET 3.5, with today's weight.
        assertEquals(3.5 * 1.5 * 60, NewUser.db().getStepsEnergyExpenditure(10000), 1e-9);
    }

    /**
     * days is an offset from today; negative values open a past day.
     */
    private static TopLevelPage exercisePage(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        // The date travels as a serializable Calendar extra next to the page id that selects the
        // exercise tab.
        TopLevelPage page = NewUser.open(TopLevelPage.class, new Intent().putExtra(TopLevelPage.CURRENT_DATE_KEY, day)
                .putExtra(TopLevelPage.SELECTED_PAGE_ID_KEY, TopLevelPage.EXERCISE_PAGE_ID));
        // An empty day's total of 0 kcal appearing marks the first load as finished.
        NewUser.waitFor(page, "0 kcal");
        return page;
    }

    /** The selection page the request opened: a group, then an exercise, whose result goes back to the caller. */
    private static void select(Activity caller, IntentForResult request, String group, String exercise) {
        Activity select = NewUser.open(SelectExercisePage.class, request.intent);
        NewUser.waitFor(select, group);
        NewUser.tap(select, group);
        NewUser.waitFor(select, exercise);
        NewUser.tap(select, exercise);
        // The picker's own result code and intent are delivered to the caller's result handler, as
        // the system would.
        shadowOf(caller).receiveResult(request.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
    }

    private static CheckBox doneSwitch(Activity page) {
        // The row is found by its 105 kcal text, so this only works while the planned walk shows
        // that energy.
        return NewUser.row(page, "105 kcal").findViewById(R.id.exercise_list_item_done_switch);
    }

    /** A long press on the row selects it; the action bar's remove deletes it. */
    private static void remove(Activity page, String text) {
        NewUser.longPress(page, text);
        NewUser.click(page, R.id.edit_action_bar_menu_remove);
    }

    private static void assertUpgradeDialog(Activity page, int text) {
        String screen = Screen.describe(page);
        // The dialog must show its text line immediately followed by the Learn more button.
        assertTrue(screen, screen.contains("-- dialog --\ntext: " + page.getString(text) + "\nbutton: Learn more\n"));
    }
}
