/*
 * Base activity that skips view loading while the app is logging out and, while resumed, listens
 * for broadcasts from the Bluetooth download and step-counter services. onResume registers each
 * receiver only when the current role is authorized for the matching feature and records that in a
 * flag; onPause unregisters exactly what those flags say is registered. The Bluetooth receiver
 * drives one shared progress dialog and finishes with a result or failure alert, while step counts
 * go to a hook that subclasses opt into. Helpers read notification extras from the launching
 * intent.
 */
package com.elrora.mmm.action;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

import com.elrora.configuration.FeatureRoleMatrix;
import com.elrora.configuration.SystemFeature;
import com.elrora.data.dataholders.BluetoothResult;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.action.dialog.SimpleDialogFragment;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ApplicationPage extends BaseActivity
{
    private static final Logger LOG = LoggerFactory.getLogger(ApplicationPage.class);
    protected boolean updated;

    /**
     * Set only after a successful registerReceiver, so onPause never unregisters a receiver that
     * was not registered, which would throw.
     */
    private boolean bluetoothReceiverRegisterd = false;
    private IntentFilter intentFilter;
    /**
     * Null whenever no progress dialog is showing; every show and dismiss path keeps that rule so
     * at most one dialog exists.
     */
    private ProgressDialog bluetoothProgress;

    /**
     * Does nothing if a dialog already exists; the dialog is indeterminate and cannot be cancelled
     * by the user, so only a later broadcast or onStop closes it.
     */
    private void showBluetoothProgressDialog()
    {
        if (bluetoothProgress == null)
        {
            bluetoothProgress = ProgressDialog.show(this, getResources().getString(R.string.bluetooth_header), getResources().getString(R.string.bluetooth_receivedata),
                    true, false);
        }
    }

    /**
     * Nulling the field after dismiss lets the next show create a fresh dialog instead of reusing
     * a closed one.
     */
    private void dismissBluetoothProgressDialogIfRunning()
    {
        if (bluetoothProgress != null)
        {
            bluetoothProgress.dismiss();
            bluetoothProgress = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (isLoggingOut())
        {
            LOG.warn("Executing onCreate for {}. Logging out.", getClass().getSimpleName());
        }
        else
        {
            LOG.trace("Executing onCreate for {}.", getClass().getSimpleName());
        }

        // When logging out, subclasses never get loadViews, so their views stay unloaded for this
        // instance.
        if (!isLoggingOut())
        {
            loadViews(savedInstanceState);
        }
    }

    protected abstract void loadViews(Bundle savedInstanceState);

    @Override
    protected void onResume()
    {
        super.onResume();

        if (isLoggingOut())
        {
            LOG.warn("Executing onResume for {} and logging out.", getClass().getSimpleName());
        }
        else
        {
            LOG.trace("Executing onResume for {}.", getClass().getSimpleName());

            // Registration depends on the current role at each resume, so a role change takes
            // effect the next time the page resumes.
            if (FeatureRoleMatrix.getInstance().isAuthorized(SystemFeature.DeviceDownload, MMMApplication.getConfiguration().getCurrentRole(getApplicationContext())))
            {
                LOG.debug("Registering Bluetooth device receiver.");

                // A new filter is built on every resume; the six actions listed here are the only
                // ones the Bluetooth receiver's branches handle.
                intentFilter = new IntentFilter();
                intentFilter.addAction("com.elrora.mmm.action.ConnectService.BT_COMMUNICATION_TIMEOUT_ACTION");
                intentFilter.addAction("com.elrora.mmm.action.ConnectService.BT_EXCEED_RETRY_TIMES_ACTION");
                intentFilter.addAction("com.elrora.mmm.action.ConnectService.BT_UNKNOWN_ERROR_ACTION");
                intentFilter.addAction("com.elrora.mmm.action.ConnectService.BT_DOWNLOAD_DONE_ACTION");
                intentFilter.addAction("com.elrora.mmm.action.ConnectService.BT_CONNECTED_ACTION");
                intentFilter.addAction("com.elrora.mmm.action.ConnectService.BT_INFO_ACTION");

                registerReceiver(bluetoothIntentReceiver, intentFilter);
                bluetoothReceiverRegisterd = true;
            }

            // The cheap subclass opt-in is checked first, so the role lookup only runs for pages
            // that want step updates.
            if (receiveStepCounterUpdates() && FeatureRoleMatrix.getInstance().isAuthorized(SystemFeature.Pedometer, MMMApplication.getConfiguration().getCurrentRole(getApplicationContext())))
            {
                LOG.debug("Registering step service receiver.");

                // This local variable shadows the intentFilter field, so the field keeps the
                // Bluetooth filter.
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("com.elrora.mmm.action.StepService.STEP_COUNT_CHANGED_ACTION");

                registerReceiver(stepServiceIntentReceiver, intentFilter);
                stepServiceIntentReceiverRegisterd = true;
            }
        }
    }

    /**
     * Unregisters even while logging out, because onResume may have registered receivers before
     * the logout started.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        if (isLoggingOut())
        {
            LOG.warn("Executing onPause for {} and logging out.", getClass().getSimpleName());
        }

        if (bluetoothReceiverRegisterd)
        {
            LOG.debug("Unregistering Bluetooth device receiver.");

            unregisterReceiver(bluetoothIntentReceiver);
            bluetoothReceiverRegisterd = false;
        }

        if (stepServiceIntentReceiverRegisterd)
        {
            LOG.debug("Unregistering step service receiver.");

            unregisterReceiver(stepServiceIntentReceiver);
            stepServiceIntentReceiverRegisterd = false;
        }
    }

    /**
     * Returns false here; subclasses return true to have onResume register the step receiver and
     * receive onStepCounterUpdated calls.
     */
    protected boolean receiveStepCounterUpdates()
    {
        return false;
    }

    protected void onStepCounterUpdated(int stepCount)
    {

    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // While logging out the progress dialog is left as it is; otherwise leaving the screen
        // closes it so it does not outlive the visible page.
        if (!isLoggingOut())
        {
            dismissBluetoothProgressDialogIfRunning();
        }
    }

    private final BroadcastReceiver bluetoothIntentReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (action == null)
            {
                return;
            }

            // Dismissing first and then showing replaces any leftover dialog with a fresh one for
            // the new connection.
            if (action.equals("com.elrora.mmm.action.ConnectService.BT_CONNECTED_ACTION"))
            {
                dismissBluetoothProgressDialogIfRunning();
                showBluetoothProgressDialog();
            }
            else if (action.equals("com.elrora.mmm.action.ConnectService.BT_INFO_ACTION"))
            {
                String resIdString = intent.getStringExtra("com.elrora.mmm.action.ConnectService.BT_INFO_MESSAGE");

                if (resIdString == null)
                {
                    return;
                }

                // An info message can arrive before the connected broadcast, so the dialog is
                // created here to give setMessage a target.
                if (bluetoothProgress == null)
                {
                    showBluetoothProgressDialog();
                }

                // The extra is passed straight to setMessage as display text.
                bluetoothProgress.setMessage(resIdString);
            }
            else if (action.equals("com.elrora.mmm.action.ConnectService.BT_DOWNLOAD_DONE_ACTION"))
            {
                dismissBluetoothProgressDialogIfRunning();

                // A missing or absent result leaves msg as the no-result text, and the alert is
                // still shown.
                BluetoothResult result = (BluetoothResult) intent.getSerializableExtra("com.elrora.mmm.action.ConnectService.BT_DOWNLOAD_RESULT_KEY");

                Resources res = getResources();

                String msg = res.getString(R.string.bluetooth_no_result);

                if (result != null)
                {
                    msg = TextUtils.expandTemplate(res.getString(R.string.bluetooth_downloaded_records), Utils.formatInteger(result.getNumDownloadedRecords())).toString() + "\n";
                    msg += TextUtils.expandTemplate(res.getString(R.string.bluetooth_successfull_records), Utils.formatInteger(result.successfullRecords)).toString();

                    // Only non-empty categories add a line; for example 12 downloaded, 10
                    // successful and 2 duplicates gives three lines, with no future, range or
                    // invalid lines.
                    if (result.duplicateRecords.size() > 0)
                    {
                        msg += "\n" + TextUtils.expandTemplate(res.getString(R.string.bluetooth_duplicate_records), Utils.formatInteger(result.duplicateRecords.size())).toString();
                    }

                    if (result.futureDateRecords.size() > 0)
                    {
                        msg += "\n" + TextUtils.expandTemplate(res.getString(R.string.bluetooth_future_records), Utils.formatInteger(result.futureDateRecords.size())).toString();
                    }

                    if (result.outOfRangeRecords.size() > 0)
                    {
                        msg += "\n" + TextUtils.expandTemplate(res.getString(R.string.bluetooth_out_of_range_records), Utils.formatInteger(result.outOfRangeRecords.size())).toString();
                    }

                    if (result.unsuccessfullRecords.size() > 0)
                    {
                        msg += "\n" + TextUtils.expandTemplate(res.getString(R.string.bluetooth_invalid_records), Utils.formatInteger(result.unsuccessfullRecords.size())).toString();
                    }
                }

                // Alert with the summary message and a single OK button.
                SimpleDialogFragment dialog =
                        SimpleDialogFragment.createAlertDialog(
                                null,
                                res.getString(R.string.bluetooth_download_done_header),
                                msg,
                                R.string.Ok,
                                SimpleDialogFragment.NO_RESOURCE_ID);

                dialog.show(getFragmentManager(), null);
            }
            else if (action.equals("com.elrora.mmm.action.ConnectService.BT_COMMUNICATION_TIMEOUT_ACTION") ||
                    action.equals("com.elrora.mmm.action.ConnectService.BT_EXCEED_RETRY_TIMES_ACTION") ||
                    action.equals("com.elrora.mmm.action.ConnectService.BT_UNKNOWN_ERROR_ACTION"))
            {
                dismissBluetoothProgressDialogIfRunning();

                SimpleDialogFragment dialog =
                        SimpleDialogFragment.createAlertDialog(
                                null,
                                getResources().getString(R.string.bluetooth_header),
                                getResources().getString(R.string.bluetooth_failed),
                                R.string.Ok,
                                SimpleDialogFragment.NO_RESOURCE_ID);

                dialog.show(getFragmentManager(), null);
            }
        }
    };

    private boolean stepServiceIntentReceiverRegisterd = false;
    private final BroadcastReceiver stepServiceIntentReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (action != null &&
                    action.equals("com.elrora.mmm.action.StepService.STEP_COUNT_CHANGED_ACTION"))
            {
                // If the extra is missing the hook receives 0.
                onStepCounterUpdated(intent.getIntExtra("StepServicePedometerStepCountKey", 0));
            }
        }
    };

    /**
     * False when the intent has no extras or lacks the key, since Bundle.getBoolean defaults to
     * false.
     */
    protected final boolean isFromNotification()
    {
        return getIntent().getExtras() != null && getIntent().getExtras().getBoolean(ActionParameter.FROM_NOTIFICATION);
    }

    /**
     * Needs non-null extras or getLong is called on null and throws; a missing date key yields 0,
     * which sets the current date to the epoch.
     */
    protected final void initCurrentDateFromIntent()
    {
        long longDate = getIntent().getExtras().getLong(ActionParameter.NOTIFICATION_DATE);
        ((MMMApplication) getApplicationContext()).setCurrentDate(new Date(longDate));
    }
}
