/*
 * Drives the trends page of a newly signed-up free user. It seeds five days of weight readings,
 * opens the page from the drawer, and waits until the weight chart exists and no progress bar is
 * shown. It then checks the weight data, the gated sections, the swipe lock, drawing and the
 * upgrade link. Both private helpers serve that one test: loading walks a view subtree for a
 * visible progress bar, and swipe synthesizes a leftward drag and then lets queued work run.
 */
package com.elrora.mmm.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.Units;
import com.elrora.mmm.AppRunner;
import com.elrora.mmm.R;
import com.elrora.mmm.Screen;
import com.elrora.mmm.NewUser;
import com.elrora.mmm.widget.PageIndicator;
import com.elrora.mmm.widget.ViewPager;
import com.elrora.mmm.widget.chart.DataChart;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The trends page as a new user of the free role sees it. */
@RunWith(AppRunner.class)
public class DiagramPageTest {

    @Test
    public void diagramsShowTheChartsBehindTheTrendsGate() throws Exception {
        TopLevelPage top = NewUser.topLevelPage();
        PatientDBHelper db = NewUser.db();
        // Day 0 is today at 74.5 kg and day 4 is four days ago at 78.5 kg, so each earlier day is
        // 1 kg heavier.
        for (int day = 0; day < 5; day++) {
            Calendar time = Calendar.getInstance();
            time.add(Calendar.DATE, -day);
            db.insertVarData(MeasurementType.Weight, Units.Kilogram, time.getTime(), 74.5 + day);
        }
        NewUser.drawer(top, TopLevelPage.DIAGRAMS_PAGE_ID);
        DiagramPage page = NewUser.open(DiagramPage.class, NewUser.nextActivity());
        // The parent of the weight pager is the subtree that loading scans and that is later
        // drawn.
        View content = (View) page.findViewById(R.id.diagram_page_section_weight_diagrams_pager).getParent();
        // Waiting only for the chart view would let the assertions run while a progress bar in
        // that subtree is still shown, so both conditions must hold.
        NewUser.waitFor(() -> page.findViewById(R.id.fragment_diagram_page_weight_diagram) != null && !loading(content));
        DataChart weight = page.findViewById(R.id.fragment_diagram_page_weight_diagram);

        // The weight chart plots the recorded weights since the goal began (signing up today).
        assertEquals(74.5, weight.getProvider().dataByDayNumber(1), 0);
        // The other loaders run restricted: sample data, behind a banner, pagers locked on their first page.
        int[][] sections = {
                {R.id.diagram_page_section_food_diagrams_pager, 2, R.id.diagram_page_section_food_triabetes_plus_banner},
                {R.id.diagram_page_section_exercise_diagrams_pager, 2, R.id.diagram_page_section_exercise_triabetes_plus_banner},
                {R.id.diagram_page_section_blood_glucose_diagrams_pager, 4, R.id.diagram_page_section_blood_glucose_triabetes_plus_banner},
                {R.id.diagram_page_section_blood_pressure_diagrams_pager, 3, R.id.diagram_page_section_blood_pressure_triabetes_plus_banner},
                {R.id.diagram_page_section_insulin_diagrams_pager, 1, R.id.diagram_page_section_insulin_triabetes_plus_banner}};
        // Each row holds a pager id, its expected page count and the id of the banner that must be
        // visible over it.
        for (int[] section : sections) {
            ViewPager pager = page.findViewById(section[0]);
            assertEquals(section[1], pager.getAdapter().getCount());
            assertEquals(View.VISIBLE, page.findViewById(section[2]).getVisibility());
        }
        // A swipe is refused; the indicator follows the pager when it moves.
        ViewPager food = page.findViewById(R.id.diagram_page_section_food_diagrams_pager);
        PageIndicator indicator = page.findViewById(R.id.diagram_page_section_food_diagrams_indicator);
        swipe(food);
        // A sum of 0 holds only if both the pager item and the indicator page stayed at 0, given
        // that neither goes negative.
        assertEquals(0, food.getCurrentItem() + indicator.getCurrentPage());
        // Moving the pager in code rather than by touch shows that the lock applies to gestures
        // and that the indicator still tracks the pager.
        food.setCurrentItem(1);
        assertEquals(1, indicator.getCurrentPage());
        // Every chart draws.
        content.getViewTreeObserver().dispatchOnPreDraw();
        NewUser.draw(content);
        String screen = Screen.describe(page);
        // The whole screen description is the failure message, so a miss shows everything that was
        // on screen.
        assertTrue(screen, screen.contains("Plus version") && screen.contains("Fasting") && screen.contains("Systolic"));

        Screen.tap(page, "Learn more");
        // getNextStartedActivity consumes the intent that the Learn more tap started.
        assertEquals(UpgradePage.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    /** Whether a chart still shows its progress indicator. */
    private static boolean loading(View view) {
        // isShown also requires every ancestor to be visible, so a progress bar inside a hidden
        // container does not count.
        boolean loading = view instanceof ProgressBar && view.isShown();
        // For a view that is not a ViewGroup the loop body never runs. Otherwise every child is
        // visited without stopping early.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            loading |= loading(((ViewGroup) view).getChildAt(i));
        }
        return loading;
    }

    /**
     * Simulates a left swipe across the middle of the view.
     */
    private static void swipe(View view) {
        long t = SystemClock.uptimeMillis();
        int y = view.getHeight() / 2;
        // The drag starts at x = 300 in the vertical centre.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves of 28 px, 10 ms apart, bring x from 272 down to 20 (i = 10), which is
            // where the finger lifts.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 300 - i * 28, y, 0));
        }
        // A 280 px drag in 110 ms, which would turn to the next page if swipes were allowed.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 20, y, 0));
        // Lets any scroll or callback the pager posted run before the caller asserts.
        NewUser.idle();
    }
}
