/*
 * Shows and edits the pedometer settings: an on/off toggle, a stride length picked from a list of
 * 1 to 200, and a sensitivity level. loadViews wires the views and checks whether the current role
 * is authorized for the pedometer feature. If it is, loadViews either restores values from the
 * saved bundle or starts the data loader, whose output arrives in handleResult, and it binds
 * StepService so the toggle can start or stop step counting. Each user pick is written straight to
 * the PatientDBHelper settings. Unauthorized roles get default values and an upgrade dialog that
 * closes the page when dismissed.
 */
package com.elrora.mmm.action;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.SparseArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elrora.configuration.FeatureRoleMatrix;
import com.elrora.configuration.SystemFeature;
import com.elrora.data.DataUtils;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.PedometerSensitivity;
import com.elrora.data.SettingType;
import com.elrora.data.Units;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.action.dialog.SimpleDialogFragment;
import com.elrora.mmm.action.dialog.UpgradeDialogFragment;
import com.elrora.mmm.dataloaders.DataLoader;
import com.elrora.mmm.dataloaders.ExerciseStepSettingsPageDataLoader;
import com.elrora.mmm.dataloaders.ExerciseStepSettingsPageDataLoader.LoaderOutputData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExerciseStepSettingsPage extends DataLoaderPage<Void, LoaderOutputData>
{
	public static final String UNAUTHORIZED_ACTION =
			"com.elrora.mmm.action.BloodGlucoseGoalPage.UNAUTHORIZED_ACTION";
	/**
	 * This key and the three after it name the values written in onSaveInstanceState and read back
	 * in loadViews.
	 */
	public static final String PEDOMETER_ENABLED_KEY =
			"com.elrora.mmm.action.BloodGlucoseGoalPage.PEDOMETER_ENABLED_KEY";
	public static final String STRIDE_LENGTH_UNIT_KEY =
			"com.elrora.mmm.action.BloodGlucoseGoalPage.STRIDE_LENGTH_UNIT_KEY";
	public static final String STRIDE_LENGTH_VALUE_KEY =
			"com.elrora.mmm.action.BloodGlucoseGoalPage.STRIDE_LENGTH_VALUE_KEY";
	public static final String SENSITIVITY_VALUE_KEY =
			"com.elrora.mmm.action.BloodGlucoseGoalPage.SENSITIVITY_VALUE_KEY";

	private static final Logger LOG = LoggerFactory.getLogger(ExerciseStepSettingsPage.class);
	/**
	 * Stride list bounds: entry i stands for i * STEP_STRIDE_LENGTH + MIN_STRIDE_LENGTH, so the
	 * 200 entries run from 1 to 200.
	 */
	private static final int MAX_STRIDE_LENGTH = 200;
	private static final int MIN_STRIDE_LENGTH = 1;
	private static final int STEP_STRIDE_LENGTH = 1;

	/**
	 * Maps a sensitivity list position to its enum constant; it is filled in
	 * initPedometerSensitivityValueItems, which must run before a pick is looked up here.
	 */
	private SparseArray<PedometerSensitivity> sensitivityMap = new SparseArray<PedometerSensitivity>();

	private TextView strideLengthValueText;
	private CheckBox enablePedometerToggle;
	private TextView enablePedometerTitleText;
	private TextView strideLengthTitleText;
	private TextView sensitivityTitleText;
	private TextView sensitivityValueText;

	private View enablePedometerView;
	private View strideLengthView;
	private View sensitivityView;

	/**
	 * Current values shown on the page, set from the bundle, the loader result, the upgrade
	 * defaults or a user pick, and saved in onSaveInstanceState; strideLengthValue is expressed in
	 * strideLengthUnit, not in meters.
	 */
	private double strideLengthValue = 0;
	private boolean pedometerEnabled = false;
	private UnitDataHolder strideLengthUnit;
	PedometerSensitivity pedometerSensitivity = PedometerSensitivity.Medium;
	/**
	 * Dialog list labels, built once on first use and reused by later dialogs.
	 */
	private CharSequence[] pedometerSensitivityValueItems;
	private CharSequence[] strideLengthValueItems;

	/**
	 * Set when StepService connects and cleared on disconnect; it stays null until the
	 * asynchronous bind completes, so the toggle handler checks it before use.
	 */
	private StepService pedometer = null;
	/**
	 * Result of bindService, which onDestroy uses to decide whether to unbind.
	 */
	private boolean pedometerBound = false;
	private final ServiceConnection pedometerConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The cast requires the bound service to return a StepServiceBinder.
			StepService.StepServiceBinder binder = (StepService.StepServiceBinder) service;
			pedometer = binder.getService();
		}

		public void onServiceDisconnected(ComponentName className)
		{
			pedometer = null;
		}
	};

	@Override
	protected void loadViews(Bundle savedInstanceState)
	{
		super.loadViews(savedInstanceState);
		LOG.trace("Loading bg goal page.");
		setContentView(R.layout.exercise_step_settings_page);

		enablePedometerView = findViewById(R.id.exercise_step_settings_page_enable);
		strideLengthView = findViewById(R.id.exercise_step_settings_page_stride_length);
		strideLengthView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Labels are built before the dialog is created so its item array is non-null.
				initStrideLengthValueItems();
				// The preselected position is (strideLengthValue - 1) / 1, the inverse of the
				// mapping in the click handler, so a stored 50 opens with position 49 checked.
				SimpleDialogFragment dialog = SimpleDialogFragment.createListDialog(null,
						new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Maps the list position back to a length, e.g. which 49 gives 49 * 1 + 1
						// = 50; the setting is stored in meters, converted from strideLengthUnit.
						strideLengthValue = (which * STEP_STRIDE_LENGTH) + MIN_STRIDE_LENGTH;
						PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration()).updateSetting(SettingType.Stridelength,
								DataUtils.convertValue(strideLengthValue, strideLengthUnit.getUnit(), Units.Meter));
						strideLengthValueText.setText(Utils.formatValue(strideLengthValue, strideLengthUnit.getDecimals()) + " " + strideLengthUnit.getName());
					}

				}, R.string.pedometer_settings_stride_length_list_title, SimpleDialogFragment.NO_RESOURCE_ID, R.string.Cancel,
						(int) ((strideLengthValue - MIN_STRIDE_LENGTH) / STEP_STRIDE_LENGTH), strideLengthValueItems);
				dialog.show(getFragmentManager(), null);
			}
		});

		sensitivityView = findViewById(R.id.exercise_step_settings_page_sensitivity);
		sensitivityView.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Also fills sensitivityMap, which the pick handler below reads by position.
				initPedometerSensitivityValueItems();

				SimpleDialogFragment dialog = SimpleDialogFragment.createListDialog(null,
						new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The position is mapped to its enum constant; the database gets that
						// constant's default value, and StepDetector.setSensitivity receives the
						// new level.
						pedometerSensitivity = sensitivityMap.get(which);
						PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration()).updateSetting(SettingType.Pedometersensitivity,
								pedometerSensitivity.getDefaultValue());
						sensitivityValueText.setText(getSensitivityString(pedometerSensitivity));
						StepDetector.setSensitivity(pedometerSensitivity);
					}
				}, R.string.pedometer_settings_pedometer_sensitivity_list_title, SimpleDialogFragment.NO_RESOURCE_ID, R.string.Cancel,
						pedometerSensitivityValueItems);
				dialog.show(getFragmentManager(), null);
			}
		});

		enablePedometerToggle = (CheckBox) findViewById(R.id.exercise_step_settings_page_enable_toggle);
		strideLengthValueText = (TextView) findViewById(R.id.exercise_step_settings_page_stride_length_value);
		enablePedometerTitleText = (TextView) findViewById(R.id.exercise_step_settings_page_enable_title);
		strideLengthTitleText = (TextView) findViewById(R.id.exercise_step_settings_page_stride_length_title);
		sensitivityTitleText = (TextView) findViewById(R.id.exercise_step_settings_page_sensitivity_title);
		sensitivityValueText = (TextView) findViewById(R.id.exercise_step_settings_page_sensitivity_value);
		enablePedometerToggle.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				// The CheckBox has already toggled when the click arrives, so isChecked gives the
				// new state, which is stored as 1 or 0.
				boolean checked = ((CheckBox)view).isChecked();
				int checkInt = 0;
				if (checked)
				{
					checkInt = 1;
				}
				PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration()).updateSetting(SettingType.Ispedometeractivated,
						checkInt);
				// Enables or greys out every row and title; the same enable and colour steps
				// appear in the restore branch of loadViews and in handleResult.
				enablePedometerView.setEnabled(checked);
				strideLengthView.setEnabled(checked);
				sensitivityView.setEnabled(checked);
				strideLengthValueText.setEnabled(checked);
				enablePedometerTitleText.setEnabled(checked);
				strideLengthTitleText.setEnabled(checked);
				sensitivityTitleText.setEnabled(checked);
				sensitivityValueText.setEnabled(checked);
				pedometerEnabled = checked;
				strideLengthValueText.setTextColor(getResources().getColor(pedometerEnabled ? R.color.enabled_text : R.color.disabled_text));
				enablePedometerTitleText.setTextColor(getResources().getColor(pedometerEnabled ? R.color.enabled_text : R.color.disabled_text));
				strideLengthTitleText.setTextColor(getResources().getColor(pedometerEnabled ? R.color.enabled_text : R.color.disabled_text));
				sensitivityTitleText.setTextColor(getResources().getColor(pedometerEnabled ? R.color.enabled_text : R.color.disabled_text));
				sensitivityValueText.setTextColor(getResources().getColor(pedometerEnabled ? R.color.enabled_text : R.color.disabled_text));

				// Without a connected service the setting is still saved, but counting is not
				// started or stopped here.
				if (pedometer != null)
				{
					if (checked)
					{
						pedometer.startCountingSteps();						
					}
					else
					{
						pedometer.stopCountingSteps();
					}
				}
			}
		});
		getActionBar().setTitle(getString(R.string.pedometer_settings_header_title));
		// On recreation the values come from the saved bundle and the data loader is not started
		// again. When no stride unit was saved, the page loads its data as on a first start.
		if (savedInstanceState != null && savedInstanceState.getSerializable(STRIDE_LENGTH_UNIT_KEY) != null)
		{
			// Restores the four saved values; strideLengthUnit is non-null here because the
			// condition above checks it.
			pedometerEnabled = savedInstanceState.getBoolean(PEDOMETER_ENABLED_KEY);
			strideLengthUnit = (UnitDataHolder) savedInstanceState.getSerializable(STRIDE_LENGTH_UNIT_KEY);
			strideLengthValue = savedInstanceState.getDouble(STRIDE_LENGTH_VALUE_KEY);
			pedometerSensitivity = (PedometerSensitivity) savedInstanceState.getSerializable(SENSITIVITY_VALUE_KEY);
			enablePedometerToggle.setChecked(pedometerEnabled);
			strideLengthValueText.setText(Utils.formatValue(strideLengthValue, strideLengthUnit.getDecimals()) + " " + strideLengthUnit.getName());
			sensitivityValueText.setText(getSensitivityString(pedometerSensitivity));
			enablePedometerView.setEnabled(pedometerEnabled);
			strideLengthView.setEnabled(pedometerEnabled);
			sensitivityView.setEnabled(pedometerEnabled);
			strideLengthValueText.setEnabled(pedometerEnabled);
			enablePedometerTitleText.setEnabled(pedometerEnabled);
			strideLengthTitleText.setEnabled(pedometerEnabled);
			sensitivityTitleText.setEnabled(pedometerEnabled);
			sensitivityValueText.setEnabled(pedometerEnabled);
			strideLengthValueText.setTextColor(getResources().getColor(pedometerEnabled ? R.color.enabled_text : R.color.disabled_text));
			enablePedometerTitleText.setTextColor(getResources().getColor(pedometerEnabled ? R.color.enabled_text : R.color.disabled_text));
			strideLengthTitleText.setTextColor(getResources().getColor(pedometerEnabled ? R.color.enabled_text : R.color.disabled_text));
			sensitivityTitleText.setTextColor(getResources().getColor(pedometerEnabled ? R.color.enabled_text : R.color.disabled_text));
			sensitivityValueText.setTextColor(getResources().getColor(pedometerEnabled ? R.color.enabled_text : R.color.disabled_text));
			// The role check runs again on recreation, so an unauthorized user gets the upgrade
			// dialog, which overwrites the restored values with defaults.
			if (!FeatureRoleMatrix.getInstance().isAuthorized(SystemFeature.Pedometer, MMMApplication.getConfiguration().getCurrentRole(getApplicationContext())))
			{
				showUpgradeDialog();
			}
			else
			{
				// No service binding is made while the app is logging out.
				if (!isLoggingOut())
				{
					pedometerBound = bindService(new Intent(this, StepService.class), pedometerConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
		else
		{
			if (!FeatureRoleMatrix.getInstance().isAuthorized(SystemFeature.Pedometer,
					MMMApplication.getConfiguration().getCurrentRole(getApplicationContext())))
			{
				showUpgradeDialog();
			}
			else
			{
				// On a first authorized start the values arrive later in handleResult, so the
				// views keep their layout state until then.
				startDataLoader();
				if (!isLoggingOut())
				{
					pedometerBound = bindService(new Intent(this, StepService.class), pedometerConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	@Override
	public void handleResult(LoaderOutputData data)
	{
		// A null result logs an error and leaves the fields and views as they were.
		if (data != null)
		{
			strideLengthValueText.setText(Utils.formatValue(data.strideLength, data.strideLengthUnit.getDecimals()) + " " + data.strideLengthUnit.getName());
			enablePedometerToggle.setChecked(data.pedometerEnabled);
			sensitivityValueText.setText(getSensitivityString(data.sensitivity));
			// Keeping the fields in step with the views lets onSaveInstanceState save the loaded
			// values.
			strideLengthUnit = data.strideLengthUnit;
			pedometerSensitivity = data.sensitivity;
			strideLengthValue = data.strideLength;
			pedometerEnabled = data.pedometerEnabled;

			enablePedometerView.setEnabled(pedometerEnabled);
			strideLengthView.setEnabled(pedometerEnabled);
			sensitivityView.setEnabled(pedometerEnabled);
			strideLengthValueText.setEnabled(pedometerEnabled);
			enablePedometerTitleText.setEnabled(pedometerEnabled);
			strideLengthTitleText.setEnabled(pedometerEnabled);
			sensitivityTitleText.setEnabled(pedometerEnabled);
			sensitivityValueText.setEnabled(pedometerEnabled);
			strideLengthValueText.setTextColor(getResources().getColor(pedometerEnabled ? R.color.enabled_text : R.color.disabled_text));
			enablePedometerTitleText.setTextColor(getResources().getColor(pedometerEnabled ? R.color.enabled_text : R.color.disabled_text));
			strideLengthTitleText.setTextColor(getResources().getColor(pedometerEnabled ? R.color.enabled_text : R.color.disabled_text));
			sensitivityTitleText.setTextColor(getResources().getColor(pedometerEnabled ? R.color.enabled_text : R.color.disabled_text));
			sensitivityValueText.setTextColor(getResources().getColor(pedometerEnabled ? R.color.enabled_text : R.color.disabled_text));
		}
		else
		{
			LOG.error("Result is null.");
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Unbinds whenever bindService succeeded, whether or not the connection has been made.
		if (pedometerBound)
		{
			unbindService(pedometerConnection);
		}
	}

	@Override
	protected DataLoader<Void, LoaderOutputData> getDataLoader(View progressIndicator)
	{
		// The loader gets this page, the shared PatientDBHelper and the progress view; it is
		// started only through startDataLoader in loadViews.
		return new ExerciseStepSettingsPageDataLoader(this, PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration()),
				progressIndicator);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean(PEDOMETER_ENABLED_KEY, pedometerEnabled);
		// strideLengthUnit may still be null if neither a loader result nor the upgrade defaults
		// have set it; loadViews then treats the bundle as absent and loads again.
		outState.putSerializable(STRIDE_LENGTH_UNIT_KEY, strideLengthUnit);
		outState.putDouble(STRIDE_LENGTH_VALUE_KEY, strideLengthValue);
		outState.putSerializable(SENSITIVITY_VALUE_KEY, pedometerSensitivity);
	}

	private void initStrideLengthValueItems()
	{
		// Built once; every label uses the centimeter unit's name and decimals, e.g. entry 0 reads
		// 1 followed by that unit name.
		if (strideLengthValueItems == null)
		{
			UnitDataHolder strideLengthUnit = PatientDBHelper.getInstance(getApplicationContext(),
					MMMApplication.getConfiguration()).getUnit(Units.Centimeter);
			strideLengthValueItems = new CharSequence[MAX_STRIDE_LENGTH];
			for (int i = 0; i < strideLengthValueItems.length; i++)
			{
				strideLengthValueItems[i] = Utils.formatValue((i * STEP_STRIDE_LENGTH) + MIN_STRIDE_LENGTH, strideLengthUnit.getDecimals()) + " " + strideLengthUnit.getName();
			}
		}
	}
	
	private void initPedometerSensitivityValueItems()
	{
		if (pedometerSensitivityValueItems == null)
		{
			// Position i follows the enum's declaration order, and sensitivityMap gets the same
			// index so the list position and the constant stay aligned.
			pedometerSensitivityValueItems = new CharSequence[PedometerSensitivity.values().length];
			int i = 0;
			for (PedometerSensitivity sensitivity : PedometerSensitivity.values())
			{
				pedometerSensitivityValueItems[i] = getText(getSensitivityString(sensitivity));
				sensitivityMap.put(i, sensitivity);
				i++;
			}
		}
	}

	private void showUpgradeDialog()
	{
		PatientDBHelper db = PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration());
		// Fills the fields with defaults (centimeter unit, 50, disabled, Medium) and shows them,
		// since the data loader is never started for this role.
		strideLengthUnit = db.getUnit(Units.Centimeter);
		strideLengthValue = 50;
		pedometerEnabled = false;
		pedometerSensitivity = PedometerSensitivity.Medium;
		strideLengthValueText.setText(Utils.formatValue(strideLengthValue, strideLengthUnit.getDecimals()) + " " + strideLengthUnit.getName());
		enablePedometerToggle.setChecked(pedometerEnabled);
		sensitivityValueText.setText(getSensitivityString(pedometerSensitivity));

		UpgradeDialogFragment upgradeDialog = UpgradeDialogFragment.getInstance(R.string.pedometer_settings_upgrade_text, new UpgradeDialogFragment.UpgradeDialogFragmentListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				// Dismissing the dialog closes the page.
				finish();
			}

			@Override
			public void onLearnMoreClicked(UpgradeDialogFragment dialog)
			{
				Intent intent = new Intent(ExerciseStepSettingsPage.this, UpgradePage.class);
				// The upgrade page receives the current date under a key of SubLevelPage.
				intent.putExtra("com.elrora.mmm.action.SubLevelPage.CURRENT_DATE_KEY", getCurrentDate());
				startActivity(intent);
			}
		});

		upgradeDialog.show(getFragmentManager(), null);
	}

	/**
	 * Returns a string resource id, not text; the default branch maps any other constant to
	 * Medium, and a null argument throws NullPointerException from the switch.
	 */
	private static int getSensitivityString(PedometerSensitivity sensitivity)
	{
		int sensitivityString;
		switch (sensitivity)
		{
		case High:
			sensitivityString = R.string.ps_high;
			break;
		case Low:
			sensitivityString = R.string.ps_low;
			break;
		case Medium:
			sensitivityString = R.string.ps_medium;
			break;
		case VeryLow:
			sensitivityString = R.string.ps_very_low;
			break;
		case VeryHigh:
			sensitivityString = R.string.ps_very_high;
			break;
		default:
			sensitivityString = R.string.ps_medium;
			break;
		}
		return sensitivityString;
	}
}
