/*
 * Shows the patient's personal settings as a list and lets each row be edited in a dialog.
 * loadViews sets the layout and starts the data loader, and handleResult then installs the list
 * adapter built from the loader's output. A tap on a row is routed by the item's tag name to an
 * update method, which opens a date picker or list dialog. The dialog's callback writes the choice
 * into the item's data, saves it through PatientDBHelper, refreshes the row text and notifies the
 * adapter. Country, diabetes type, unit, upgrade and insulin changes are refused with a logged
 * error in the ClinicalStudy configuration. Weight, height and gender labels are built lazily into
 * fields, and the weight labels are dropped when the weight unit changes.
 */
package com.elrora.mmm.action;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.DatePicker;
import android.widget.ListView;

import com.elrora.configuration.SystemConfigurations;
import com.elrora.data.CountryDatabaseSelection;
import com.elrora.data.DataUtils;
import com.elrora.data.DataUtils.MinMaxValuesHolder;
import com.elrora.data.DiabetesType;
import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.SettingType;
import com.elrora.data.Units;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.action.dialog.SimpleDialogFragment;
import com.elrora.mmm.dataloaders.DataLoader;
import com.elrora.mmm.dataloaders.DataLoader.DataLoaderListener;
import com.elrora.mmm.dataloaders.SettingsPageDataLoader;
import com.elrora.mmm.dataloaders.SettingsPageDataLoader.LoaderOutputData;
import com.elrora.mmm.widget.SettingsPagePersonalListAdapter;
import com.elrora.mmm.widget.SettingsPagePersonalListAdapter.SettingsPagePersonalListAdapterListener;
import com.elrora.mmm.widget.SettingsPagePersonalListAdapter.SettingsPersonalListAdapterItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsPagePersonal extends DataLoaderPage<Void, LoaderOutputData> implements
		DataLoaderListener<LoaderOutputData>, OnItemClickListener, SettingsPagePersonalListAdapterListener {

	private final static Logger LOG = LoggerFactory.getLogger(SettingsPagePersonal.class);

	/**
	 * Filled lazily by initWeightValues, where index i stands for the weight ceil(valid minimum) +
	 * i in the stored weight unit; updateUnit sets it back to null so the next dialog rebuilds it
	 * in the new unit.
	 */
	private CharSequence[] weightValues = null;
	/**
	 * Labels for 1 cm to 250 cm, so list position p always means a height of p + 1 cm.
	 */
	private CharSequence[] heightValues = null;
	/**
	 * Index 0 is male and index 1 is female, and updateGender maps positions back on that order.
	 */
	private CharSequence[] genderValues = null;
	/**
	 * Rebuilt on every updateCountry call, with index 0 for Sweden and index 1 for the UK.
	 */
	private CharSequence[] contriesValues = null;
	/**
	 * Rebuilt on every updateDiabetesType call in DiabetesType.values() order, while the callback
	 * maps positions back by fixed indices, so the two agree only while the enum lists Type1,
	 * Type2, Prediabetes, Other and NoDiabetes first and in that order.
	 */
	private CharSequence[] diabetesTypeValues = null;

	private ListView listView;

	/**
	 * Lowest selectable height; together with the end value of 250 the height list has exactly 250
	 * entries.
	 */
	private static final int HEIGHT_START_VALUE_CM = 1;
	/** Height end value in cm **/
	private static final int HEIGHT_END_VALUE_CM = 250;

	@Override
	protected void loadViews(Bundle savedInstanceState) {
		super.loadViews(savedInstanceState);

		setContentView(R.layout.setting_page_personal);
		this.listView = (ListView) findViewById(R.id.fragment_settings_personl_list);
		this.listView.setOnItemClickListener(this);

		getActionBar().setTitle(R.string.sp_title_settings);

		// Started after the list view is found, because handleResult sets the adapter on that
		// view.
		startDataLoader();
	}

	@Override
	public void onItemClick(final AdapterView<?> list, final View view, final int pos, final long id) {
		// The adapter exists only once handleResult has received a non-null result, so taps before
		// that do nothing.
		final SettingsPagePersonalListAdapter adapter = (SettingsPagePersonalListAdapter)this.listView.getAdapter();
		if (adapter != null) {
			final SettingsPersonalListAdapterItem item = (SettingsPersonalListAdapterItem) adapter.getItem(pos);
			if (item != null) {
				// Each known tag opens its own editor; a tag that matches none of these branches
				// is ignored.
				if (item.tagName.equals("BIRTH_DATE_TAG_NAME")) {
					updateBirthDate(adapter, item);
				} else if (item.tagName.equals("INITIAL_WEIGHT_TAG_NAME")) {
					updateInitialWeight(adapter, item);
				} else if (item.tagName.equals("HEIGHT_TAG_NAME")) {
					updateHeight(adapter, item);
				} else if (item.tagName.equals("GENDER_TAG_NAME")) {
					updateGender(adapter, item);
				} else if (item.tagName.equals("COUNTRY_TAG_NAME")) {
					updateCountry(adapter, item);
				} else if (item.tagName.equals("DIABETES_TYPE_TAG_NAME")) {
					updateDiabetesType(adapter, item);
				} else if (item.tagName.equals("GO_UPGRADE_TAG_NAME")) {
					// Upgrade navigation is blocked in the ClinicalStudy configuration, where the
					// tap is only logged.
					if(!MMMApplication.getConfiguration().getSystemConfiguration().equals(SystemConfigurations.ClinicalStudy)) {
						final Intent intent = new Intent(this, UpgradePage.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
					} else {
						LOG.error("Navigate to upgrade page selected although system configuration is clinical study.");
					}
				} else if (item.tagName.equals("BLOOD_GLUCOSE_UNIT_TAG_NAME")) {
					// The blood glucose row changes the unit of the AllBloodGlucose measurement
					// type as a whole.
					updateUnit(adapter, item, MeasurementType.AllBloodGlucose);
				} else if (item.tagName.equals("WEIGHT_UNIT_TAG_NAME")) {
					updateUnit(adapter, item, MeasurementType.Weight);
				}
			}
		}
	}

	private void updateBirthDate(final SettingsPagePersonalListAdapter adapter, final SettingsPersonalListAdapterItem item) {
		// The picker opens on the stored birth date.
		final DatePickerDialog dialog =
				new DatePickerDialog(
						this,
						new OnDateSetListener() {
							@Override
							public void onDateSet(final DatePicker view, final int year, final int month, final int day) {
								// DatePicker reports a zero-based month, the same convention as
								// Calendar.MONTH, so it is stored unchanged.
								item.data.birthDate.set(Calendar.YEAR, year);
								item.data.birthDate.set(Calendar.MONTH, month);
								item.data.birthDate.set(Calendar.DAY_OF_MONTH, day);
								
								// Only the birth date is passed on; the database helper's
								// updateAge receives it as a Date.
								PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration()).updateAge(item.data.birthDate.getTime());

								item.valString = SettingsPagePersonalListAdapter.getBirthDateString(getApplicationContext(), item.data.birthDate);
								adapter.notifyDataSetChanged();
							}
						},
						item.data.birthDate.get(Calendar.YEAR),
						item.data.birthDate.get(Calendar.MONTH),
						item.data.birthDate.get(Calendar.DAY_OF_MONTH));
		// Do not allow to select a date in the future!
		dialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
		// The maximum date is set before the dialog is shown, so today is the latest date that can
		// be picked.
		dialog.show();
	}

	private void updateInitialWeight(final SettingsPagePersonalListAdapter adapter, final SettingsPersonalListAdapterItem item) {
		// Labels must exist before the dialog is built, because the array is passed to it
		// directly.
		initWeightValues();
		// The preselected row is the current weight minus the rounded-up valid minimum, the
		// inverse of the mapping in the callback.
		final SimpleDialogFragment dialog = SimpleDialogFragment.createListDialog(
				null,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int position) {
						// A position maps back to a weight by adding the rounded-up minimum of the
						// valid range; for a minimum of 30.5 that is 31, so position 0 gives 31
						// and position 10 gives 41.
						item.data.initialWeight = (int)Math.ceil(DataUtils.getValidMeasurementTypeRange(MeasurementType.Weight, item.data.weightUnit.getUnit()).getMin()) + position;

						// The weight is saved together with its unit so the stored value can be
						// read in that unit.
						PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration()).updateInitialWeight(item.data.initialWeight, item.data.weightUnit.getUnit());
						item.valString = SettingsPagePersonalListAdapter.GetInitialWeightString(item.data.initialWeight, item.data.weightUnit);

						adapter.notifyDataSetChanged();
					}
				},
				R.string.goal_my_weight,
				SimpleDialogFragment.NO_RESOURCE_ID,
				R.string.Cancel,
				(int)(item.data.initialWeight - Math.ceil(DataUtils.getValidMeasurementTypeRange(MeasurementType.Weight, item.data.weightUnit.getUnit()).getMin())),
				weightValues);
		dialog.show(getFragmentManager(), null);
	}

	private void initHeightLimits() {
		// Built once per page instance; the label's decimals and unit name come from the
		// Centimeter unit regardless of the height unit in the item.
		if (heightValues == null) {
			final List<CharSequence> list = new ArrayList<CharSequence>();
			final PatientDBHelper helper = PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration());
			final UnitDataHolder unit = helper.getUnit(Units.Centimeter);

			// The inclusive bound gives one label per whole centimetre, 1 cm through 250 cm.
			for (int increment = HEIGHT_START_VALUE_CM; increment <= HEIGHT_END_VALUE_CM; increment++) {
				list.add(Utils.formatValue(increment, unit.getDecimals()) + " " + unit.getName());
			}
			heightValues = list.toArray(new CharSequence[]{});
		}
	}

	private void initWeightValues() {
		// Built once and kept until updateUnit clears the field after a weight unit change.
		if (weightValues == null) {
			final List<CharSequence> list = new ArrayList<CharSequence>();
			final UnitDataHolder unit = PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration()).getMeasurementTypeUnit(MeasurementType.Weight);
			final MinMaxValuesHolder validRange = DataUtils.getValidMeasurementTypeRange(MeasurementType.Weight, unit.getUnit());
			final int increment = 1;
			// The valid range is rounded inward to whole numbers, so a range of 30.5 to 300.2
			// yields labels 31 through 300 in steps of 1.
			final int startValue = (int) Math.ceil(validRange.getMin());
			final int endValue = (int) Math.floor(validRange.getMax());
			for (int i = startValue; i <= endValue; i += increment) {
				list.add(Utils.formatValue(i, unit.getDecimals()) + " " + unit.getName());
			}
			weightValues = list.toArray(new CharSequence[]{});
		}
	}

	private void initGenderValues() {
		if (genderValues == null) {
			final List<CharSequence> list = new ArrayList<CharSequence>();
			list.add(getApplicationContext().getResources().getString(R.string.gender_male));
			list.add(getApplicationContext().getResources().getString(R.string.gender_Female));
			genderValues = list.toArray(new CharSequence[]{});
		}
	}
	private void updateHeight(final SettingsPagePersonalListAdapter adapter, final SettingsPersonalListAdapterItem item) {
		initHeightLimits();

		// The preselected row is the height minus 1, so a stored height of 175 selects row 174.
		final SimpleDialogFragment dialog = SimpleDialogFragment.createListDialog(
				null,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int position) {
						// Inverse of the preselection: position 174 gives 175 cm.
						item.data.height = position + HEIGHT_START_VALUE_CM;

						// The height is cast to int before saving, dropping any fraction.
						PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration()).updateHeight((int)item.data.height);

						item.valString = SettingsPagePersonalListAdapter.GetHeightString(item.data.height, item.data.heightUnit);

						adapter.notifyDataSetChanged();
					}
				},
				R.string.goal_my_heigt,
				SimpleDialogFragment.NO_RESOURCE_ID,
				R.string.Cancel,
				(int)(item.data.height - HEIGHT_START_VALUE_CM),
				heightValues);
		dialog.show(getFragmentManager(), null);
	}

	private void updateGender(final SettingsPagePersonalListAdapter adapter, final SettingsPersonalListAdapterItem item) {
		initGenderValues();

		// Unlike the weight and height dialogs, no preselected row is passed here.
		final SimpleDialogFragment dialog = SimpleDialogFragment.createListDialog(
				null,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int position) {
						// Any position other than 1 is treated as male.
						item.data.isFemale = position == 1;

						PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration()).updateGender(item.data.isFemale);

						item.valString = SettingsPagePersonalListAdapter.getGenderString(getApplicationContext(), item.data.isFemale);
						adapter.notifyDataSetChanged();
					}
				},
				R.string.goal_my_sex,
				SimpleDialogFragment.NO_RESOURCE_ID,
				R.string.Cancel,
				genderValues);
		dialog.show(getFragmentManager(), null);
	}

	private void updateCountry(final SettingsPagePersonalListAdapter adapter, final SettingsPersonalListAdapterItem item) {
		// In ClinicalStudy the country cannot be changed and the tap is only logged.
		if(!MMMApplication.getConfiguration().getSystemConfiguration().equals(SystemConfigurations.ClinicalStudy)) {
			final List<CharSequence> list = new ArrayList<CharSequence>();
			list.add(getApplicationContext().getResources().getString(R.string.signup_personal_info_country_database_selection_sweden));
			list.add(getApplicationContext().getResources().getString(R.string.signup_personal_info_country_database_selection_uk));
			contriesValues = list.toArray(new CharSequence[]{});

			final SimpleDialogFragment dialog = SimpleDialogFragment.createListDialog(
					null,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int position) {
							// Any position other than 0 maps to Uk.
							item.data.country = position == 0 ? CountryDatabaseSelection.Sweden : CountryDatabaseSelection.Uk;

							// The country is saved as a generic setting through its numeric value.
							PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration()).updateSetting(SettingType.CountryDatabaseSelection, item.data.country.getValue());

							item.valString = SettingsPagePersonalListAdapter.getCountryString(getApplicationContext(), item.data.country);
							adapter.notifyDataSetChanged();
						}
					},
					R.string.sp_country_wheel_title,
					SimpleDialogFragment.NO_RESOURCE_ID,
					R.string.Cancel,
					contriesValues);
			dialog.show(getFragmentManager(), null);
		} else {
			LOG.error("Country database selection selected although system configuration is clinical study.");
		}
	}

	private void updateDiabetesType(final SettingsPagePersonalListAdapter adapter, final SettingsPersonalListAdapterItem item) {
		if(!MMMApplication.getConfiguration().getSystemConfiguration().equals(SystemConfigurations.ClinicalStudy)) {
			final List<CharSequence> list = new ArrayList<CharSequence>();
			// A constant not handled by the switch adds no label.
			for(final DiabetesType dt : DiabetesType.values()) {
				switch (dt) {
					case Type1:
						list.add(getApplicationContext().getResources().getString(R.string.signup_personal_info_diabetes_type_type_1));
						break;
					case Type2:
						list.add(getApplicationContext().getResources().getString(R.string.signup_personal_info_diabetes_type_type_2));
						break;
					case Prediabetes:
						list.add(getApplicationContext().getResources().getString(R.string.signup_personal_info_diabetes_type_prediabetes));
						break;
					case Other:
						list.add(getApplicationContext().getResources().getString(R.string.signup_personal_info_diabetes_type_other));
						break;
					case NoDiabetes:
						list.add(getApplicationContext().getResources().getString(R.string.signup_personal_info_diabetes_type_none));
						break;

					default:
						break;
				}
			}
			diabetesTypeValues = list.toArray(new CharSequence[]{});

			final SimpleDialogFragment dialog = SimpleDialogFragment.createListDialog(
					null,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int position) {
							// Position 0, and any unexpected position, falls to the default and
							// becomes Type1.
							switch(position) {
								case 1:
									item.data.diabetesType = DiabetesType.Type2;
									break;
								case 2:
									item.data.diabetesType = DiabetesType.Prediabetes;
									break;
								case 3:
									item.data.diabetesType = DiabetesType.Other;
									break;
								case 4:
									item.data.diabetesType = DiabetesType.NoDiabetes;
									break;

								default:
									item.data.diabetesType = DiabetesType.Type1;
									break;
							}

							PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration()).updateSetting(SettingType.DiabetesType, item.data.diabetesType.getValue());

							item.valString = SettingsPagePersonalListAdapter.getDiabetesTypeString(getApplicationContext(), item.data.diabetesType);
							adapter.notifyDataSetChanged();
						}
					},
					R.string.sp_diabetes_type_wheel_title,
					SimpleDialogFragment.NO_RESOURCE_ID,
					R.string.Cancel,
					diabetesTypeValues);
			dialog.show(getFragmentManager(), null);
		} else {
			LOG.error("Diabetes type selected although system configuration is clinical study.");
		}
	}

	private void updateUnit(final SettingsPagePersonalListAdapter adapter, final SettingsPersonalListAdapterItem item, final MeasurementType measurementType) {
		if(!MMMApplication.getConfiguration().getSystemConfiguration().equals(SystemConfigurations.ClinicalStudy)) {
			final PatientDBHelper helper = PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration());
			// The same units list supplies the labels and is captured by the callback, so label i
			// and units.get(i) always describe the same unit.
			final List<Units> units = helper.getAvailableMeasurementTypeUnits(measurementType);
			final CharSequence[] list = new CharSequence[units.size()];
			for (int i = 0; i < units.size(); i++) {
				list[i] = getApplicationContext().getResources().getString(units.get(i).getResourceId());
			}

			final SimpleDialogFragment dialog = SimpleDialogFragment.createListDialog(
					null,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int position) {
							final PatientDBHelper helper = PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration());

							switch (measurementType) {
								case Weight:
									// The old unit is kept so the initial weight can be converted
									// from it into the newly chosen unit.
									final UnitDataHolder oldWeightUnit = item.data.weightUnit;
									item.data.weightUnit = helper.getUnit(units.get(position));

									// The converted weight is kept only in the item data; what is
									// saved below is the unit choice.
									item.data.initialWeight = DataUtils.convertValue(item.data.initialWeight, oldWeightUnit.getUnit(), item.data.weightUnit.getUnit());

									item.valString = item.data.weightUnit.getName();

									// The initial weight row is looked up by tag and relabelled
									// too, since its value and unit text both changed.
									adapter.getItem("INITIAL_WEIGHT_TAG_NAME").valString = SettingsPagePersonalListAdapter.GetInitialWeightString(item.data.initialWeight, item.data.weightUnit);

									// Clearing the cache makes initWeightValues rebuild both the
									// labels and the range in the new unit on the next weight
									// dialog.
									weightValues = null;
									break;
								// All blood glucose types share the single bgUnit field.
								case FastingBG:
								case NonspecifiedBG:
								case PreprandialBG:
								case PostprandialBG:
								case AllBloodGlucose:
									item.data.bgUnit = helper.getUnit(units.get(position));
									item.valString = item.data.bgUnit.getName();
									break;
								default:
									LOG.error("Unable to change unit. Unknown measurement type: '{}'.", measurementType);
									// Returning here skips saving the unit and refreshing the
									// list.
									return;
							}

							// The unit is saved under the measurement type passed in, e.g.
							// AllBloodGlucose for the blood glucose row.
							helper.setMeasurementTypeUnit(measurementType, units.get(position));
							adapter.notifyDataSetChanged();
						}
					},
					R.string.settins_page_select_unit_dialog_title,
					SimpleDialogFragment.NO_RESOURCE_ID,
					R.string.Cancel,
					list);
			dialog.show(getFragmentManager(), null);
		} else {
			LOG.error("Unit change selected although system configuration is clinical study.");
		}
	}

	@Override
	public void handleResult(final LoaderOutputData result) {
		// With a null result no adapter is set, so row taps keep being ignored.
		if (result != null) {
			this.listView.setAdapter(SettingsPagePersonalListAdapter.getInstance(this, result, this));
		} else {
			LOG.error("Unable to handle loader result. Result is null.");
		}
	}

	@Override
	protected DataLoader<Void, LoaderOutputData> getDataLoader(final View progressIndicator) {
		// The loader reads from the patient database and reports to this page, which receives the
		// result in handleResult.
		return new SettingsPageDataLoader(
				PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration()),
				this,
				progressIndicator);
	}

	@Override
	public void onRequiresInsulinCheckedChanged(final boolean requiresInsulin) {
		// In ClinicalStudy the switch change is not saved and is only logged.
		if(!MMMApplication.getConfiguration().getSystemConfiguration().equals(SystemConfigurations.ClinicalStudy)) {
			// The boolean is stored as 1.0 for true and 0.0 for false.
			PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration()).updateSetting(SettingType.RequiresInsulin, requiresInsulin ? 1.0 : 0.0);
		} else {
			LOG.error("Requires insulin checked state changed although system configuration is clinical study.");
		}
	}
}
