/*
 * Runs on each synchronization broadcast: it acquires the shared wake lock first so the device
 * stays awake until AutoSynchronizationIntentService releases it at the end of its work, then
 * copies the username and password extras into a service intent and starts the service. The
 * next-alarm time it logs is just now plus SECONDS_BETWEEN_SYNC; nothing here schedules that
 * alarm.
 */
package com.elrora.mmm.action;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elrora.mmm.Utils;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoSynchronizationBroadcastReceiver extends BroadcastReceiver
{
    private static final Logger LOG = LoggerFactory.getLogger(AutoSynchronizationBroadcastReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent)
    {
        LOG.info("Synchronization broadcast received. Aquiering wake lock.");
        // Acquiring before startService matters because the service's finally block releases this
        // same lock; each acquire here is paired with one release there.
        AutoSynchronizationIntentService.acquireWakeLock(context);

        Intent serviceIntent = new Intent(context, AutoSynchronizationIntentService.class);

        String un = intent.getStringExtra(AutoSynchronizationIntentService.USERNAME_KEY);
        String pw = intent.getStringExtra(AutoSynchronizationIntentService.PASSWORD_KEY);

        LOG.debug("Putting username '{}' and password into intent to synchronization service.", un);

        serviceIntent.putExtra(AutoSynchronizationIntentService.USERNAME_KEY, un);
        serviceIntent.putExtra(AutoSynchronizationIntentService.PASSWORD_KEY, pw);

        // For example, with 600 seconds the logged time is ten minutes after this broadcast.
        LOG.info("Starting synchronization service. Next alarm will go off @ '{}'.", Utils.formatDate("yyyy-MM-dd HH:mm:ss", new Date(System.currentTimeMillis() + (AutoSynchronizationIntentService.SECONDS_BETWEEN_SYNC * 1000))));
        context.startService(serviceIntent);
    }
}
