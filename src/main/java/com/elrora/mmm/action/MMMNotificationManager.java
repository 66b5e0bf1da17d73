/*
 * Runs as a broadcast receiver that a repeating wake-up alarm fires once a minute. On each firing
 * it reads the current notification data from the patient database and, for each feature the
 * current role may use, posts or cancels one notification under a fixed ID. startManager schedules
 * the alarm through the private constructor, and cancelAlarm removes it by rebuilding an equal
 * PendingIntent, so both must keep the same intent and request code. The static PAUSE flag lets
 * callers make firings do nothing without removing the alarm. Separate static helpers build the
 * weekly summary and step counter notifications and clear every known ID; each tappable
 * notification opens TopLevelPage at a chosen page through a TaskStackBuilder.
 */
package com.elrora.mmm.action;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.widget.RemoteViews;

import com.elrora.configuration.FeatureRoleMatrix;
import com.elrora.configuration.SystemConfigurations;
import com.elrora.configuration.SystemFeature;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.dataholders.NotificationDataHolder;
import com.elrora.data.dataholders.NotificationMessageDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles the app's notifications. A repeating alarm triggers an update every minute,
 * which determines from the patient data which notifications should be shown or removed.
 */
public class MMMNotificationManager extends BroadcastReceiver {

    /**
     * Process-wide switch read at the start of every onReceive. While true, each alarm firing
     * returns at once: no wake lock, no database read, and shown notifications stay as they are.
     * The alarm itself keeps firing, so clearing the flag resumes updates at the next interval
     * with no rescheduling.
     */
    public static boolean PAUSE = false;

    /**
     * Each ID is used both as the NotificationManager notify/cancel ID and as the request code of
     * the matching PendingIntent, so every value must stay distinct. Otherwise one notification
     * would replace another, and FLAG_UPDATE_CURRENT would overwrite another notification's
     * extras.
     */
    public static final int EXERCISE_NOTIFICATION_ID = 40;
    public static final int STEP_COUNTER_NOTIFICATION_ID = 30;
    public static final int MEDICINE_NOTIFICATION_ID = 50;
    public static final int BLOOD_GLUCOSE_NOTIFICATION_ID = 60;
    public static final int INSULIN_NOTIFICATION_ID = 70;
    public static final int WEEKLY_SUMMARY_NOTIFICATION_ID = 666;

    // how many seconds between every notification alarm trigger
    private static final int SECONDS_BETWEEN_UPDATE = 60;

    /**
     * Tag passed to newWakeLock for the lock held during each update; it names the lock and does
     * not make locks share state.
     */
    private static final String WAKE_LOCK_TAG = "com.elrora.mmm.action.MMMNotificationManager.WAKE_LOCK_TAG";

    /**
     * Android vibration pattern of alternating off/on durations in milliseconds: wait 0, vibrate
     * 300, pause 200, vibrate 300.
     */
    private static final long[] VIBRATE_PATTERN = new long[] { 0, 300, 200, 300 };

    /**
     * Shared by the static helpers and the instances the system creates for each broadcast.
     */
    private static Logger LOG = LoggerFactory
                                      .getLogger(MMMNotificationManager.class);

    /**
     * Empty constructor required for broadcast receiver
     */
    public MMMNotificationManager() {
    }

    /**
     * (Re-)Schedule a new update alarm to update existing notifications
     */
    private MMMNotificationManager(final Context context) {
        // The constructor's only job is this scheduling; the object it creates is never used as
        // the receiver, because the system builds its own instances through the public no-argument
        // constructor.
        AlarmManager am = (AlarmManager) context
                                                .getSystemService(Context.ALARM_SERVICE);

        // When the service is unavailable the branch below only logs, so no notification updates
        // will run until startManager is called again.
        if (am != null) {
            LOG.trace("Setting alarm for notifications.");

            // Set a repeating alarm that triggers this receiver:
            final long currentTime = System.currentTimeMillis();
            // Explicit intent aimed at this receiver with no action or extras. Together with
            // request code 0 and flags 0 it defines the PendingIntent identity that cancelAlarm
            // and this constructor's own cancel call rely on to match.
            final Intent intent = new Intent(context, MMMNotificationManager.class);
            final PendingIntent pendingIntent = PendingIntent
                                                             .getBroadcast(context, 0, intent, 0);

            // Schedule to start now and repeat every SECONDS_BETWEEN_UPDATE seconds:
            am.cancel(pendingIntent);
            // The cancel on the previous line drops any alarm registered with an equal
            // PendingIntent, so repeated startManager calls leave one schedule. RTC_WAKEUP wakes
            // the device; the first trigger time is the current wall-clock time, so an update runs
            // right away, then every 60 × 1000 = 60000 ms.
            am.setRepeating(AlarmManager.RTC_WAKEUP, currentTime,
                    SECONDS_BETWEEN_UPDATE * 1000, pendingIntent);
            // Logs the first trigger time and the interval in milliseconds.
            LOG.info("Alarm set for notifications. First alarm @ '{}' with an interval of {} ms.",
                    Utils.formatDate("yyyy-MM-dd HH:mm:ss", new Date(currentTime)),
                    SECONDS_BETWEEN_UPDATE * 1000);

        }
        else {
            // Nothing is scheduled and no exception is raised, so the caller cannot tell from the
            // return value that scheduling failed.
            LOG.error("Unable to get alarm manager system service.");
        }
    }

    /**
     * Static call to start the notification manager.
     *
     * @param context
     *        Application context
     */
    public static MMMNotificationManager startManager(final Context context) {
        // Called once the app should start showing reminders; calling it again is harmless because
        // the constructor cancels before rescheduling.
        LOG.info("Starting notification manager.");
        // The returned instance matters only to callers that later want to call cancelAlarm, which
        // needs an instance but no state from it.
        return new MMMNotificationManager(context);
    }

    /**
     * When an alarm is triggered this function will do an update of all existing notifications
     *
     * @param context
     *        Application or Service Context (to get alarm manager)
     * @param intent
     *        Received Intent
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Checked per firing, so toggling PAUSE takes effect on the next alarm without touching
        // the schedule.
        if (!PAUSE) {
            // Acquire a partial wake lock (will keep screen turned off)
            final PowerManager powerManager = (PowerManager) context
                    .getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the database is read and
            // notifications are built, since an RTC_WAKEUP alarm alone does not guarantee the
            // device stays awake after onReceive starts.
            final PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    WAKE_LOCK_TAG);
            // The finally block releases the lock even when the update throws, so a failed run
            // cannot keep the CPU awake.
            try {
                wl.acquire();

                // Fetched once per firing and handed to every notify helper, so all updates in one
                // run go through the same manager.
                final NotificationManager notificationManager = (NotificationManager) context
                                                                                            .getSystemService(Context.NOTIFICATION_SERVICE);

                // Update all notifications
                updateAllNotifications(context, notificationManager);
            }
            finally {
                // Release the wake lock
                wl.release();
            }
        }
    }

    /**
     * Cancel any notification alarms
     *
     * @param context
     *        Application context
     */
    public void cancelAlarm(final Context context) {

        // Stops future firings only; notifications already shown stay until removeAllNotification
        // or the user clears them.
        LOG.info("Cancelling notification alarms.");

        // Create an intent and pending intent to be used to identify alarms
        final Intent intent = new Intent(context, MMMNotificationManager.class);
        // Must match the constructor's Intent and request code 0 exactly, because AlarmManager
        // finds the alarm to cancel by PendingIntent equality. Changing either side leaves the old
        // alarm running.
        final PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);

        // Cancel the alarm manager using the pending intent
        final AlarmManager alarmManager = (AlarmManager) context
                                                                .getSystemService(Context.ALARM_SERVICE);
        // After this, onReceive no longer runs on a schedule until startManager is called again.
        alarmManager.cancel(sender);

    }

    /**
     * Posts a notification for last week's summary, only when the system configuration is
     * ClinicalStudy; in any other configuration the call does nothing. Calling it again replaces
     * the previous summary notification, because the ID is fixed.
     */
    public static void newSummaryNotification(final Context context) {

        // Add notification for the weekly reporting feature if applicable
        if (MMMApplication.getConfiguration().getSystemConfiguration()
                          .equals(SystemConfigurations.ClinicalStudy)) {
            // Only fetched inside the ClinicalStudy branch, since other configurations post
            // nothing.
            final NotificationManager notificationManager = (NotificationManager) context
                                                                                        .getSystemService(Context.NOTIFICATION_SERVICE);

            // Component-only intent for TopLevelPage; the two extras tell that page which tab to
            // select and which date to show.
            Intent intentMMMSub = new Intent();

            // The keys are spelled out as literal strings here and must stay identical to what
            // TopLevelPage reads, or the page opens with its defaults.
            Bundle bundle = new Bundle();
            // Selects the weekly summary page when the notification is tapped.
            bundle.putInt("com.elrora.mmm.action.TopLevelPage.SELECTED_PAGE_ID_KEY", TopLevelPage.WEEKLY_SUMMARY_PAGE_ID);
            // The date passed is the moment the notification was built, not the summarized week.
            bundle.putSerializable("com.elrora.mmm.action.TopLevelPage.CURRENT_DATE_KEY",
                    Calendar.getInstance());
            // Attaches the page and date extras built above to the intent that TopLevelPage
            // receives.
            intentMMMSub.putExtras(bundle);
            // Targets TopLevelPage explicitly, so no intent filter is needed.
            intentMMMSub.setComponent(new ComponentName(context, TopLevelPage.class));

            // The task stack gives the opened page its declared parent activities, so Back from
            // the notification leads into the app rather than out of it.
            TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
            // Adds the parent activities declared for TopLevelPage beneath it, so Back walks
            // through them.
            taskStackBuilder.addParentStack(TopLevelPage.class);
            // The intent carrying the page and date extras goes on top of the stack, so it is the
            // one shown first.
            taskStackBuilder.addNextIntent(intentMMMSub);

            // The request code is the notification ID, and FLAG_UPDATE_CURRENT replaces the extras
            // of an existing matching PendingIntent, so a later summary carries the newer date
            // instead of a stale one.
            PendingIntent SubActivity = taskStackBuilder
                                                        .getPendingIntent(WEEKLY_SUMMARY_NOTIFICATION_ID, PendingIntent.FLAG_UPDATE_CURRENT);

            // Starts from now; the time of day is kept through all the following day shifts and
            // only the day changes.
            Calendar currentDate = Calendar.getInstance();

            // Moves to the first day of the current week as the default locale defines it. In a
            // Monday-first locale on a Wednesday, this lands on this week's Monday.
            currentDate.set(Calendar.DAY_OF_WEEK, Calendar.getInstance()
                                                          .getFirstDayOfWeek());
            // Adding 6 to DAY_OF_WEEK shifts by six days, to this week's last day; continuing the
            // Monday example, this week's Sunday.
            currentDate.add(Calendar.DAY_OF_WEEK, 6);
            // Steps back a full week to the last day of the previous week, for example last
            // Sunday, which becomes the end of the summarized range.
            currentDate.add(Calendar.DATE, -7);
            final Date endWeekDay = currentDate.getTime();
            // Six more days back gives the first day of that previous week. If this week's Monday
            // is the 15th, the end is the 14th and the start the 8th.
            currentDate.add(Calendar.DATE, -6);
            final Date startWeekDay = currentDate.getTime();

            // Separate calendar used only to read the month of each boundary date.
            Calendar calendar = Calendar.getInstance();

            calendar.setTime(startWeekDay);
            // Only the MONTH field is compared; a week spanning a year change also spans two
            // months, so it still takes the two-month branch.
            int startWeekDayMonth = calendar.get(Calendar.MONTH);
            calendar.setTime(endWeekDay);
            int endWeekDayMonth = calendar.get(Calendar.MONTH);

            String text;

            // Same month: the month name is written once, at the end. Start 8th and end 14th give
            // "08-14" followed by the full month name.
            if (startWeekDayMonth == endWeekDayMonth) { // Same month

                // The "dd" pattern keeps two digits, so single-digit days show a leading zero.
                text = Utils.formatDate("dd", startWeekDay) + "-" +
                        Utils.formatDate("dd MMMM", endWeekDay);
            }
            else { // The month is shifted

                // Different months: each side carries its own abbreviated month name, joined by "
                // - " with spaces, such as "29 <month> - 04 <next month>".
                text = Utils.formatDate("dd MMM", startWeekDay) + " - " +
                        Utils.formatDate("dd MMM", endWeekDay);
            }

            // Auto-cancel removes it when tapped. Only-alert-once keeps a re-post under the same
            // ID from vibrating again while it is still shown. The formatted range fills the
            // placeholder in the summary text resource.
            final Notification not = new NotificationCompat.Builder(context)
                                                                                 .setAutoCancel(true)
                                                                                 .setContentIntent(
                                                                                         SubActivity)
                                                                                 .setContentTitle(
                                                                                         context.getString(R.string.new_summary_notification_title))
                                                                                 .setOngoing(
                                                                                         false)
                                                                                 .setOnlyAlertOnce(
                                                                                         true)
                                                                                 .setSmallIcon(
                                                                                         R.drawable.ic_stat_summary)
                                                                                 .setVibrate(
                                                                                         VIBRATE_PATTERN)
                                                                                 .setContentText(String
                                                                                         .format(context
                                                                                                        .getString(R.string.new_summary_notification_text),
                                                                                                 text))
                                                                                 .build();
            // A fixed ID means a second call replaces the shown summary instead of stacking
            // another.
            notificationManager.notify(WEEKLY_SUMMARY_NOTIFICATION_ID, not);
        }
    }

    /**
     * Remove all notifications
     *
     * @param context
     *        Application context
     */
    public static void removeAllNotification(final Context context) {

        // Fetched per call, because this static helper has no stored manager.
        final NotificationManager notificationManager = (NotificationManager) context
                                                                                    .getSystemService(Context.NOTIFICATION_SERVICE);

        // Remove all notifications
        notificationManager.cancel(STEP_COUNTER_NOTIFICATION_ID);
        // Cancelling an ID that is not shown has no effect, so every ID can be cancelled without
        // checking what is visible.
        notificationManager.cancel(EXERCISE_NOTIFICATION_ID);
        notificationManager.cancel(MEDICINE_NOTIFICATION_ID);

        // The weekly summary is not managed by the minute updates, so once cancelled here it stays
        // gone until newSummaryNotification runs again.
        notificationManager.cancel(WEEKLY_SUMMARY_NOTIFICATION_ID);

        // The alarm is not touched here. If it is still scheduled and PAUSE is false, the next
        // update re-posts any notification whose data still exists.
        notificationManager.cancel(BLOOD_GLUCOSE_NOTIFICATION_ID);
        notificationManager.cancel(INSULIN_NOTIFICATION_ID);
    }

    /**
     * Implement the GUI of the step counter notification
     */
    public static Notification getStepCounterNotification(final Context context,
            final int goalsteps,
            final int stepsTaken) {
        // Custom layout for the notification body; the views set below must exist in that layout.
        final RemoteViews myNotificationView = new RemoteViews(context.getPackageName(),
                R.layout.notification_step_counter);

        // The goal is the bar's maximum and the steps taken its progress. A ProgressBar clamps
        // progress to its maximum, so 12000 steps against a 10000 goal shows a full bar, and a
        // goal of 0 leaves it empty.
        myNotificationView.setProgressBar(R.id.not_energy_bar,
                goalsteps, stepsTaken, false);

        // With a goal of 0 the second format argument is the string "-", otherwise the goal as an
        // Integer. The resource must format that argument with a conversion that accepts both,
        // such as %s. Example: 4200 steps, goal 0, gives the arguments 4200 and "-".
        myNotificationView.setTextViewText(R.id.steps_count, String.format(context
                                                                                     .getApplicationContext()
                                                                                     .getResources()
                                                                                     .getString(
                                                                                             R.string.not_step_counter_text),
                stepsTaken, goalsteps == 0 ? "-" : goalsteps));

        // Uses the platform builder rather than the compat one. The title is a fixed literal;
        // ongoing without auto-cancel keeps it in place when tapped; setLights with color 0 and
        // zero on/off times asks for no LED blink.
        Notification.Builder builder = new Notification.Builder(context)
                                                                        .setContentTitle(
                                                                                "DiabetesTools")
                                                                        .setWhen(System
                                                                                       .currentTimeMillis())
                                                                        .setSmallIcon(
                                                                                R.drawable.ic_stat_pedometer)
                                                                        .setContent(
                                                                                myNotificationView)
                                                                        .setAutoCancel(
                                                                                false)
                                                                        .setLights(0, 0, 0)
                                                                        .setOngoing(true)
                                                                        .setOnlyAlertOnce(
                                                                                true);

        // getNotification returns the same built Notification as build on this builder.
        Notification notification = builder.getNotification();

        // FLAG_NO_CLEAR is added on top of the ongoing flag, so a clear-all action leaves it
        // shown.
        notification.flags |= Notification.FLAG_NO_CLEAR;

        // Nothing is posted here; the caller chooses the ID to post it under and must cancel it
        // itself.
        return notification;

    }

    /**
     * Add or remove a notification for upcoming/current/missed exercises today. The call for this
     * function can be blocked before this call if the feature Exercise Plans is disabled for the
     * configuration.
     *
     * @param items
     *        notification data; if it has exercise messages a notification is added, else it is
     *        removed
     */
    private static void notifyExercises(final Context context,
            final NotificationDataHolder items,
            final NotificationManager notificationManager) {

        // The holder's flag alone decides. When it is true the exercise list must hold at least
        // one entry, because the content text reads the element at size - 1.
        if (items.getIsExerciseMessageExisting()) {

            Bundle bundle = new Bundle();

            TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);

            Intent intentMMMSub = new Intent();

            // Selects the exercise page, with the current moment as the date to show.
            bundle.putInt("com.elrora.mmm.action.TopLevelPage.SELECTED_PAGE_ID_KEY", TopLevelPage.EXERCISE_PAGE_ID);
            bundle.putSerializable("com.elrora.mmm.action.TopLevelPage.CURRENT_DATE_KEY",
                    Calendar.getInstance());
            intentMMMSub.putExtras(bundle);
            // Explicit component, so the extras above reach TopLevelPage directly.
            intentMMMSub.setComponent(new ComponentName(context, TopLevelPage.class));

            taskStackBuilder.addParentStack(TopLevelPage.class);
            taskStackBuilder.addNextIntent(intentMMMSub);
            // Request code equals the notification ID, and FLAG_UPDATE_CURRENT refreshes the
            // extras, so each minute's re-post carries the newer date.
            PendingIntent SubActivity = taskStackBuilder
                                                        .getPendingIntent(EXERCISE_NOTIFICATION_ID, PendingIntent.FLAG_UPDATE_CURRENT);

            // Read straight from the holder's public field; the list is only read here, never
            // changed.
            List<NotificationMessageDataHolder> messages = items.exerciseMessage;

            // The expanded view lists one line per message under the same title as the collapsed
            // view.
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle()
                                                                  .setBigContentTitle(context
                                                                                                 .getString(R.string.not_exercises_title));

            // The collapsed text shows the last list entry's name and HH:mm time, and setNumber
            // shows the count. With three messages the number is 3 and the text comes from the
            // third entry.
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(context)
                                                           .setAutoCancel(true)
                                                           .setContentIntent(SubActivity)
                                                           .setContentTitle(
                                                                   context.getString(R.string.not_exercises_title))
                                                           .setContentText(
                                                                   context.getString(R.string.not_exercises_text,
                                                                           messages.get((messages
                                                                                   .size() - 1))
                                                                                   .getEventName(),
                                                                           Utils.formatDate(
                                                                                   "HH:mm",
                                                                                   messages.get(
                                                                                           (messages
                                                                                                   .size() - 1))
                                                                                           .getTime()))).setNumber(messages
                                                                   .size())
                                                           .setOngoing(false)
                                                           .setOnlyAlertOnce(true)
                                                           .setSmallIcon(
                                                                   R.drawable.ic_stat_exercise)
                                                           .setVibrate(VIBRATE_PATTERN);

            // Lines are added from the last entry to the first, so the entry used for the
            // collapsed text also heads the expanded list.
            for (int i = (messages.size() - 1); i >= 0; i--) {
                style.addLine(context.getString(R.string.not_exercises_text,
                        messages.get(i).getEventName(),
                        Utils.formatDate("HH:mm", messages.get(i).getTime())));

            }

            // The style must be attached before build for the expanded lines to appear.
            builder.setStyle(style);

            final Notification n = builder.build();

            // Re-posting each minute under the same ID replaces the notification in place;
            // only-alert-once stops repeated vibration while it stays shown, but a tapped or
            // dismissed one is posted again, with vibration, at the next update while the data
            // still holds.
            notificationManager.notify(EXERCISE_NOTIFICATION_ID, n);
        }
        else {
            // Cancels once no exercise message remains, for example after the event window passes.
            notificationManager.cancel(EXERCISE_NOTIFICATION_ID);
        }
    }

    /**
     * Add or remove a notification for upcoming/current/missed medicines today. The call for this
     * function can be blocked before this call if the feature Medicine Plans is disabled for the
     * configuration.
     *
     * @param items
     *        notification data; if it has medicine messages a notification is added, else it is
     *        removed
     */
    private static void notifyMedicine(final Context context,
            final NotificationDataHolder items,
            final NotificationManager notificationManager) {

        // Same precondition as for exercises: a true flag needs a non-empty scheduled medicine
        // list, because the last element is read for the collapsed text.
        if (items.getIsScheduledMedicineMessageExisting()) {
            Intent intentMMMSub = new Intent();

            Bundle bundle = new Bundle();
            // Opens the medicine page at the current moment.
            bundle.putInt("com.elrora.mmm.action.TopLevelPage.SELECTED_PAGE_ID_KEY", TopLevelPage.MEDICINE_PAGE_ID);
            bundle.putSerializable("com.elrora.mmm.action.TopLevelPage.CURRENT_DATE_KEY",
                    Calendar.getInstance());
            intentMMMSub.putExtras(bundle);
            intentMMMSub.setComponent(new ComponentName(context, TopLevelPage.class));

            TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
            taskStackBuilder.addParentStack(TopLevelPage.class);
            taskStackBuilder.addNextIntent(intentMMMSub);
            // The distinct request code keeps this PendingIntent apart from those of the other
            // notifications.
            PendingIntent SubActivity = taskStackBuilder
                                                        .getPendingIntent(MEDICINE_NOTIFICATION_ID, PendingIntent.FLAG_UPDATE_CURRENT);

            // The scheduled medicine list drives both the collapsed text and the expanded lines.
            List<NotificationMessageDataHolder> messages = items.scheduledMedicineMessage;

            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle()
                                                                  .setBigContentTitle(context
                                                                                                 .getString(R.string.not_medecine_title));

            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(context)
                                                           .setAutoCancel(true)
                                                           .setContentIntent(SubActivity)
                                                           .setContentTitle(
                                                                   context.getString(R.string.not_medecine_title))
                                                           .setContentText(
                                                                   context.getString(R.string.not_medecine_text,
                                                                           messages.get((messages
                                                                                   .size() - 1))
                                                                                   .getEventName(),
                                                                           Utils.formatDate(
                                                                                   "HH:mm",
                                                                                   messages.get(
                                                                                           (messages
                                                                                                   .size() - 1))
                                                                                           .getTime()))).setNumber(messages
                                                                   .size())
                                                           .setOngoing(false)
                                                           .setOnlyAlertOnce(true)
                                                           .setSmallIcon(
                                                                   R.drawable.ic_stat_medicine)
                                                           .setVibrate(VIBRATE_PATTERN);

            // Newest-index-first ordering matches the exercise notification, so the entry used for
            // the collapsed text is on top.
            for (int i = (messages.size() - 1); i >= 0; i--) {
                style.addLine(context.getString(R.string.not_medecine_text,
                        messages.get(i).getEventName(),
                        Utils.formatDate("HH:mm", messages.get(i).getTime())));
            }

            builder.setStyle(style);

            final Notification n = builder.build();

            // Replaces any earlier medicine notification in place instead of adding a second one.
            notificationManager.notify(MEDICINE_NOTIFICATION_ID, n);
        }
        else {
            // Removes the medicine notification once no scheduled message remains.
            notificationManager.cancel(MEDICINE_NOTIFICATION_ID);
        }
    }

    /**
     * Add or remove a notification for upcoming/current/missed insulin plans today. The call for
     * this function can be blocked before this call if the feature Insulin Plans is disabled for
     * the configuration.
     *
     * @param items
     *        notification data; if it has insulin messages a notification is added, else it is
     *        removed
     */
    private static void notifyInsulin(final Context context,
            final NotificationDataHolder items,
            final NotificationManager notificationManager) {

        // A true flag requires a non-empty scheduled insulin list, because the last element is
        // read below.
        if (items.getIsScheduledInsulinMessageExisting()) {
            Intent intentMMMSub = new Intent();

            Bundle bundle = new Bundle();
            // A tap opens the blood glucose page, the same page the blood glucose notification
            // uses, but under this notification's own request code.
            bundle.putInt("com.elrora.mmm.action.TopLevelPage.SELECTED_PAGE_ID_KEY", TopLevelPage.BG_PAGE_ID);
            bundle.putSerializable("com.elrora.mmm.action.TopLevelPage.CURRENT_DATE_KEY",
                    Calendar.getInstance());
            intentMMMSub.putExtras(bundle);
            intentMMMSub.setComponent(new ComponentName(context, TopLevelPage.class));

            TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
            taskStackBuilder.addParentStack(TopLevelPage.class);
            taskStackBuilder.addNextIntent(intentMMMSub);
            // Its own request code keeps these extras apart from the blood glucose PendingIntent,
            // even though both open the same page.
            PendingIntent SubActivity = taskStackBuilder
                                                        .getPendingIntent(INSULIN_NOTIFICATION_ID, PendingIntent.FLAG_UPDATE_CURRENT);

            // Only the insulin list is used; its entries fill the medicine title and text
            // resources below.
            List<NotificationMessageDataHolder> messages = items.scheduledInsulinMessage;

            // The expanded title and every line use the medicine string resources, so this
            // notification differs from the medicine one only in its icon, ID and target page.
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle()
                                                                  .setBigContentTitle(context
                                                                                                 .getString(R.string.not_medecine_title));

            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(context)
                                                           .setAutoCancel(true)
                                                           .setContentIntent(SubActivity)
                                                           .setContentTitle(
                                                                   context.getString(R.string.not_medecine_title))
                                                           .setContentText(
                                                                   context.getString(R.string.not_medecine_text,
                                                                           messages.get((messages
                                                                                   .size() - 1))
                                                                                   .getEventName(),
                                                                           Utils.formatDate(
                                                                                   "HH:mm",
                                                                                   messages.get(
                                                                                           (messages
                                                                                                   .size() - 1))
                                                                                           .getTime()))).setNumber(messages
                                                                   .size())
                                                           .setOngoing(false)
                                                           .setOnlyAlertOnce(true)
                                                           .setSmallIcon(
                                                                   R.drawable.ic_stat_insulin)
                                                           .setVibrate(VIBRATE_PATTERN);

            // Same last-to-first order as the other notifications.
            for (int i = (messages.size() - 1); i >= 0; i--) {
                style.addLine(context.getString(R.string.not_medecine_text,
                        messages.get(i).getEventName(),
                        Utils.formatDate("HH:mm", messages.get(i).getTime())));
            }

            builder.setStyle(style);

            final Notification n = builder.build();

            // Posted under the insulin ID, so it can be shown next to a medicine notification
            // built from the same strings.
            notificationManager.notify(INSULIN_NOTIFICATION_ID, n);
        }
        else {
            // Cancelled whenever the holder reports no insulin message.
            notificationManager.cancel(INSULIN_NOTIFICATION_ID);
        }
    }

    /**
     * Add or remove a notification for missed Blood Glucose levels today. The call for this
     * function can be blocked before this call if the feature BGInput is disabled for the
     * configuration.
     *
     * @param items
     *        notification data; if it has blood glucose messages a notification is added, else it
     *        is removed
     */
    private static void notifyBloodGlucose(final Context context,
            final NotificationDataHolder items,
            final NotificationManager notificationManager) {

        // A true flag requires a non-empty blood glucose list, because the last element is read
        // for the collapsed text.
        if (items.getIsBloodGlucoseMessageExisting()) {
            Intent intentMMMSub = new Intent();

            Bundle bundle = new Bundle();
            // Opens the blood glucose page at the current moment.
            bundle.putInt("com.elrora.mmm.action.TopLevelPage.SELECTED_PAGE_ID_KEY", TopLevelPage.BG_PAGE_ID);
            bundle.putSerializable("com.elrora.mmm.action.TopLevelPage.CURRENT_DATE_KEY",
                    Calendar.getInstance());
            intentMMMSub.putExtras(bundle);
            intentMMMSub.setComponent(new ComponentName(context, TopLevelPage.class));

            TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
            taskStackBuilder.addParentStack(TopLevelPage.class);
            taskStackBuilder.addNextIntent(intentMMMSub);
            PendingIntent SubActivity = taskStackBuilder
                                                        .getPendingIntent(BLOOD_GLUCOSE_NOTIFICATION_ID, PendingIntent.FLAG_UPDATE_CURRENT);

            List<NotificationMessageDataHolder> messages = items.bloodGlucoseMessage;

            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle()
                                                                  .setBigContentTitle(context
                                                                                                 .getString(R.string.not_glucose_title));

            // Unlike the other three, no setNumber is set, so no count is shown; the order of the
            // setter calls has no effect on the result.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(
                    context)
                                                        .setAutoCancel(true)
                                                        .setContentIntent(SubActivity)
                                                        .setContentTitle(
                                                                context.getString(R.string.not_glucose_title))
                                                        .setOngoing(false)
                                                        .setOnlyAlertOnce(true)
                                                        .setSmallIcon(
                                                                R.drawable.ic_stat_blood_glucose)
                                                        .setVibrate(VIBRATE_PATTERN)
                                                        .setContentText(
                                                                context.getString(R.string.not_glucose_text,
                                                                        messages.get((messages
                                                                                .size() - 1))
                                                                                .getEventName(),
                                                                        Utils.formatDate(
                                                                                "HH:mm",
                                                                                messages.get(
                                                                                        (messages
                                                                                                .size() - 1))
                                                                                        .getTime())));

            // Adds one inbox line per message, last entry first.
            for (int i = (messages.size() - 1); i >= 0; i--) {
                style.addLine(context.getString(R.string.not_glucose_text,
                        messages.get(i).getEventName(),
                        Utils.formatDate("HH:mm", messages.get(i).getTime())));
            }

            builder.setStyle(style);

            final Notification n = builder.build();

            // Same fixed-ID replacement and only-alert-once behavior as the other notifications.
            notificationManager.notify(BLOOD_GLUCOSE_NOTIFICATION_ID, n);
        }
        else {
            // Removes it once no blood glucose message is reported.
            notificationManager.cancel(BLOOD_GLUCOSE_NOTIFICATION_ID);
        }
    }

    /**
     * Get latest data from PatientDB and update all notifications, create/remove as needed
     *
     * @param context
     *        Application context
     * @param notificationManager
     *        Manager to show/cancel notifications
     */
    private static void updateAllNotifications(final Context context,
            final NotificationManager notificationManager) {
        // Get patient db to retrieve timer schedules from

        PatientDBHelper patientDB = PatientDBHelper
                                                   .getInstance(context, MMMApplication.getConfiguration());

        // Filled once per run and shared by all four helpers, so they all see the same snapshot.
        NotificationDataHolder items;
        try {
            // The query takes the current time and the alarm interval in seconds, so its window
            // matches how often this method runs.
            items = patientDB.selectNotificationData(new Date(), SECONDS_BETWEEN_UPDATE);

        }
        catch (Exception e) {
            // Any failure in the query ends the run right after logging, leaving every shown
            // notification as it was until the next firing.
            LOG.error("Unable to get notification data.", e);
            return;
        }

        // Each feature is checked against the current role, fetched fresh for each check. A
        // feature that fails the check is skipped entirely, so a notification it posted earlier is
        // neither updated nor cancelled here and stays until removed elsewhere.
        if (FeatureRoleMatrix.getInstance()
                             .isAuthorized(SystemFeature.ExercisePlan,
                                     MMMApplication.getConfiguration()
                                                   .getCurrentRole(context))) {
            // Posts or cancels the exercise notification from the shared snapshot.
            notifyExercises(context, items, notificationManager);
        }
        if (FeatureRoleMatrix.getInstance()
                             .isAuthorized(SystemFeature.ScheduledMedicine,
                                     MMMApplication.getConfiguration()
                                                   .getCurrentRole(context))) {
            // Posts or cancels the medicine notification from the same snapshot.
            notifyMedicine(context, items, notificationManager);
        }
        if (FeatureRoleMatrix.getInstance()
                             .isAuthorized(SystemFeature.Insulin,
                                     MMMApplication.getConfiguration()
                                                   .getCurrentRole(context))) {
            // Insulin has its own authorization check, separate from blood glucose input, even
            // though both open the same page.
            notifyInsulin(context, items, notificationManager);
        }
        if (FeatureRoleMatrix.getInstance()
                             .isAuthorized(SystemFeature.BGInput,
                                     MMMApplication.getConfiguration()
                                                   .getCurrentRole(context))) {
            // Last of the four checks; the weekly summary and step counter notifications are not
            // managed by this loop.
            notifyBloodGlucose(context, items, notificationManager);
        }
    }
}
