/*
 * Background worker that synchronizes with the server when a network is connected, using the
 * credentials carried in the intent. In Minisystem and MinisystemClinic configurations it also
 * checks whether every user agreement is approved and broadcasts
 * NEW_USER_AGREEMENT_TO_APPROVE_ACTION if not. Failures are logged, and new-version or
 * invalid-credential failures also send their own broadcasts. A process-wide partial wake lock,
 * acquired by the broadcast receiver before the service starts, is released in the finally block
 * after each intent.
 */
package com.elrora.mmm.action;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;

import com.elrora.configuration.SystemConfigurations;
import com.elrora.data.InvalidCredentialsException;
import com.elrora.data.NewVersionCodeException;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.WebAccountNotInitializedException;
import com.elrora.mmm.MMMApplication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoSynchronizationIntentService extends IntentService
{
    private static final Logger LOG = LoggerFactory.getLogger(AutoSynchronizationIntentService.class);
    public static final String USERNAME_KEY = "com.elrora.mmm.action.AutoSynchronizationIntentService.USERNAME_KEY";
    public static final String PASSWORD_KEY = "com.elrora.mmm.action.AutoSynchronizationIntentService.PASSWORD_KEY";
    public static final String NEW_USER_AGREEMENT_TO_APPROVE_ACTION = "com.elrora.mmm.action.AutoSynchronizationIntentService.NEW_USER_AGREEMENT_TO_APPROVE_ACTION";
    public static final String NEW_VERSION_CODE_ACTION = "com.elrora.mmm.action.AutoSynchronizationIntentService.NEW_VERSION_CODE_ACTION";
    public static final String WRONG_CREDENTIALS_ACTION = "com.elrora.mmm.action.AutoSynchronizationIntentService.WRONG_CREDENTIALS_ACTION";
    /**
     * Ten minutes, 600 seconds; the receiver uses it only to log the next expected alarm time.
     */
    public static final int SECONDS_BETWEEN_SYNC = 10 * 60;

    private static final String WAKE_LOCK_TAG = "com.elrora.mmm.action.AutoSynchronizationIntentService.WAKE_LOCK_TAG";
    /**
     * Created once per process and shared by the receiver and the service, so their acquire and
     * release calls act on the same lock.
     */
    private static PowerManager.WakeLock wakeLock;

    public AutoSynchronizationIntentService()
    {
        super(AutoSynchronizationIntentService.class.getName());
    }

    public static void acquireWakeLock(Context context)
    {
        getWakeLock(context).acquire();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        LOG.info("Synchronization service started.");

        try
        {
            if (isNetworkAvailable())
            {
                LOG.info("Network is available. Performing synchronization.");

                String un = intent.getStringExtra(USERNAME_KEY);
                String pw = intent.getStringExtra(PASSWORD_KEY);

                PatientDBHelper db = PatientDBHelper.getInstance(getApplicationContext(),
                        MMMApplication.getConfiguration());

                // Runs before the agreement check, so that check sees state after the server
                // operation; any exception here skips it.
                db.StartServerOperation(un, pw, true);

                // Either configuration value triggers the agreement check; any other configuration
                // only synchronizes.
                if (MMMApplication.getConfiguration().getSystemConfiguration()
                        .equals(SystemConfigurations.Minisystem) ||
                    MMMApplication.getConfiguration().getSystemConfiguration()
                        .equals(SystemConfigurations.MinisystemClinic))
                {
                    LOG.debug("Configuration is '{}'. Checking for new user agreement.",
                            MMMApplication.getConfiguration().getSystemConfiguration());

                    if (!db.areAllConditionsApproved(un, pw))
                    {
                        LOG.warn("Not all user agreements are approved.");
                        getApplicationContext().sendBroadcast(new Intent(NEW_USER_AGREEMENT_TO_APPROVE_ACTION));
                    }
                }
            }
            else
            {
                LOG.warn("Network is unavailable. Skipping synchronization.");
            }
        }
        catch (WebAccountNotInitializedException wani)
        {
            LOG.error("Auto-synchronization failed. Web account not initialized.", wani);
        }
        catch (IllegalStateException ise)
        {
            LOG.error("Auto-synchronization failed. Illegal state.", ise);
        }
        catch (NewVersionCodeException nve)
        {
            LOG.error("Auto-synchronization failed. New version code.", nve);
            getApplicationContext().sendBroadcast(new Intent(NEW_VERSION_CODE_ACTION));
        }
        catch (InvalidCredentialsException ice)
        {
            LOG.error("Auto-synchronization failed. Invalid credentials.", ice);

            // Sets the logging-out flag in private preferences, written asynchronously by apply,
            // then sends WRONG_CREDENTIALS_ACTION.
            SharedPreferences.Editor preferencesEditor =
                    getSharedPreferences(
                            "TheMotherFuckingPreferences",
                            Context.MODE_PRIVATE).edit();
            preferencesEditor.putBoolean(
                    "Preferences_LOGGING_OUT_KEY",
                    true);
            preferencesEditor.apply();

            getApplicationContext().sendBroadcast(new Intent(WRONG_CREDENTIALS_ACTION));
        }
        catch (Exception ex)
        {
            LOG.error("Auto-synchronization failed.", ex);
        }
        finally
        {
            LOG.info("Synchronization service finished. Releasing wake lock.");

            // getWakeLock returns the same static instance the receiver acquired, creating one
            // only if the process was restarted in between.
            PowerManager.WakeLock wakeLock = getWakeLock(this);

            if (wakeLock != null)
            {
                // Releases only when held; a reference-counted wake lock that is not held throws
                // on release.
                if (wakeLock.isHeld())
                {
                    wakeLock.release();
                }
                else
                {
                    LOG.error("Unable to release wake lock for synchronization service. Wake lock is not held.");
                }
            }
            else
            {
                LOG.error("Unable to release wake lock for synchronization service. Wake lock is null.");
            }
        }
    }

    /**
     * Synchronized so concurrent callers cannot create two locks; the partial wake lock keeps the
     * CPU running while the screen may be off.
     */
    private static synchronized PowerManager.WakeLock getWakeLock(Context context)
    {
        if (wakeLock == null)
        {
            LOG.debug("Aquireing wake lock.");
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);
        }
        return wakeLock;
    }

    private boolean isNetworkAvailable()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Returns false when there is no active network or it is not yet connected, so
        // synchronization is skipped but the wake lock is still released.
        return networkInfo != null && networkInfo.isConnected();
    }
}
