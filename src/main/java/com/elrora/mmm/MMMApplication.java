/*
 * Runs app-wide setup around a static Configuration that a subclass must supply through
 * initConfiguration before onCreate. onCreate sets up logging and crash reports, resets the date
 * calendars, then stops any services or alarms left running. initializeApplication, called
 * separately, starts the day-shift receiver, the Bluetooth and step services when allowed,
 * notifications and a repeating auto-synchronization alarm. The inner ShiftDetector receives the
 * once-a-minute time tick and calls checkDayShift. When a new day is seen, checkDayShift moves
 * todayDate, records feedback dates and the weekly summary schedule in shared preferences, and the
 * receiver broadcasts DAY_SHIFT_ACTION.
 */
package com.elrora.mmm;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Pair;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import com.elrora.configuration.Configuration;
import com.elrora.configuration.CustomSizeBasedTriggeringPolicy;
import com.elrora.configuration.FeatureRoleMatrix;
import com.elrora.configuration.SystemFeature;
import com.elrora.data.DataUtils;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.SettingType;
import com.elrora.mmm.action.AutoSynchronizationBroadcastReceiver;
import com.elrora.mmm.action.BluetoothDeviceService;
import com.elrora.mmm.action.MMMNotificationManager;
import com.elrora.mmm.action.StepService;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import org.acra.ACRA;
import org.acra.ACRAConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MMMApplication extends Application {

	public static final String LOGOUT_HANDLED_KEY = "Preferences_LOGOUT_HANDLED_KEY";
	public static final String LOGGING_OUT_KEY = "Preferences_LOGGING_OUT_KEY";
	public static final String PREFERENCES_FILE_NAME = "TheMotherFuckingPreferences";
	public static final String SHOW_FOOD_PAGE_OVERLAY_KEY = "Preferences_SHOW_FOOD_PAGE_OVERLAY_KEY";
	public static final String SHOW_WEIGHT_PAGE_OVERLAY_KEY = "Preferences_SHOW_WEIGHT_PAGE_OVERLAY_KEY";
	public static final String SHOW_EXERCISE_INPUT_PAGE_OVERLAY_KEY = "Preferences_SHOW_EXERCISE_INPUT_PAGE_OVERLAY_KEY";
	public static final String SHOW_BG_INPUT_PAGE_OVERLAY_KEY = "Preferences_SHOW_BG_INPUT_PAGE_OVERLAY_KEY";
	public static final String SHOW_BP_PAGE_OVERLAY_KEY = "Preferences_SHOW_BP_PAGE_OVERLAY_KEY";
	public static final String SHOW_FOOD_BUBBLE_KEY = "Preferences_SHOW_FOOD_BUBBLE_KEY";
	/**
	 * This and the next key hold midnight of the day that just ended, in milliseconds, written by
	 * checkDayShift.
	 */
	public static final String STEP_GOAL_FEEDBACK_DISPLAY_DATE_KEY = "Preferences_StepGoalFeedbackDisplayDateKey";
	public static final String TOTAL_ACTIBITY_FEEDBACK_DISPLAY_DATE_KEY = "Preferences_TotalActivityFeedbackDisplayDateKey";
	/**
	 * Broadcast by ShiftDetector whenever checkDayShift reports a new day.
	 */
	public static final String DAY_SHIFT_ACTION = "com.elrora.mmm.MMMApplication.DAY_SHIFT_ACTION";
	public static final String NEXT_WEEKLY_SUMMARY_NOTIFICATION_DATE_KEY = "Preferences_NEXT_WEEKLY_SUMMARY_NOTIFICATION_DATE_KEY";
	/**
	 * One intent instance is reused for every day-shift broadcast.
	 */
	private final Intent dayShiftIntent = new Intent(DAY_SHIFT_ACTION);
	/**
	 * Assigned only at the end of initLoggingAndErrorReports, so it must not be used before that
	 * runs.
	 */
	private static Logger LOG;
	/**
	 * Day chosen through setCurrentDate, always kept at midnight.
	 */
	private Calendar currentDate;
	/**
	 * Scratch calendar that checkDayShift loads with the current time.
	 */
	private Calendar utilCalendar;
	/**
	 * Midnight of the day last seen by checkDayShift.
	 */
	private Calendar todayDate;
	private MMMNotificationManager nofiticationManager;
	private ShiftDetector shiftDetector;
	/**
	 * Set once through initConfiguration and required by onCreate.
	 */
	private static Configuration configuration;
	public static boolean VERSION_MSG_SENT = false;

	/**
	 * A second call throws, so the configuration can be set only once for the process.
	 */
	protected static void initConfiguration(Configuration configuration) {
		if(MMMApplication.configuration == null)
			MMMApplication.configuration = configuration;
		else
			throw new RuntimeException("Configuration is already initialized.");
	}

	public static Configuration getConfiguration() {
		return configuration;
	}

	@Override
	public void onCreate() {
		// Checked before anything else, because logging setup and the role checks read the
		// configuration.
		if(configuration == null)
			throw new RuntimeException("No configuration specefied.");

		super.onCreate();
		initLoggingAndErrorReports();
		LOG.info("Creating application.");
		initCalendars();
		// Stops whatever a previous run may have left active; nothing is started until
		// initializeApplication is called.
		cleanupApplication();
	}

	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rebuilds the formatters held by Utils after each configuration change.
		Utils.recreateFormatters();
	}

	private void initLoggingAndErrorReports() {

		File dir = getExternalFilesDir(null);

		// Without an external files directory no appenders are set up; in release mode ACRA is
		// still initialized below, just without the log file setting.
		if(dir != null) {

			final String rootPath = dir.getAbsolutePath();

			if(configuration.isDebug()) {
				// Logcat logging in debug mode:
				LoggerContext lc = (LoggerContext)LoggerFactory.getILoggerFactory();
				// Reset drops appenders from any earlier configuration, so only the logcat
				// appender remains.
				lc.reset();

				LogcatAppender logcatAppender = new LogcatAppender();
				logcatAppender.setContext(lc);

				PatternLayoutEncoder encoder = new PatternLayoutEncoder();
				encoder.setContext(lc);
				encoder.setPattern("%date{\"dd MMM, HH:mm:ss.SSS\"} - [%level] %thread - %message - %logger{0}%n%throwable{full}");
				encoder.start();

				PatternLayoutEncoder tagEncoder = new PatternLayoutEncoder();
				tagEncoder.setContext(lc);
				// Fixed logcat tag for every message.
				tagEncoder.setPattern("MMM");
				tagEncoder.start();

				logcatAppender.setEncoder(encoder);
				logcatAppender.setTagEncoder(tagEncoder);
				logcatAppender.start();

				ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(ch.qos.logback.classic.Logger.ROOT_LOGGER_NAME);
				rootLogger.setLevel(Level.ALL);
				rootLogger.addAppender(logcatAppender);
			}
			else {
				// LOG to file & ACRA logging in release mode:
				LoggerContext lc = (LoggerContext)LoggerFactory.getILoggerFactory();
				lc.reset();

				RollingFileAppender<ILoggingEvent> rolling = new RollingFileAppender<ILoggingEvent>();
				rolling.setAppend(true);
				rolling.setContext(lc);
				rolling.setFile(rootPath + "/log.txt");

				TimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = new TimeBasedRollingPolicy<ILoggingEvent>();
				rollingPolicy.setContext(lc);
				// Rolls over each week of the year into a zip, keeping two archives.
				rollingPolicy.setFileNamePattern(rootPath + "/log.%d{yyyy-ww}.zip");
				rollingPolicy.setMaxHistory(2);
				rollingPolicy.setParent(rolling);
				rollingPolicy.start();

				CustomSizeBasedTriggeringPolicy<ILoggingEvent> tp = new CustomSizeBasedTriggeringPolicy<ILoggingEvent>();
				tp.setContext(lc);
				// Also rolls the file over once it grows past 3MB.
				tp.setMaxFileSize("3MB");
				tp.start();

				PatternLayoutEncoder encoder = new PatternLayoutEncoder();
				encoder.setContext(lc);
				encoder.setPattern("%date{\"dd MMM, HH:mm:ss.SSS\"} - [%level] %thread - %message - %logger{3}%n%throwable{full}");
				encoder.start();

				rolling.setEncoder(encoder);
				rolling.setRollingPolicy(rollingPolicy);
				rolling.setTriggeringPolicy(tp);
				rolling.start();

				ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(ch.qos.logback.classic.Logger.ROOT_LOGGER_NAME);
				rootLogger.setLevel(Level.INFO);
				rootLogger.addAppender(rolling);

				ACRAConfiguration config = ACRA.getNewDefaultConfig(this);
				// ACRA attaches the same log file that the rolling appender writes.
				config.setApplicationLogFile(rootPath + "/log.txt");

				ACRA.setConfig(config);
			}
		}              

		// Runs whether or not the external directory was found.
		if(!configuration.isDebug())
			ACRA.init(this); 
		LOG = LoggerFactory.getLogger(MMMApplication.class);
	}

	private void initCalendars() {
		currentDate = Calendar.getInstance();
		utilCalendar = Calendar.getInstance();

		todayDate = Calendar.getInstance();
		clearCalendarTime(currentDate);
		clearCalendarTime(todayDate);
	}

	public void initializeApplication() {
		LOG.trace("Initializing application.");
		startDayShiftDetector();
		startBlueToothService();

		// The step service starts only when the pedometer feature is allowed for the current role
		// and the stored setting is nonzero.
		if(FeatureRoleMatrix.getInstance().isAuthorized(SystemFeature.Pedometer, getConfiguration().getCurrentRole(this)) &&
				!DataUtils.doubleEquals(PatientDBHelper.getInstance(this, getConfiguration()).selectSetting(SettingType.Ispedometeractivated),0))
			startService(new Intent(this, StepService.class));
		startNotificationManager();

		startAutoSynchronization();
	}

	public void cleanupApplication() {
		LOG.trace("Cleaning up application.");
		stopDayShiftDetector();
		stopBluetoothService();
		stopStepService();
		stopNotificationManager();
		stopAutoSynchronization();
	}

	private void startBlueToothService() {
		BluetoothAdapter mBluetoothAdapter;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		LOG.info("Starting bluetooth service.");

		// Requires both a Bluetooth adapter and authorization for device download.
		if (mBluetoothAdapter != null && FeatureRoleMatrix.getInstance().isAuthorized(SystemFeature.DeviceDownload, 
				getConfiguration().getCurrentRole(this)))	
			startService(new Intent(this, BluetoothDeviceService.class));
		else
			LOG.warn("Bluetooth service wasn't started. No adapter or not authorized.");

	}

	private void stopDayShiftDetector() {
		LOG.info("Stopping day shift detector.");
		try {
			if(shiftDetector != null) {
				// unregisterReceiver throws for a receiver that is not registered; the catch keeps
				// cleanup going.
				unregisterReceiver(shiftDetector);
				shiftDetector = null;
			}
		} catch (Exception e) {
			LOG.warn("Unable to unregister day shift detector.", e);
		}
	}

	private void stopStepService() {
		LOG.trace("Stopping step service.");
		// stopService returns true only if the service was running.
		if(stopService(new Intent(this, StepService.class)))
			LOG.info("Step service stopped.");
	}

	private void startDayShiftDetector() {
		LOG.info("Starting day shift detector.");
		shiftDetector = new ShiftDetector();
		// ACTION_TIME_TICK arrives every minute and is delivered only to receivers registered at
		// runtime like this one.
		registerReceiver(shiftDetector, new IntentFilter(Intent.ACTION_TIME_TICK));
	}

	private void startNotificationManager() {
		LOG.trace("Starting notification manager.");
		nofiticationManager = MMMNotificationManager.startManager(this);
	}

	private void stopNotificationManager() {
		LOG.trace("Stopping notification manager.");
		MMMNotificationManager.removeAllNotification(this);
		// When no manager reference exists, as during cleanup in onCreate, the alarm is cancelled
		// through a PendingIntent with the same target and request code 0.
		if(nofiticationManager != null)
			nofiticationManager.cancelAlarm(this);
		else
			((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(PendingIntent.getBroadcast(this, 0, 
					new Intent(this, MMMNotificationManager.class), 0));
	}

	private void startAutoSynchronization() {
		final AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		LOG.debug("Setting autosynchronization alarm.");
		if(am != null) {
			final Pair<String, String> credentials = configuration.readCredentials(this);
			final Intent intent = new Intent(this, AutoSynchronizationBroadcastReceiver.class);
			// The first sync fires 600000 ms (ten minutes) from now and then repeats every 600000
			// ms.
			final long firstTriggerAt = System.currentTimeMillis() + 600000L;
			
			LOG.debug("Autosynchronization: Username is '{}'.", credentials.first);
			intent.putExtra("com.elrora.mmm.action.AutoSynchronizationIntentService.USERNAME_KEY", credentials.first);
			intent.putExtra("com.elrora.mmm.action.AutoSynchronizationIntentService.PASSWORD_KEY", credentials.second);
			am.setRepeating(AlarmManager.RTC_WAKEUP, firstTriggerAt, 
					600000L, 
					PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
			LOG.info("Alarm set for autosynchronization. First alarm @ '{}' with an interval of {} ms.", 
					Utils.formatDate("yyyy-MM-dd HH:mm:ss", new Date(firstTriggerAt)), Integer.valueOf(600000));
		} else {
			LOG.error("Unable to set autosynchronization alarm. Unable to get alarm manager.");
		}
	}

	private void stopAutoSynchronization() {
		final AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		LOG.trace("Cancelling autosynchronization alarm.");
		if(am != null) {
			final Intent intent = new Intent(this, AutoSynchronizationBroadcastReceiver.class);
			// Same target class and request code as in startAutoSynchronization, so the
			// PendingIntent matches; intent matching ignores extras.
			final PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, 
					PendingIntent.FLAG_UPDATE_CURRENT);
			am.cancel(pi);
			LOG.info("Autosynchronization alarm has been cancelled.");
		} else {
			LOG.error("Unable to cancel autosynchronization. Unable to get AlarmManager instance.");
		}
	}

	public boolean stopBluetoothService() {
		// Stays true when there is no adapter, even though nothing was stopped.
		boolean serviceStopped = true; 
		final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		LOG.debug("Stopping bluetooth service.");
		if (mBluetoothAdapter != null) {
			serviceStopped =stopService(new Intent(this, BluetoothDeviceService.class));
			LOG.info("Bluetooth service {}.", serviceStopped ?  "stopped" : "not stopped");
		} else {
			LOG.warn("Unable to stop bluetooth service. No adapter.");
		}
		return serviceStopped;
	}

	public Calendar getCurrentDate() {
		return currentDate;
	}

	/**
	 * Changes the same Calendar instance that getCurrentDate hands out, so earlier callers see the
	 * new date.
	 */
	public void setCurrentDate(Date currentDate) {
			this.currentDate.setTime(currentDate);
			clearCalendarTime(this.currentDate);	
	}

	public void setCurrentDate(int year, int month, int day){
		// month follows Calendar's zero-based numbering.
		currentDate.set(year, month, day);
		clearCalendarTime(currentDate);
	}

	public Calendar getTodayDate() {
		return todayDate;
	}

	private static void clearCalendarTime(Calendar calendar) {
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
	}

	public boolean checkDayShift() {
		boolean dayChanged = false;
		utilCalendar.setTimeInMillis(System.currentTimeMillis());

		// For example, todayDate on day 5 of the year and now on day 6 gives 6 > 5, a new day.
		if(utilCalendar.get(Calendar.YEAR) > todayDate.get(Calendar.YEAR) ||
				utilCalendar.get(Calendar.DAY_OF_YEAR) > todayDate.get(Calendar.DAY_OF_YEAR)) {
			LOG.info("New day detected.");

			SharedPreferences settings = getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);

			// Store the ended day as pedometer feedback display date:
			SharedPreferences.Editor editor = settings.edit(); 
			// Written before todayDate moves, so they record the day that just ended.
			editor.putLong(STEP_GOAL_FEEDBACK_DISPLAY_DATE_KEY, todayDate.getTimeInMillis());
			editor.putLong(TOTAL_ACTIBITY_FEEDBACK_DISPLAY_DATE_KEY, todayDate.getTimeInMillis());
			editor.apply();

			// Update todays date:
			todayDate.setTimeInMillis(utilCalendar.getTimeInMillis());
			clearCalendarTime(todayDate);

			// Check if we should create a new notification:
			Calendar nextWeeklySummaryNotificationDate = Calendar.getInstance();
			boolean updateWsDate = false;
			if(settings.contains(NEXT_WEEKLY_SUMMARY_NOTIFICATION_DATE_KEY)) {
				// The default 0 is never used, since contains was checked above.
				nextWeeklySummaryNotificationDate.setTimeInMillis(settings.getLong(NEXT_WEEKLY_SUMMARY_NOTIFICATION_DATE_KEY, 0));
				Calendar now = Calendar.getInstance();
				// The summary is due once now is at or past the stored date, and the notification
				// is posted right away.
				updateWsDate = now.after(nextWeeklySummaryNotificationDate) || now.equals(nextWeeklySummaryNotificationDate);
				if(updateWsDate) 
					MMMNotificationManager.newSummaryNotification(getApplicationContext());
			}
			else {
				updateWsDate = true;
				// First run: starts from the first day of the current week at midnight, with no
				// notification; the loop below then moves it into the future.
				nextWeeklySummaryNotificationDate.set(Calendar.DAY_OF_WEEK, nextWeeklySummaryNotificationDate.getFirstDayOfWeek());
				clearCalendarTime(nextWeeklySummaryNotificationDate);
			}

			// Store the next weekly summary notification date:
			if(updateWsDate) {
				// The next date is the stored date plus whole weeks until it is in the future, not
				// now + 7. For example, a date due on a Monday moves to the following Monday even if
				// detected on Wednesday.
				final Calendar nowForWs = Calendar.getInstance();
				// Adds at least one week; with Sunday as the first day and a first run on
				// Wednesday, last Sunday becomes next Sunday.
				do {
					nextWeeklySummaryNotificationDate.add(Calendar.DATE, 7);
				} while(!nextWeeklySummaryNotificationDate.after(nowForWs));
				editor = settings.edit();
				editor.putLong(NEXT_WEEKLY_SUMMARY_NOTIFICATION_DATE_KEY, nextWeeklySummaryNotificationDate.getTimeInMillis());
				editor.apply();
			}

			// Reported to ShiftDetector only when the day changed.
			dayChanged = true;
		}
		return dayChanged;
	}


	public class ShiftDetector extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Because ticks come every minute, a new day is detected within about a minute of
			// midnight.
			if(checkDayShift()) 
				getApplicationContext().sendBroadcast(dayShiftIntent);
		}
	}
}
