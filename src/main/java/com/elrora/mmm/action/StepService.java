/*
 * Runs step counting in the background. The service hooks StepDetector to the accelerometer and
 * turns its broadcasts into a daily count kept in the private "steps" preferences. Every count
 * change is clamped, stored, rebroadcast inside the package and shown in a foreground
 * notification. The count is copied into the patient database when it is set, at the maximum, on
 * stop or destroy, and when a day shift moves it under yesterday. isStarted gates all of this: it
 * is set in onStartCommand, and until then the receivers ignore broadcasts and no notification is
 * shown. Bound clients reach the public methods through StepServiceBinder.
 */
package com.elrora.mmm.action;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import com.elrora.configuration.FeatureRoleMatrix;
import com.elrora.configuration.SystemFeature;
import com.elrora.data.DataUtils;
import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.PedometerSensitivity;
import com.elrora.data.SettingType;
import com.elrora.data.Units;
import com.elrora.data.dataholders.DailyStepsEnergyDataHolder;
import com.elrora.mmm.MMMApplication;

import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StepService extends Service {

	private static final Logger LOG = LoggerFactory.getLogger(StepService.class);

	/**
	 * Upper limit for the daily count, taken from the valid range for pedometer steps; both the
	 * preferences and the database values are clamped to it.
	 */
	public static final int STEP_COUNT_MAXIMUM = (int) DataUtils.getValidMeasurementTypeRange(MeasurementType.PedometerSteps, Units.Amount).getMax();
	public static final String STEP_COUNT_CHANGED_ACTION = "com.elrora.mmm.action.StepService.STEP_COUNT_CHANGED_ACTION";
	public static final String MAXIMUM_STEP_COUNT_REACHED_ACTION = "com.elrora.mmm.action.StepService.MAXIMUM_STEP_COUNT_REACHED_ACTION";
	public static final String STEP_GOAL_REACHED_ACTION = "com.elrora.mmm.action.StepService.STEP_GOAL_REACHED_ACTION";
	public static final String NEW_DAY_ACTION = "com.elrora.mmm.action.StepService.NEW_DAY_ACTION";
	public static final String PEDOMETER_STEP_GOAL_KEY = "StepServicePedometerStepGoalKey";
	public static final String PEDOMETER_STEP_COUNT_KEY = "StepServicePedometerStepCountKey";
	public static final String PEDOMETER_SENSITIVITY_TAG_NAME_KEY = "StepServicePedometerSensitivityTagNameKey";
	private static final String STEPS_FILENAME = "steps";
	private static final String STEPS_COUNT_PREFERENCES_KEY = "com.elrora.mmm.action.StepService.STEPS_COUNT_PREFERENCES_KEY";
	private static final String STEPS_GOAL_PREFERENCES_KEY = "com.elrora.mmm.action.StepService.STEPS_GOAL_PREFERENCES_KEY";

	private static final int SCREEN_OFF_RECEIVER_DELAY_MS = 2000;
	private static final boolean USE_WAKE_LOCK = false;
	private static final String WAKE_LOCK_TAG = "com.elrora.mmm.action.StepService.WAKE_LOCK_TAG";

	private SensorManager sensorManager;
	private Sensor sensor;
	private StepDetector stepDetector;
	private final Intent broadcastIntent = new Intent();
	private boolean inForeground = false;
	private boolean isStarted = false;
	private PowerManager.WakeLock wakeLock = null;

	/**
	 * Returned from onBind so that clients in the same process can call the service's methods
	 * directly.
	 */
	public class StepServiceBinder extends Binder {
		StepService getService() {
			return StepService.this;
		}
	}

	private final IBinder binder = new StepServiceBinder();

	private final BroadcastReceiver stepDetectorIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (isStarted) {
				String action = intent.getAction();
				if (StepDetector.NEW_STEP_ACTION.equals(action)) {
					// Checked first, so a step arriving after midnight is added to a count that
					// has already been rolled over to zero.
					checkDayShift();
					int stepCount = getSharedPreferences(STEPS_FILENAME,MODE_PRIVATE).getInt(STEPS_COUNT_PREFERENCES_KEY, 0);
					// Already at the maximum: the capped value is written to the database and the
					// service stops, because updateStepCount returns true whenever its input is at
					// or above the maximum.
					if (stepCount >= STEP_COUNT_MAXIMUM) {
						updateStepsInDatabase(new Date(), STEP_COUNT_MAXIMUM, getApplicationContext());
						boolean reachedMaxStepsReached = updateStepCount(STEP_COUNT_MAXIMUM, getApplicationContext());
						if (reachedMaxStepsReached) {
							stopService();
						}
					} else {
						// With a stored count of 100, the first broadcast after warm-up carries
						// extra 5 and gives 106; a total over the maximum is capped by
						// updateStepCount, and the service stops only on the next step.
						updateStepCount(
								stepCount + 1 + intent.getIntExtra(StepDetector.InitialStepsKey, 0),
								getApplicationContext());
					}
				}
			}
		}
	};

	private final BroadcastReceiver dayShiftIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (isStarted) {
				String action = intent.getAction();
				if ("com.elrora.mmm.MMMApplication.DAY_SHIFT_ACTION".equals(action)) {
					LOG.debug("Day shift intent received and step service is {}.", isStarted ? "started" : "not started");
					doDayShift();
				}
			}
		}
	};

	private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Runnable runable = new Runnable() {
				@Override
				public void run(){
				}
			};
			new Handler().postDelayed(runable, SCREEN_OFF_RECEIVER_DELAY_MS);
		}
	};

	@Override
	public void onCreate() {
		LOG.debug("Creating step service.");
		super.onCreate();
		stepDetector = new StepDetector(getApplicationContext());
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Delivers events as fast as the device allows; the result only decides which message is
		// logged.
		boolean isSttartedAndSupported = sensorManager.registerListener(stepDetector, sensor, SensorManager.SENSOR_DELAY_FASTEST);
		if (isSttartedAndSupported) {
			LOG.info("Accelerometer is enabled.");
		} else {
			LOG.warn("Accelerometer is not enabled or not supported.");
		}
		registerAppReceiver(stepDetectorIntentReceiver, new IntentFilter(StepDetector.NEW_STEP_ACTION));
		registerAppReceiver(dayShiftIntentReceiver, new IntentFilter("com.elrora.mmm.MMMApplication.DAY_SHIFT_ACTION"));
		LOG.info("Wake lock is not used.");
	}

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From Android 13 the export flag can be passed. Not exporting keeps these receivers
		// private; the app's own broadcasts still arrive because they are package-scoped. Before
		// that, the manifest's signature permission lets only this app's broadcasts in.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter, getPackageName() + ".permission.APP_BROADCAST", null);
		}
	}

	@Override
	public void onDestroy() {
		LOG.debug("Destroying step service.");
		super.onDestroy();
		// Detaches the detector and both receivers registered in onCreate before the count is
		// flushed.
		sensorManager.unregisterListener(stepDetector);
		unregisterReceiver(stepDetectorIntentReceiver);
		unregisterReceiver(dayShiftIntentReceiver);
		if (inForeground) {
			LOG.debug("Removing the service from foreground.");
			stopForeground(true);
			inForeground = false;
		} else {
			LOG.debug("Service is not in foreground.");
		}
		LOG.info("Not using wake lock.");
		if (isStarted) {
			// -1 marks that no count was ever stored, so nothing is written; after stopService or
			// stopCountingSteps isStarted is false and this flush is skipped.
			int stepCount = getSharedPreferences(STEPS_FILENAME,MODE_PRIVATE).getInt(STEPS_COUNT_PREFERENCES_KEY, -1);
			LOG.debug("Steps in file is {}.", stepCount);
			if (stepCount != -1) {
				updateStepsInDatabase(new Date(), stepCount, getApplicationContext());
				updateStepCount(stepCount, getApplicationContext());
			}
		}
		releaseWakeLock();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){

		LOG.info("Step service started.");

		// Read step count at startup
		int stepCount;
		int stepGoal;

		PedometerSensitivity sensitivity;
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// Each extra falls back to the current value, from the detector or from
				// preferences, when the key is missing.
				sensitivity = PedometerSensitivity.getFirstKey(bundle.getString(PEDOMETER_SENSITIVITY_TAG_NAME_KEY, StepDetector.getSensitivity().getTagName()));
				stepGoal = bundle.getInt(PEDOMETER_STEP_GOAL_KEY, getSharedPreferences(STEPS_FILENAME,MODE_PRIVATE).getInt(STEPS_GOAL_PREFERENCES_KEY, 0));
				stepCount = bundle.getInt(PEDOMETER_STEP_COUNT_KEY, getSharedPreferences(STEPS_FILENAME,MODE_PRIVATE).getInt(STEPS_COUNT_PREFERENCES_KEY , 0));
				LOG.debug("Data from bundle: sensitivity='{}', stepGoal={}, steps={}", sensitivity.getTagName(), stepGoal, stepCount);
			} else {
				// Without extras, today's values come from the database; application.checkDayShift
				// runs first so that the date used matches the current day.
				PatientDBHelper patientDB = PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration());
				MMMApplication application = ((MMMApplication) getApplicationContext());
				application.checkDayShift();
				sensitivity = PedometerSensitivity.getFirstKey(PedometerSensitivity.getTypeByValue(patientDB.selectSetting(SettingType.Pedometersensitivity)).getTagName());
				stepGoal = (int) patientDB.selectPedometerStepGoal(DataUtils.getWeekDay(application.getCurrentDate().getTime()));
				stepCount = patientDB.selectDailySumSteps(DataUtils.getEndDayTime(new Date())).numberOfSteps;
				LOG.debug("Data from database: sensitivity='{}', stepGoal={}, steps={}", sensitivity.getTagName(), stepGoal, stepCount);
			}
			StepDetector.setSensitivity(sensitivity);

			SharedPreferences.Editor editor = getSharedPreferences(STEPS_FILENAME, MODE_PRIVATE).edit();
			editor.putInt(STEPS_GOAL_PREFERENCES_KEY, stepGoal);
			editor.commit();

			// On a first start isStarted is still false here, so the count is stored and broadcast
			// but no notification is shown until the next update.
			updateStepCount(stepCount, getApplicationContext());
		} else {
			// With START_STICKY the system may restart the service with a null intent; the stored
			// count and goal are then kept as they are.
			LOG.error("No intent sent to service.");
		}

		isStarted = true;

		return START_STICKY;
	}

	public int getStepCount() {
		checkDayShift();
		if (isStarted) {
			return getSharedPreferences(STEPS_FILENAME,MODE_PRIVATE).getInt(STEPS_COUNT_PREFERENCES_KEY, 0);
		} else {
			// Not started: today's total comes from the database, because the preferences may be
			// stale.
			return PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration()).selectDailySumSteps(DataUtils.getEndDayTime(((MMMApplication) getApplicationContext()).getTodayDate().getTime())).numberOfSteps;
		}
	}

	public void startCountingSteps(){
		LOG.debug("Step counting starting.");
		if (!isStarted) {
			PatientDBHelper patientDB = PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration());
			// Starts only for a role authorized for the pedometer and when the activation setting
			// is not zero; the intent carries today's database count, goal and sensitivity into
			// onStartCommand.
			if (FeatureRoleMatrix.getInstance().isAuthorized(SystemFeature.Pedometer, MMMApplication.getConfiguration().getCurrentRole(getApplicationContext())) &&
					!DataUtils.doubleEquals(patientDB.selectSetting(SettingType.Ispedometeractivated), 0)) {
				Intent intent = new Intent(getApplicationContext(), StepService.class);
				Date executionTime = new Date();
				((MMMApplication)getApplicationContext()).checkDayShift();
				intent.putExtra(PEDOMETER_STEP_COUNT_KEY, patientDB.selectDailySumSteps(DataUtils.getEndDayTime(executionTime)).numberOfSteps);
				intent.putExtra(PEDOMETER_STEP_GOAL_KEY, (int)patientDB.selectPedometerStepGoal(DataUtils.getWeekDay(executionTime)));
		        intent.putExtra(PEDOMETER_SENSITIVITY_TAG_NAME_KEY, PedometerSensitivity.getTypeByValue(patientDB.selectSetting(SettingType.Pedometersensitivity)).getTagName());
		        getApplicationContext().startService(intent);
			}
		} else {
			LOG.debug("Step counting has already been started.");
		}
	}

	public void stopCountingSteps(){
		LOG.debug("Step counting stopping.");
		if (isStarted) {
			Context context = getApplicationContext();
			Intent intent = new Intent(context, StepService.class);
			context.stopService(intent);
			// Checked while still started, so a day shift here files the count under yesterday.
			checkDayShift();
			// Cleared before flushing, so the count update below leaves the notification alone.
			isStarted = false;
			// Because isStarted is now false, the later onDestroy does not flush a second time.
			int stepCount = getSharedPreferences(STEPS_FILENAME,MODE_PRIVATE).getInt(STEPS_COUNT_PREFERENCES_KEY, -1);
			LOG.debug("Steps in file is {}.", stepCount);
			if (stepCount != -1) {
				updateStepsInDatabase(new Date(), stepCount, getApplicationContext());
				updateStepCount(stepCount, getApplicationContext());
			}
			if (inForeground) {
				LOG.debug("Removing the service from foreground.");
				stopForeground(true);
				inForeground = false;
			} else {
				LOG.debug("Service is not in foreground.");
			}
			releaseWakeLock();
		} else {
			LOG.error("Step counting already stopped.");
		}
	}

	/**
	 * Both branches write the value to the database and preferences first; when not started,
	 * startCountingSteps then reads that database value back into its start intent.
	 */
	public void setStepCount(int stepCount) {
		LOG.debug("Setting step count in step service to {}. Step service is {}.", stepCount, isStarted ? "started" : "not started");
		if (isStarted) {
			updateStepsInDatabase(new Date(), stepCount, getApplicationContext());
			boolean reachedMaxStepsReached = updateStepCount(stepCount, getApplicationContext());
			if (reachedMaxStepsReached) {
				stopService();
			}
		} else {
			updateStepsInDatabase(new Date(), stepCount, getApplicationContext());
			updateStepCount(stepCount, getApplicationContext());
			startCountingSteps();
		}
	}

	public void setStepGoal(int stepsGoal) {
		LOG.debug("Setting step goal in step service to {}.", stepsGoal);
		SharedPreferences.Editor editor = getSharedPreferences(STEPS_FILENAME, MODE_PRIVATE).edit();
		editor.putInt(STEPS_GOAL_PREFERENCES_KEY, stepsGoal);
		editor.commit();
		// The notification is refreshed with the new goal and the stored count, but only while
		// started.
		updateNotification(getApplicationContext(), getSharedPreferences(STEPS_FILENAME,MODE_PRIVATE).getInt(STEPS_COUNT_PREFERENCES_KEY, 0), stepsGoal);
	}

	/**
	 * Lets callers without the service instance copy the stored count into the database; nothing
	 * is written when no count is stored.
	 */
	public static void updateStepsInDatabase(Context context) {
		int stepCount = context.getSharedPreferences(STEPS_FILENAME,Context.MODE_PRIVATE).getInt(STEPS_COUNT_PREFERENCES_KEY, -1);
		LOG.debug("Updating steps in database. Steps in file is {}.", stepCount);
		if (stepCount != -1) {
			updateStepsInDatabase(new Date(), stepCount, context);
		}
	}

	/**
	 * Clamps to 0..STEP_COUNT_MAXIMUM, commits, broadcasts STEP_COUNT_CHANGED_ACTION, and also
	 * MAXIMUM_STEP_COUNT_REACHED_ACTION at the cap. With maximum M, an input of M+3 stores M and
	 * returns true; -4 stores 0 and returns false.
	 */
	private boolean updateStepCount(int stepCount, Context context) {
		boolean reachedMaxStepsReached;

		if (stepCount < 0) {
			stepCount = 0;
		}
		if (stepCount >= STEP_COUNT_MAXIMUM) {
			stepCount = STEP_COUNT_MAXIMUM;
			reachedMaxStepsReached = true;
		} else {
			reachedMaxStepsReached = false;
		}
		SharedPreferences.Editor editor = getSharedPreferences(STEPS_FILENAME,MODE_PRIVATE).edit();
		editor.putInt(STEPS_COUNT_PREFERENCES_KEY, stepCount);
		editor.commit();
		broadcastIntent.putExtra(PEDOMETER_STEP_COUNT_KEY, stepCount);
		broadcastIntent.setAction(STEP_COUNT_CHANGED_ACTION);
		broadcastIntent.setPackage(context.getPackageName());
		context.sendBroadcast(broadcastIntent);
		if (reachedMaxStepsReached) {
			// The shared intent keeps its package and count extra from the first send, so only the
			// action changes.
			broadcastIntent.setAction(MAXIMUM_STEP_COUNT_REACHED_ACTION);
			context.sendBroadcast(broadcastIntent);
		}
		updateNotification(context, stepCount, getSharedPreferences(STEPS_FILENAME,MODE_PRIVATE).getInt(STEPS_GOAL_PREFERENCES_KEY, 0));

		return reachedMaxStepsReached;
	}

	/**
	 * The first call while started puts the service in the foreground, using the database goal for
	 * today's weekday; later calls only re-post the notification. Failures are logged so that
	 * counting goes on.
	 */
	private void updateNotification(Context context, int stepCount, int stepsGoal) {
		if (isStarted) {
			try {
				if (inForeground) {
					NotificationManager mNotificationManager = (NotificationManager) getSystemService(
							Context.NOTIFICATION_SERVICE);
					if (mNotificationManager != null) {
						mNotificationManager.notify(MMMNotificationManager.STEP_COUNTER_NOTIFICATION_ID,
								MMMNotificationManager.getStepCounterNotification(
										context, stepsGoal, stepCount));
					}
				} else {
					startForeground(MMMNotificationManager.STEP_COUNTER_NOTIFICATION_ID, MMMNotificationManager.getStepCounterNotification(
							getApplicationContext(), (int)PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration()).selectPedometerStepGoal(DataUtils.getWeekDay(new Date())), stepCount));
					inForeground = true;
				}
			} catch (Exception ex) {
				LOG.error("Unable to update pedometer notification.", ex);
			}
		}
	}

	/**
	 * Finds the day's record by its end-of-day time. An existing record is updated only when its
	 * value differs; otherwise a new record is inserted with the given date. Counts are clamped as
	 * in updateStepCount.
	 */
	private static void updateStepsInDatabase(Date date, int stepCount, Context context) {
		LOG.debug("Updating steps in database to {}.", stepCount);
		PatientDBHelper patientDB = PatientDBHelper.getInstance(context,MMMApplication.getConfiguration());
		DailyStepsEnergyDataHolder dailySteps = patientDB.selectDailySumSteps(DataUtils.getEndDayTime(date));
		if (stepCount < 0) {
			stepCount = 0;
		}
		if (stepCount >= STEP_COUNT_MAXIMUM) {
			stepCount = STEP_COUNT_MAXIMUM;
		}
		if (dailySteps.measureEventID.length() > 0) {
			if (dailySteps.numberOfSteps != stepCount) {
				patientDB.updateVarData(dailySteps.measureEventID, MeasurementType.PedometerSteps, Units.Amount, stepCount);
			}
		} else {
			patientDB.insertVarData(MeasurementType.PedometerSteps, Units.Amount, date, stepCount);
		}
	}

	/**
	 * Clears the flags before stopSelf, so onDestroy skips its flush; callers have already written
	 * the capped count.
	 */
	private void stopService() {
		isStarted = false;
		inForeground = false;
		releaseWakeLock();
		stopForeground(true);
		stopSelf();
	}

	private void releaseWakeLock() {
	}

	private void checkDayShift() {
		MMMApplication application = ((MMMApplication) getApplicationContext());
		// A true result means the application saw a new day, so the stored count is moved under
		// yesterday and today starts at zero.
		if (application.checkDayShift()) {
			doDayShift();
		}
	}

	private void doDayShift() {
		if (isStarted){
			Calendar yesterdayCalendar = Calendar.getInstance();
			yesterdayCalendar.add(Calendar.DATE, -1);
			// Files the stored count under the same time yesterday, but only while started,
			// because otherwise the preferences may not hold the day's count.
			int stepCount = getSharedPreferences(STEPS_FILENAME,MODE_PRIVATE).getInt(STEPS_COUNT_PREFERENCES_KEY, -1);
			LOG.debug("Steps in file is {}.", stepCount);
			if (stepCount != -1) {
				updateStepsInDatabase(yesterdayCalendar.getTime(), stepCount, getApplicationContext());
			}
		}
		// Runs whether or not counting is started: today's database record and the stored count
		// are set to 0, and the zero is broadcast.
		updateStepsInDatabase(new Date(), 0, getApplicationContext());
		updateStepCount(0, getApplicationContext());

	}
}
