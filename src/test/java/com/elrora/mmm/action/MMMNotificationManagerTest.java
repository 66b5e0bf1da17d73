package com.elrora.mmm.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;

import com.elrora.data.DataUtils;
import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.Units;
import com.elrora.data.dataholders.MetsItemDataDataHolder;
import com.elrora.data.dataholders.NotificationDataHolder;
import com.elrora.mmm.AppRunner;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.NewUser;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Reminders posted by the notification alarm, and the day change seen on the minute tick. */
@RunWith(AppRunner.class)
public class MMMNotificationManagerTest {

    /** Plans an exercise at the given time, as the exercise plan page adds one, and returns its name. */
    private static String planExercise(PatientDBHelper db, Date start) {
        MetsItemDataDataHolder item = db.selectMetsItems(db.selectActivityGroups().get(0).id).get(0);
        db.insertMetsRegime(DataUtils.getWeekDay(start), item.id, db.selectMetsItemIntensity(item.id).get(0).id, start, 30);
        return item.name;
    }

    /** Records a low blood glucose with its feedback, as the blood glucose page does; a reminder follows in 15 minutes. */
    private static void recordLowBloodGlucose(PatientDBHelper db, Date time) {
        db.insertVarData(MeasurementType.FastingBG, Units.MillimolPerLiter, time, 2.8);
        db.getMeasurementTypeActiveFeedback(MeasurementType.FastingBG, 2.8, Units.MillimolPerLiter, time);
    }

    @Test
    public void dueRemindersArePostedOpenTheirPageAndGoAtLogout() throws Exception {
        TopLevelPage top = NewUser.topLevelPage();
        PatientDBHelper db = NewUser.db();
        // An exercise planned for the start of today, and a low reading whose check is due now.
        String exercise = planExercise(db, DataUtils.getStartDayTime(new Date()));
        recordLowBloodGlucose(db, new Date(System.currentTimeMillis() - 15 * 60000));

        AlarmManager alarms = top.getSystemService(AlarmManager.class);
        shadowOf(alarms).fireAlarm(shadowOf(alarms).getScheduledAlarms().stream().filter(a -> a.interval == 60000).findFirst().get());
        NewUser.idle();

        NotificationManager manager = top.getSystemService(NotificationManager.class);
        Notification exerciseReminder = shadowOf(manager).getNotification(MMMNotificationManager.EXERCISE_NOTIFICATION_ID);
        assertEquals("Time to exercise", shadowOf(exerciseReminder).getContentTitle());
        assertTrue(shadowOf(exerciseReminder).getContentText().toString().startsWith(exercise + " at "));
        assertEquals(R.drawable.ic_stat_exercise, exerciseReminder.getSmallIcon().getResId());
        Notification glucoseReminder = shadowOf(manager).getNotification(MMMNotificationManager.BLOOD_GLUCOSE_NOTIFICATION_ID);
        assertEquals("Time to measure your blood glucose", shadowOf(glucoseReminder).getContentTitle());
        assertEquals(R.drawable.ic_stat_blood_glucose, glucoseReminder.getSmallIcon().getResId());
        // Nothing else is due.
        assertEquals(2, shadowOf(manager).size());

        exerciseReminder.contentIntent.send();
        TopLevelPage page = NewUser.open(TopLevelPage.class, NewUser.nextActivity());
        assertTrue(page.getFragmentManager().findFragmentById(R.id.content_frame) instanceof ExerciseInputPageFragment);

        NewUser.logout(page);
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void remindersAreDueFromTheirTimeUntilTheEntryIsMade() {
        NewUser.signUp();
        PatientDBHelper db = NewUser.db();
        Calendar ten = Calendar.getInstance();
        ten.set(Calendar.HOUR_OF_DAY, 10);
        ten.set(Calendar.MINUTE, 0);
        ten.set(Calendar.SECOND, 0);
        planExercise(db, ten.getTime());
        recordLowBloodGlucose(db, at(ten, -30 * 60));

        NotificationDataHolder before = due(db, at(ten, -18 * 60));
        assertTrue(before.exerciseMessage.isEmpty() && before.bloodGlucoseMessage.isEmpty());
        // Due within the next minute: the exercise at 10:00, the glucose check 15 minutes after the low reading.
        NotificationDataHolder due = due(db, at(ten, -30));
        assertEquals(1, due.exerciseMessage.size());
        assertEquals(1, due.bloodGlucoseMessage.size());

        MetsItemDataDataHolder item = db.selectMetsItems(db.selectActivityGroups().get(0).id).get(0);
        db.insertMyMetsData(at(ten, 300), 30, item.id, db.selectMetsItemIntensity(item.id).get(0).id);
        db.insertVarData(MeasurementType.FastingBG, Units.MillimolPerLiter, at(ten, 360), 5);
        NotificationDataHolder done = due(db, at(ten, 600));
        assertTrue(done.exerciseMessage.isEmpty() && done.bloodGlucoseMessage.isEmpty());
    }

    private static Date at(Calendar base, int seconds) {
        return new Date(base.getTimeInMillis() + seconds * 1000L);
    }

    private static NotificationDataHolder due(PatientDBHelper db, Date now) {
        try {
            return db.selectNotificationData(now, 60);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void theFirstTickAfterMidnightMovesTheAppToTheNewDay() {
        NewUser.signUp();
        MMMApplication app = (MMMApplication) RuntimeEnvironment.getApplication();
        // The app was started yesterday; the clock has since passed midnight.
        app.getTodayDate().add(Calendar.DATE, -1);
        long yesterday = app.getTodayDate().getTimeInMillis();
        // A running step service, started directly (the app starts it only for a paid role), has counted yesterday's steps.
        StepService steps = Robolectric.buildService(StepService.class, new Intent(app, StepService.class)
                .putExtra(StepService.PEDOMETER_STEP_COUNT_KEY, 1234)).create().startCommand(0, 1).get();

        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        NewUser.idle();
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        NewUser.idle();

        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), app.getTodayDate().get(Calendar.DAY_OF_YEAR));
        SharedPreferences settings = app.getSharedPreferences(MMMApplication.PREFERENCES_FILE_NAME, 0);
        assertEquals(yesterday, settings.getLong(MMMApplication.STEP_GOAL_FEEDBACK_DISPLAY_DATE_KEY, 0));
        assertEquals(yesterday, settings.getLong(MMMApplication.TOTAL_ACTIBITY_FEEDBACK_DISPLAY_DATE_KEY, 0));
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(i -> MMMApplication.DAY_SHIFT_ACTION.equals(i.getAction())).count());
        // The service took up the day change: yesterday's count is filed under yesterday, today starts at 0.
        assertEquals(0, steps.getStepCount());
        assertEquals(1234, NewUser.db().selectDailySumSteps(DataUtils.getEndDayTime(new Date(yesterday))).numberOfSteps);
    }
}
