/*
 * Base class for activities that log the user out after a period without interaction, and that
 * react to broadcasts from the synchronization service. Each resume or user interaction restarts
 * two timers: one belongs to the instance, and one is static and shared by all activities. When a
 * timer fires, it sets a logging-out flag in shared preferences, then either finishes the activity
 * (if paused) or calls logout. Only the first logout call launches the login page as a fresh task;
 * any later call just finishes its activity. While the activity is started and not logging out, a
 * receiver is registered. The clinical study configuration skips both timers.
 */
package com.elrora.mmm.action;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import com.elrora.configuration.SystemConfigurations;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.listener.LogoutListener;

import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseActivity extends Activity implements LogoutListener {

	private static final Logger LOG = LoggerFactory.getLogger(BaseActivity.class);

	/**
	 * Set once when the class loads, so MMMApplication.getConfiguration() must already be usable
	 * by then. Debug gives 10*60*1000 = 600000 ms, test gives 300000 ms, and otherwise
	 * 48*60*60*1000 = 172800000 ms. Each timer reads the value when it is scheduled.
	 */
	public static long LOGOUT_DELAY;
	static {
		if (MMMApplication.getConfiguration().isDebug()) {
			LOGOUT_DELAY = 10L * 60L * 1000L;
		} else if (MMMApplication.getConfiguration().isTest()) {
			LOGOUT_DELAY = 5L * 60L * 1000L;
		} else {
			LOGOUT_DELAY = 48L * 60L * 60L * 1000L; // 48 hours
		}
	}

	/**
	 * Used as a shared preferences key rather than an intent extra: logout stores
	 * credentialsChanged under it, and onStart reads it back as its clearPassword argument.
	 */
	public static final String LOGGING_OUT_CLEAR_PASSWORD_EXTRA_DATA_KEY = "com.elrora.mmm.action.BaseActivity.LOGGING_OUT_CLEAR_PASSWORD_EXTRA_DATA_KEY";
	public static final String LOGGING_OUT_EXTRA_DATA_KEY = "com.elrora.mmm.action.BaseActivity.LOGGING_OUT_EXTRA_DATA_KEY";

	/**
	 * Lets onStop unregister only what onStart registered, because onStart skips registration
	 * while logging out and unregistering an unknown receiver throws IllegalArgumentException.
	 */
	private boolean autoSynchronizationBroadcastReceiverRegistered = false;
	/**
	 * Static, so a reset in any activity cancels the countdown started by another, and only the
	 * most recently scheduled one stays alive across navigation.
	 */
	private static Timer navigationInactivityTimer = null;
	private Timer inactivityTimer = null;
	/**
	 * Set in onPause and cleared in onResume; the timer tasks read it to choose between a silent
	 * finish and a full logout.
	 */
	private boolean paused = false;

	@Override
	public final boolean isLoggingOut() {
		// getExtras() returns null for an intent without extras, hence the null check before
		// reading the flag.
		final Bundle b = getIntent().getExtras();
		SharedPreferences settings = getSharedPreferences("TheMotherFuckingPreferences", Context.MODE_PRIVATE);
		// True if this activity was started by logout with the extra set, or if a timer has
		// written the preference flag.
		return (b != null && b.getBoolean(LOGGING_OUT_EXTRA_DATA_KEY, false))
				|| (settings.getBoolean("Preferences_LOGGING_OUT_KEY", false));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		final boolean loggingOut = isLoggingOut();
		if (loggingOut) {
			LOG.warn("Executing onDestroy for {} and logging out.", this.getClass().getSimpleName());
		} else {
			LOG.trace("Executing onDestroy for {}.", this.getClass().getSimpleName());
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		LOG.warn("Low memory when in {}.", this.getClass().getSimpleName());
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		final boolean loggingOut = isLoggingOut();
		if (loggingOut) {
			LOG.warn("Executing onRestart for {} and logging out.", this.getClass().getSimpleName());
		} else {
			LOG.trace("Executing onRestart for {}.", this.getClass().getSimpleName());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		final boolean loggingOut = isLoggingOut();
		if (loggingOut) {
			LOG.warn("Executing onStart for {} and logging out.", this.getClass().getSimpleName());
			// Skips logout for an activity already finishing, so finish and startActivity are not
			// repeated.
			if (!isFinishing()) {
				SharedPreferences settings = getSharedPreferences("TheMotherFuckingPreferences", Context.MODE_PRIVATE);

				final boolean clearPassword = settings.getBoolean(LOGGING_OUT_CLEAR_PASSWORD_EXTRA_DATA_KEY, false);
				logout(clearPassword, true);
			}
		} else {
			LOG.trace("Executing onStart for {}.", this.getClass().getSimpleName());
			final IntentFilter filter = new IntentFilter();
			filter.addAction("com.elrora.mmm.action.AutoSynchronizationIntentService.WRONG_CREDENTIALS_ACTION");
			filter.addAction("com.elrora.mmm.action.AutoSynchronizationIntentService.NEW_VERSION_CODE_ACTION");
			filter.addAction("com.elrora.mmm.action.AutoSynchronizationIntentService.NEW_USER_AGREEMENT_TO_APPROVE_ACTION");
			// Registered only here and removed in onStop, so broadcasts are handled only while the
			// activity is started.
			registerReceiver(autoSynchronizationBroadcastReceiver, filter);
			autoSynchronizationBroadcastReceiverRegistered = true;
		}
	}

	@Override
	protected void onPause() {
		paused = true;
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Restarts both countdowns, so each return to the foreground gives another full
		// LOGOUT_DELAY.
		if(!MMMApplication.getConfiguration().getSystemConfiguration().equals(SystemConfigurations.ClinicalStudy)){
			resetInactivityTime();
			resetNavigationInactivityTime();
		}
		paused = false;
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The instance timer stops with the activity, but the shared timer is restarted, so
		// leaving the app still ends in a logout after LOGOUT_DELAY.
		cancelInactivityTimer();

		if(!MMMApplication.getConfiguration().getSystemConfiguration().equals(SystemConfigurations.ClinicalStudy)){
		resetNavigationInactivityTime();
		}
		if (autoSynchronizationBroadcastReceiverRegistered) {
			LOG.trace("Executing onStop for {}.", this.getClass().getSimpleName());
			unregisterReceiver(autoSynchronizationBroadcastReceiver);
			autoSynchronizationBroadcastReceiverRegistered = false;
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LOG.trace("Activity result received in {}. Request code is '{}'. Result code is '{}'.", this.getClass().getSimpleName(), requestCode,
				resultCode);
	}

	/**
	 * clearPassword clears the stored password now; credentialsChanged is saved for activities
	 * that later start while logging out. The handled flag means only the first call builds the
	 * login intent, yet every call finishes this activity.
	 */
	protected final void logout(final boolean clearPassword, final boolean credentialsChanged) {
		LOG.warn("Logging out of application. Currently in {}.", this.getClass().getSimpleName());
		SharedPreferences settings = getSharedPreferences("TheMotherFuckingPreferences", Context.MODE_PRIVATE);
		// A second caller, such as another activity reaching onStart while the flag is set, falls
		// through to finish() without starting the login page again.
		if (!settings.getBoolean("Preferences_LOGOUT_HANDLED_KEY", false)) {
			LOG.trace("Logout flag is not set yet.");
			final Intent intent = new Intent(this.getApplicationContext(), LoginPage.class);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("Preferences_LOGOUT_HANDLED_KEY", true);
			editor.putBoolean(LOGGING_OUT_CLEAR_PASSWORD_EXTRA_DATA_KEY, credentialsChanged);
			editor.apply();
			if (clearPassword) {
				MMMApplication.getConfiguration().clearPassword(getApplicationContext());
			}
			// Remove the activities above the login page from the stack.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Start the login page without a transition animation.
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			// Clear the existing task before the login page is started.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			// Start the login page as the root of a new task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// This is the extra isLoggingOut checks, so an activity of this class started with
			// this intent treats itself as logging out.
			intent.putExtra(LOGGING_OUT_EXTRA_DATA_KEY, true);
			startActivity(intent);
		} else {
			LOG.trace("Logout flag is already set.");
		}
		LOG.info("Finishing {}.", this.getClass().getSimpleName());
		finish();
	}

	/**
	 * Maps the three registered actions: wrong credentials logs out and clears the password, a new
	 * version shows a toast, and a new user agreement logs out and keeps the password.
	 */
	private final BroadcastReceiver autoSynchronizationBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.elrora.mmm.action.AutoSynchronizationIntentService.WRONG_CREDENTIALS_ACTION".equals(action)) {
				LOG.warn("Wrong credentials broadcast received.");
				logout(true, true);
			} else if ("com.elrora.mmm.action.AutoSynchronizationIntentService.NEW_VERSION_CODE_ACTION".equals(action)) {
				LOG.warn("New version code broadcast received.");
				showNewVersionCodeMessage();
			} else if ("com.elrora.mmm.action.AutoSynchronizationIntentService.NEW_USER_AGREEMENT_TO_APPROVE_ACTION".equals(action)) {
				LOG.warn("New user agreement broadcast received.");
				// The agreement broadcast is ignored for Minisystem and MinisystemClinic; any
				// other configuration calls logout(false, false).
				if (MMMApplication.getConfiguration().getSystemConfiguration().equals(SystemConfigurations.Minisystem)
						|| MMMApplication.getConfiguration().getSystemConfiguration()
								.equals(SystemConfigurations.MinisystemClinic)) {
					LOG.error(
							"New user agreement broadcast received although configuration is '{}'. Ignoring broadcast.",
							MMMApplication.getConfiguration().getSystemConfiguration());
					return;
				}
				logout(false, false);
			}
		}
	};

	private void showNewVersionCodeMessage() {
		final Toast toast = Toast.makeText(getApplicationContext(), R.string.newversion, Toast.LENGTH_SHORT);
		// Centers the toast on screen, with zero x and y offsets.
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	@Override
	public void onUserInteraction() {
		// Android calls this for each key, touch or trackball event, so the countdowns measure
		// time since the last interaction.
		LOG.trace("User interaction detected.");   
		
		if(!MMMApplication.getConfiguration().getSystemConfiguration().equals(SystemConfigurations.ClinicalStudy)){
		resetInactivityTime();
		resetNavigationInactivityTime();
		}
		super.onUserInteraction();
	}

	/**
	 * Cancels the previous shared timer before scheduling a new one, so the static field holds at
	 * most one live countdown. For example, a production resume with no interaction fires
	 * 172800000 ms later.
	 */
	private void resetNavigationInactivityTime() {
		if (MMMApplication.getConfiguration().getSystemConfiguration().equals(SystemConfigurations.ClinicalStudy)) {
			LOG.error("Call to reset inactivity time although configuration clinical study.");
			return;
		}
		cancelNavigationInactivityTimer();
		LOG.debug("Starting navigation inactivity time in {}.", this.getClass().getSimpleName());
		navigationInactivityTimer = new Timer();
		navigationInactivityTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				SharedPreferences settings = getSharedPreferences("TheMotherFuckingPreferences", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("Preferences_LOGGING_OUT_KEY", true);
				editor.apply();
				// A paused activity only clears the password and finishes; no login page is
				// started here, and the preference flag makes the next started activity log out in
				// onStart.
				if (paused) {
					MMMApplication.getConfiguration().clearPassword(getApplicationContext());
					finish();
				} else {
					logout(true, false);
				}

			}
		}, LOGOUT_DELAY);
	}

	/**
	 * Null-safe; clearing the field lets the next reset start a fresh Timer, since a cancelled
	 * Timer cannot schedule again.
	 */
	protected void cancelNavigationInactivityTimer() {
		LOG.debug("Cancelling navigation inactivity time in {}.", this.getClass().getSimpleName());
		if (navigationInactivityTimer != null) {
			navigationInactivityTimer.cancel();
		}
		navigationInactivityTimer = null;
	}

	/**
	 * Same scheme as the shared timer, but the Timer belongs to this instance and is cancelled in
	 * onStop.
	 */
	private void resetInactivityTime() {
		if (MMMApplication.getConfiguration().getSystemConfiguration().equals(SystemConfigurations.ClinicalStudy)) {
			LOG.error("Call to reset inactivity time although configuration clinical study.");
			return;
		}
		cancelInactivityTimer();
		LOG.debug("Starting inactivity time in {}.", this.getClass().getSimpleName());
		inactivityTimer = new Timer();
		inactivityTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				SharedPreferences settings = getSharedPreferences("TheMotherFuckingPreferences", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("Preferences_LOGGING_OUT_KEY", true);
				editor.apply();
				if (paused) {
					MMMApplication.getConfiguration().clearPassword(getApplicationContext());
					finish();
				} else {
					logout(true, false);
				}
			}
		}, LOGOUT_DELAY);
	}

	/**
	 * Cancelling also ends the Timer's background thread; the field is then nulled so a repeated
	 * cancel does nothing.
	 */
	private void cancelInactivityTimer() {
		LOG.debug("Cancelling inactivity time in {}.", this.getClass().getSimpleName());
		if (inactivityTimer != null) {
			inactivityTimer.cancel();
		}
		inactivityTimer = null;
	}
}
