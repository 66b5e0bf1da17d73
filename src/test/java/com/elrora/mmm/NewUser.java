package com.elrora.mmm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.elrora.data.LimitState;
import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.Units;
import com.elrora.data.dataholders.MeasurementLimitDataHolder;
import com.elrora.mmm.action.ConfigurationWizardPage;
import com.elrora.mmm.action.LoginPage;
import com.elrora.mmm.action.TopLevelPage;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;

/** A new user's way into the app (sign up on the login page against the sync server, then the main page) and the steps the tests share. */
public final class NewUser {

    public static final String PASSWORD = "secret7";

    private NewUser() {
    }

    /** Signs up with a new e-mail through the login page; the app logs in and opens the configuration wizard. */
    public static String signUp() {
        String email = "user" + System.nanoTime() + "@example.com";
        LoginPage page = open(LoginPage.class);
        click(page, R.id.fragment_login_startup_create_account);
        credentials(page, email, email, PASSWORD);
        click(page, R.id.signup_header_right_button);
        assertEquals(ConfigurationWizardPage.class.getName(), nextActivity().getComponent().getClassName());
        return email;
    }

    /** Fills in the login page's credentials form and taps Next. */
    public static void credentials(LoginPage page, String email, String repeatEmail, String password) {
        ((TextView) page.findViewById(R.id.fragment_login_page_login_username_text)).setText(email);
        ((TextView) page.findViewById(R.id.fragment_login_page_signup_credentials_repeat_username_text)).setText(repeatEmail);
        ((TextView) page.findViewById(R.id.fragment_login_page_login_password_text)).setText(password);
        ((TextView) page.findViewById(R.id.fragment_login_page_signup_credentials_repeat_password_text)).setText(password);
        click(page, R.id.signup_header_right_button);
    }

    /** A new user, logged in, on the main page for today. */
    public static TopLevelPage topLevelPage() {
        signUp();
        return open(TopLevelPage.class, today());
    }

    /** The intent that opens the main page for today. */
    public static Intent today() {
        return new Intent().putExtra(TopLevelPage.CURRENT_DATE_KEY, Calendar.getInstance());
    }

    /** Opens a page as the launcher would, with no extras. */
    public static <T extends Activity> T open(Class<T> page) {
        return open(page, null);
    }

    /** Opens a page with the intent the app would start it with. */
    public static <T extends Activity> T open(Class<T> page, Intent intent) {
        T activity = Robolectric.buildActivity(page, intent).setup().get();
        idle();
        return activity;
    }

    /** Opens the page that the intent names. */
    public static Activity open(Intent intent) {
        try {
            return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The activity the app started last; waits for background work to start it. */
    public static Intent nextActivity() {
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The app's patient database. */
    public static PatientDBHelper db() {
        return PatientDBHelper.getInstance(RuntimeEnvironment.getApplication(), MMMApplication.getConfiguration());
    }

    public static void click(Activity page, int id) {
        page.findViewById(id).performClick();
        idle();
    }

    /** Taps the views with those texts one after the other. */
    public static void tap(Activity page, String... texts) {
        for (String text : texts) {
            Screen.tap(page, text);
            idle();
        }
    }

    /** Taps the main drawer's row of the page with that id. */
    public static void drawer(TopLevelPage top, int pageId) {
        ListView drawer = top.findViewById(R.id.main_drawer);
        for (int i = 0; i < drawer.getCount(); i++) {
            if (drawer.getItemIdAtPosition(i) == pageId) {
                tapRow(drawer, i);
            }
        }
    }

    /** Opens the add drawer with the add action, taps its row and returns the page it starts. */
    public static Intent addMenu(TopLevelPage top, int position) {
        click(top, R.id.top_level_page_fragment_menu_add);
        tapRow(top.findViewById(R.id.add_drawer), position);
        return nextActivity();
    }

    /** Logs out through the main drawer's last row and its dialog; returns the login page the app opens. */
    public static LoginPage logout(TopLevelPage top) {
        ListView drawer = top.findViewById(R.id.main_drawer);
        tapRow(drawer, drawer.getCount() - 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return open(LoginPage.class, nextActivity());
    }

    /** Taps a row of a list, as the adapter builds it. */
    public static void tapRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        idle();
    }

    /** Taps the row of a list that shows the text, as the adapter builds it. */
    public static void tapRow(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            if (shows(list.getAdapter().getView(i, null, list), text)) {
                tapRow(list, i);
                return;
            }
        }
        throw new AssertionError("No row " + text);
    }

    /** Whether the view, or one inside it, has the text, shown or not. */
    public static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Waits for a list row with that text and taps it. */
    public static void tapRow(Activity page, String text) {
        waitFor(page, text);
        View row = row(page, text);
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    /** Waits for a list row with that text and long-presses it; returns whether its list took the press. */
    public static boolean longPress(Activity page, String text) {
        waitFor(page, text);
        View row = row(page, text);
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        boolean taken = list.getOnItemLongClickListener().onItemLongClick(list, row, list.getPositionForView(row), 0);
        idle();
        return taken;
    }

    /** The list row that shows the text. */
    public static View row(Activity page, String text) {
        View view = Screen.find(page, text);
        while (!(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Picks the day that many days from today through the main page's date action. */
    public static void pickDay(TopLevelPage top, int days) {
        shadowOf(top).clickMenuItem(R.id.top_level_page_fragment_menu_select_day);
        pickDay(days);
    }

    /** Sets the date dialog on top to the day that many days from today and confirms it. */
    public static void pickDay(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Sets the time dialog on top and confirms it. */
    public static void pickTime(int hour, int minute) {
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps the Done button of the action bar's action mode (a new entry's save bar). */
    public static void done(Activity page) {
        click(page, Resources.getSystem().getIdentifier("action_mode_close_button", "id", "android"));
    }

    /** Draws the view on a canvas of its size and returns what was drawn. */
    public static ShadowLegacyCanvas draw(View view) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return Shadow.extract(canvas);
    }

    /** That time of the day, to the minute, that many days from today. */
    public static Date at(int days, int hour, int minute) {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.DATE, days);
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time.getTime();
    }

    /** The normal limits of a measurement, -1 where there is none. */
    public static MeasurementLimitDataHolder limits(MeasurementType type, Units unit, double lower, double upper) {
        MeasurementLimitDataHolder limits = new MeasurementLimitDataHolder(LimitState.Normal, type, unit);
        limits.lowerLimit = lower;
        limits.upperLimit = upper;
        return limits;
    }

    /**
     * Runs the main looper until the app's loaders (its AsyncTasks) have finished and handed their
     * results to the pages, as a user sees the page once it has loaded.
     */
    public static void idle() {
        try {
            for (int i = 0; i < 3000; i++) {
                boolean loaded = loadersDone();
                shadowOf(Looper.getMainLooper()).idle();
                if (loaded && loadersDone() && shadowOf(Looper.getMainLooper()).isIdle()) {
                    return;
                }
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static boolean loadersDone() {
        ThreadPoolExecutor loaders = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return loaders.getActiveCount() == 0 && loaders.getQueue().isEmpty();
    }

    /** Waits until the page, or a dialog on top of it, shows the text. */
    public static void waitFor(Activity page, String text) {
        waitFor(() -> Screen.find(page, text) != null);
    }

    /** Lets the main looper run while the app's background threads work, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        try {
            for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
                idle();
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        assertTrue(condition.getAsBoolean());
    }
}
