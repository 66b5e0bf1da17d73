/*
 * Lets the user create or edit a blood glucose entry and its insulin registrations. When a
 * serialized BloodGlucosePageDataHolder arrives through the intent or the saved state, the page
 * edits that entry, and each change is written to PatientDBHelper as soon as the user confirms it.
 * Without a holder it builds an empty form, starts a loader that adds insulin rows later, and
 * shows an action mode as the save/cancel bar. When that action mode ends, the page finishes,
 * returning either the adapter's new values or RESULT_CANCELED. Item clicks open time or value
 * dialogs, and onPause removes the tagged dialogs.
 */
package com.elrora.mmm.action;

import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TimePicker;

import com.elrora.configuration.FeatureRoleMatrix;
import com.elrora.configuration.SystemConfigurations;
import com.elrora.configuration.SystemFeature;
import com.elrora.data.DataUtils;
import com.elrora.data.MeasurementType;
import com.elrora.data.MedicineItemClasses;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.SettingType;
import com.elrora.data.Units;
import com.elrora.data.dataholders.NameDataHolder;
import com.elrora.data.dataholders.RegimeMedicineItemDataHolder;
import com.elrora.data.dataholders.ValueDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.action.dialog.InputDialogFragment;
import com.elrora.mmm.action.dialog.SimpleDialogFragment;
import com.elrora.mmm.business.BloodGlucosePageDataHolder;
import com.elrora.mmm.dataloaders.DataLoader;
import com.elrora.mmm.dataloaders.EditBloodGlucosePageDataLoader;
import com.elrora.mmm.widget.BloodGlucosePageDataHolderAdapter;

import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditBloodGlucosePage extends
        DataLoaderPage<EditBloodGlucosePageDataLoader.LoaderInputData, EditBloodGlucosePageDataLoader.LoaderOutputData>
            implements
                BloodGlucosePageDataHolderAdapter.OnEditItemChangeListener,
                AdapterView.OnItemClickListener,
                ActionMode.Callback {
    private static final Logger LOG = LoggerFactory.getLogger(EditBloodGlucosePage.class);

    /**
     * Fragment tags let onPause find and remove these dialogs; the confirmation dialog in
     * OnScheduledInsulinTakenChanged is shown with a null tag, so onPause does not look for it.
     */
    private static final String BG_VALUE_DIALOG_TAG_NAME =
            "com.elrora.mmm.action.EditBloodGlucosePage.BG_VALUE_DIALOG_TAG_NAME";
    private static final String SCHEDULED_INSULIN_VALUE_DIALOG_TAG_NAME =
            "com.elrora.mmm.action.EditBloodGlucosePage.SCHEDULED_INSULIN_VALUE_DIALOG_TAG_NAME";
    private static final String BOLUS_INSULIN_VALUE_DIALOG_TAG_NAME =
            "com.elrora.mmm.action.EditBloodGlucosePage.BOLUS_INSULIN_VALUE_DIALOG_TAG_NAME";
    private static final String FEEDBACK_DIALOG_TAG_NAME =
            "com.elrora.mmm.action.EditBloodGlucosePage.FEEDBACK_DIALOG_TAG_NAME";
    /**
     * Key used for the Serializable holder both in the launching intent's extras and in the saved
     * instance state; whether it yields a holder decides between edit mode and new-entry mode.
     */
    public static final String BLOOD_GLUCOSE_PAGE_DATA_HOLDER_KEY =
            "com.elrora.mmm.action.EditBloodGlucosePage.BLOOD_GLUCOSE_PAGE_DATA_HOLDER_KEY";

    /**
     * Used as the initial dialog value when a BG item's value is zero; it is converted from mmol/L
     * into the item's unit before it is shown.
     */
    private static final double DEFAULT_BG_VALUE_MMOL_L = 5.5;
    /**
     * Initial bolus dialog value when the item's value is zero; unlike the BG default, it is
     * passed on without unit conversion.
     */
    private static final double DEFAULT_INSULIN_VALUE_U = 1;
    /**
     * Non-null only in new-entry mode, from startActionMode in loadViews until
     * onDestroyActionMode; dispatchKeyEvent uses it to tell whether back should mark the form as
     * discarded.
     */
    private ActionMode actionMode = null;
    private BloodGlucosePageDataHolderAdapter adapter;
    private BloodGlucosePageDataHolder bloodGlucosePageDataHolder;
    /**
     * Both flags are read once in onDestroyActionMode: either one true means discard, both false
     * means save.
     */
    private boolean backPressed = false;
    private boolean cancelPressed = false;

    /**
     * Extra under which saveNewValues returns adapter.getNewValues() to the caller with RESULT_OK.
     */
    public static final String RESULT_DATA_KEY =
            "com.elrora.mmm.action.EditBloodGlucosePage.RESULT_DATA_KEY";

    @Override
    protected void loadViews(Bundle savedInstanceState) {
        super.loadViews(savedInstanceState);
        LOG.trace("Loading edit bg page.");

        setContentView(R.layout.edit_blood_glucose_item_page);

        // Restored state takes priority over the intent, so a recreated page keeps the holder that
        // onSaveInstanceState wrote, including changes already made to it.
        if (savedInstanceState != null) {
            bloodGlucosePageDataHolder = (BloodGlucosePageDataHolder) savedInstanceState.getSerializable(BLOOD_GLUCOSE_PAGE_DATA_HOLDER_KEY);
        } else {
            final Bundle bundle = getIntent().getExtras();

            if (bundle != null) {
                bloodGlucosePageDataHolder = (BloodGlucosePageDataHolder) bundle.getSerializable(BLOOD_GLUCOSE_PAGE_DATA_HOLDER_KEY);
            }
        }

        // Edit mode: the adapter wraps the existing holder, and no loader or action mode is
        // started, so nothing is returned through setResult; each listener callback persists its
        // own change instead.
        if (bloodGlucosePageDataHolder != null) {
            getActionBar().setTitle(R.string.edit_blood_glucose_page_title);
            getActionBar().setSubtitle(Utils.formatDate("dd MMM", getCurrentDate().getTime()));

            adapter = BloodGlucosePageDataHolderAdapter.getInstance(getApplicationContext(),
                    bloodGlucosePageDataHolder,
                    this);

            getFragmentManager().beginTransaction().replace(
                    R.id.edit_blood_glucose_item_page_content,
                    InputDialogFragment.createInputFragment(adapter, this)).commit();
        } else {
            // New-entry mode: the adapter gets the AllBloodGlucose unit, a flag that is true when
            // the current role is not authorized for the Insulin feature, and a requires-insulin
            // flag forced to true under ClinicalStudy, else taken from whether the RequiresInsulin
            // setting equals 1.0.
            adapter = BloodGlucosePageDataHolderAdapter.getInstance(getApplicationContext(),
                    PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration()).getMeasurementTypeUnit(MeasurementType.AllBloodGlucose),
                    this,
                    !FeatureRoleMatrix.getInstance().isAuthorized(SystemFeature.Insulin, MMMApplication.getConfiguration().getCurrentRole(getApplicationContext())),
                    MMMApplication.getConfiguration().getSystemConfiguration().equals(SystemConfigurations.ClinicalStudy)
                            ? true
                            : DataUtils.doubleEquals(
                                PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration()).selectSetting(SettingType.RequiresInsulin),
                                1.0),
                    getCurrentDate());

            getFragmentManager().beginTransaction().replace(
                    R.id.edit_blood_glucose_item_page_content,
                    InputDialogFragment.createInputFragment(adapter, this)).commit();

            // One loader input carries the current date in milliseconds and the insulin
            // authorization; its output reaches handleResult, which appends the insulin rows to
            // the adapter.
            startDataLoader(new EditBloodGlucosePageDataLoader.LoaderInputData[]{
                    new EditBloodGlucosePageDataLoader.LoaderInputData(getCurrentDate().getTime(),
                            FeatureRoleMatrix.getInstance().isAuthorized(SystemFeature.Insulin, MMMApplication.getConfiguration().getCurrentRole(getApplicationContext())))
            });

            // Started last, after the fragment and loader are set up; the lifetime of this action
            // mode is the form's lifetime, because any way it ends leads to discardNewValues or
            // saveNewValues and so to finish.
            actionMode = startActionMode(this);
            actionMode.setTitle(R.string.Save);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the edit-mode holder is stored; in new-entry mode nothing is saved here, so a
        // recreated page takes the new-entry branch again and starts a fresh form.
        if (bloodGlucosePageDataHolder != null) {
            outState.putSerializable(BLOOD_GLUCOSE_PAGE_DATA_HOLDER_KEY, bloodGlucosePageDataHolder);
        }
    }

    @Override
    public void onPause() {
        // Each of the four tags is looked up on its own and removed in its own transaction; a tag
        // with no fragment is skipped.
        Fragment dialog = getFragmentManager().findFragmentByTag(BG_VALUE_DIALOG_TAG_NAME);

        if (dialog != null) {
            getFragmentManager().beginTransaction().remove(dialog).commit();
        }

        dialog = getFragmentManager().findFragmentByTag(SCHEDULED_INSULIN_VALUE_DIALOG_TAG_NAME);

        if (dialog != null) {
            getFragmentManager().beginTransaction().remove(dialog).commit();
        }

        dialog = getFragmentManager().findFragmentByTag(BOLUS_INSULIN_VALUE_DIALOG_TAG_NAME);

        if (dialog != null) {
            getFragmentManager().beginTransaction().remove(dialog).commit();
        }

        dialog = getFragmentManager().findFragmentByTag(FEEDBACK_DIALOG_TAG_NAME);

        if (dialog != null) {
            getFragmentManager().beginTransaction().remove(dialog).commit();
        }

        super.onPause();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only relevant while the save/cancel action mode is showing, which is only in new-entry
        // mode.
        if (actionMode != null) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    // The flag is set on key-up, before super dispatches the event, so when back
                    // ends the action mode, onDestroyActionMode sees backPressed and discards.
                    // Since actionMode exists only when the holder is null, this assigns true
                    // whenever it runs.
                    backPressed = bloodGlucosePageDataHolder != null ? false : true;
                }
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // The confirm_save_menu supplies the cancel item handled in onActionItemClicked; returning
        // true lets the mode be created.
        getMenuInflater().inflate(R.menu.confirm_save_menu, menu);

        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false reports that the menu needed no update.
        return false;
    }

    @Override
    public final void onDestroyActionMode(ActionMode mode) {
        // Cleared first so that later key events no longer touch backPressed once the bar is gone.
        actionMode = null;

        // Any ending of the action mode other than back or the cancel item counts as confirmation
        // and saves the values.
        if (backPressed || cancelPressed) {
            discardNewValues();
        } else {
            saveNewValues();
        }
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean result = true;

        final int id = item.getItemId();

        // The cancel item sets its flag before mode.finish(), because finishing triggers
        // onDestroyActionMode, which reads the flag; every other item returns false and is left
        // unhandled.
        if (id == R.id.confirm_save_menu_cancel) {
            cancelPressed = true;

            mode.finish();
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public void OnBgTypeChanged(BloodGlucosePageDataHolder editItem, MeasurementType bgType, BloodGlucosePageDataHolderAdapter.BloodGlucosePageDataHolderAdapterItem item) {
        // Acts only in edit mode. The type change is carried out as a delete of the stored measure
        // event followed by an insert with the new type and the same unit, time and value, because
        // no call here updates the type in place.
        if (bloodGlucosePageDataHolder != null) {
            final PatientDBHelper db = PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration());

            // The delete must report exactly one row; otherwise no insert is attempted and the
            // error is only logged.
            if (db.deleteMeasureEvent(bloodGlucosePageDataHolder.bgDataHolder.getMeasureEventId()) == 1) {
                final String id = db.insertVarData(bgType,
                        bloodGlucosePageDataHolder.unitData.getUnit(),
                        item.time.getTime(),
                        item.value);

                // An empty id means the insert failed; the holder is then left unchanged and keeps
                // the previous event id.
                if ("".equals(id)) {
                    LOG.error("Unable to insert bg measurement.");
                } else {
                    // On success the holder takes the new event id and type tag, so later time or
                    // value edits target the new row.
                    bloodGlucosePageDataHolder.bgDataHolder.copy(new ValueDataHolder(id,
                            bgType.getTagName(),
                            item.time,
                            item.value,
                            bloodGlucosePageDataHolder.unitData.getUnit()));
                }
            } else {
                LOG.error("Unable to delete bg measurement.");
            }
        }
    }

    @Override
    public void OnScheduledInsulinTakenChanged(RegimeMedicineItemDataHolder editItem, boolean taken, BloodGlucosePageDataHolderAdapter.BloodGlucosePageDataHolderAdapterItem item) {
        // Ticking the item inserts a registration right away with the item's current value and
        // time, copies value, time and new id into the edit item, then opens the value dialog
        // without a cancel button so the user confirms the amount. This happens in both modes.
        if (taken) {
            final String id = PatientDBHelper.getInstance(getApplicationContext(),
                    MMMApplication.getConfiguration()).insertMyMedicineData(editItem.getMedicineRegimeStructureId(),
                    item.time.getTime(),
                    item.value);

            if ("".equals(id)) {
                LOG.error("Unable to insert medicine data.");
            } else {
                editItem.setActualRegistrations(item.value);
                editItem.setMeasureEventTime(item.time);
                editItem.setPerformedRegisteredMeasureEventId(id);

                adapter.notifyDataSetChanged();

                editScheduledInsulin(item, false);
            }
        } else {
            // Unticking asks for confirmation first. Yes deletes the registration and resets the
            // actual amount and the row value to the expected amount; No re-ticks the row, so the
            // checkbox matches the stored state.
            final SimpleDialogFragment dialog = SimpleDialogFragment.createAlertDialog(new SimpleDialogFragment.SimpleDialogFragmentListener() {
                @Override
                public void onPositiveClick(SimpleDialogFragment dialog) {
                    if (PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration())
                            .deleteMeasureEvent(editItem.getPerformedRegisteredMeasureEventId()) != 1) {
                        LOG.error("Unable to delete scheduled insulin measure event.");
                    } else {
                        // Resetting actual to expected and clearing the event id returns the item
                        // to its unregistered state; this happens only when the delete reports
                        // exactly one row.
                        editItem.setActualRegistrations(editItem.getExpectedRegistrations());
                        editItem.setPerformedRegisteredMeasureEventId("");

                        item.value = editItem.getExpectedRegistrations();

                        adapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onNegativeClick(SimpleDialogFragment dialog) {
                    item.taken = true;

                    adapter.notifyDataSetChanged();
                }
            },
            R.string.edit_blood_glucose_remove_registration_title,
            R.string.edit_blood_glucose_remove_registration_text,
            R.string.Yes,
            R.string.No);

            dialog.show(getFragmentManager(), null);
        }
    }

    @Override
    public void onLearnMoreClicked() {
        // Opens UpgradePage and passes the current date under the key string that SubLevelPage
        // uses for it.
        final Intent changeSystemConfiguration = new Intent(this,
                UpgradePage.class);
        changeSystemConfiguration.putExtra("com.elrora.mmm.action.SubLevelPage.CURRENT_DATE_KEY",
                getCurrentDate());

        startActivity(changeSystemConfiguration);
    }

    @Override
    public void onRequiresInsulinChecked() {
        // The setting is only written outside ClinicalStudy; in ClinicalStudy loadViews already
        // forces requires-insulin to true, so a change there is only logged.
        if (!MMMApplication.getConfiguration().getSystemConfiguration().equals(SystemConfigurations.ClinicalStudy)) {
            PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration()).updateSetting(SettingType.RequiresInsulin, 1.0);
        } else {
            LOG.error("Requires insulin checked state changed althought system configuration is clinical study.");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent,
                            View view,
                            int position,
                            long id) {

        final BloodGlucosePageDataHolderAdapter.BloodGlucosePageDataHolderAdapterItem item =
                (BloodGlucosePageDataHolderAdapter.BloodGlucosePageDataHolderAdapterItem) adapter.getItem(position);

        if (item != null) {

            // The row's group tag decides which editor opens: a time picker, the BG value dialog,
            // the scheduled insulin dialog, or the bolus dialog. A BG type row gets nothing here,
            // because its change arrives through OnBgTypeChanged.
            final NameDataHolder group = adapter.getChildGroup(position);

            if (group != null) {
                if ("TIME_GROUP_TAG_NAME".equals(group.tagName)) {

                    // A 24-hour picker preset from the item's time. Only hour and minute are
                    // replaced, so picking 14:05 on a 08:30 item sets HOUR_OF_DAY 14 and MINUTE 5
                    // and keeps the date and seconds.
                    final TimePickerDialog dialog = new TimePickerDialog(this,
                            new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                    // In edit mode the holder's own calendar is updated for its
                                    // type and the new time is persisted by measure event id; time
                                    // stays null for other types, so no database update happens
                                    // for them.
                                    if (bloodGlucosePageDataHolder != null) {

                                        String measureEventId = "";
                                        Date time = null;

                                        switch (bloodGlucosePageDataHolder.type) {
                                            case BloodGlucose:
                                                bloodGlucosePageDataHolder.bgDataHolder.getCalendar().set(Calendar.HOUR_OF_DAY, hourOfDay);
                                                bloodGlucosePageDataHolder.bgDataHolder.getCalendar().set(Calendar.MINUTE, minute);

                                                measureEventId = bloodGlucosePageDataHolder.bgDataHolder.getMeasureEventId();
                                                time = bloodGlucosePageDataHolder.bgDataHolder.getCalendar().getTime();
                                                break;
                                            case Insulin:
                                                bloodGlucosePageDataHolder.nonScheduledInsulinDataHolder.getMeasureEventTime().set(Calendar.HOUR_OF_DAY, hourOfDay);
                                                bloodGlucosePageDataHolder.nonScheduledInsulinDataHolder.getMeasureEventTime().set(Calendar.MINUTE, minute);

                                                measureEventId = bloodGlucosePageDataHolder.nonScheduledInsulinDataHolder.getPerformedRegisteredMeasureEventId();
                                                time = bloodGlucosePageDataHolder.nonScheduledInsulinDataHolder.getMeasureEventTime().getTime();
                                                break;
                                            case Carbohydrates:
                                            default:
                                                LOG.error("Received time item click event but type is carbs.");
                                                break;
                                        }

                                        if (time != null) {
                                            PatientDBHelper.getInstance(getApplicationContext(),
                                                    MMMApplication.getConfiguration()).updateMeasureEventTime(measureEventId,
                                                    time);
                                        }
                                    }

                                    // The adapter row's time is updated in both modes; in
                                    // new-entry mode this is the only place the picked time is
                                    // kept.
                                    item.time.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                    item.time.set(Calendar.MINUTE, minute);

                                    adapter.notifyDataSetChanged();
                                }
                            },
                            item.time.get(Calendar.HOUR_OF_DAY),
                            item.time.get(Calendar.MINUTE),
                            true);

                    dialog.show();
                } else if ("BG_VALUE_GROUP_TAG_NAME".equals(group.tagName)) {
                    final InputDialogFragment dialog = InputDialogFragment.createInputDialog(new SimpleDialogFragment.SimpleDialogFragmentListener() {
                        @Override
                        public void onPositiveClick(SimpleDialogFragment dialog) {
                            final double newValue = ((InputDialogFragment) dialog).getCurrentValue();

                            // In edit mode a BG holder is updated and its value persisted under
                            // the row's type and unit; other holder types only log, yet the row
                            // value below still changes.
                            if (bloodGlucosePageDataHolder != null) {
                                if (bloodGlucosePageDataHolder.type == BloodGlucosePageDataHolder.Type.BloodGlucose) {

                                    bloodGlucosePageDataHolder.bgDataHolder.value = newValue;

                                    final Calendar today = Calendar.getInstance();

                                    final PatientDBHelper db = PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration());

                                    db.updateVarData(bloodGlucosePageDataHolder.bgDataHolder.getMeasureEventId(),
                                            item.bgType,
                                            item.unit.getUnit(),
                                            newValue);

                                    // Feedback is looked up only when the reading's year, month
                                    // and day match today's, so editing an older reading never
                                    // shows a feedback dialog.
                                    if (today.get(Calendar.YEAR) == bloodGlucosePageDataHolder.bgDataHolder.getCalendar().get(Calendar.YEAR) &&
                                            today.get(Calendar.MONTH) == bloodGlucosePageDataHolder.bgDataHolder.getCalendar().get(Calendar.MONTH) &&
                                                today.get(Calendar.DATE) == bloodGlucosePageDataHolder.bgDataHolder.getCalendar().get(Calendar.DATE)) {
                                        final Pair<String, String> activeFeedbackMessage =
                                                db.getMeasurementTypeActiveFeedback(item.bgType,
                                                        newValue,
                                                        item.unit.getUnit(),
                                                        bloodGlucosePageDataHolder.bgDataHolder.getCalendar().getTime());

                                        // A null pair means no active feedback; otherwise first
                                        // and second become the dialog's title and text, with only
                                        // an Ok button and no listener.
                                        if (activeFeedbackMessage != null) {
                                            final SimpleDialogFragment feedbackDialog = SimpleDialogFragment.createAlertDialog(null,
                                                    activeFeedbackMessage.first,
                                                    activeFeedbackMessage.second,
                                                    R.string.Ok,
                                                    SimpleDialogFragment.NO_RESOURCE_ID);

                                            feedbackDialog.show(getFragmentManager(), FEEDBACK_DIALOG_TAG_NAME);
                                        }
                                    }
                                } else {
                                    LOG.error("Received bg value item click event but type is carbs or insulin.");
                                }
                            }

                            // The row value is set in both modes so the list shows the new value;
                            // in new-entry mode it reaches the caller through
                            // adapter.getNewValues().
                            item.value = newValue;

                            adapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onNegativeClick(SimpleDialogFragment dialog) {

                        }
                    },
                            R.string.edit_blood_glucose_list_header_bg,
                            SimpleDialogFragment.NO_RESOURCE_ID,
                            R.string.Done,
                            R.string.Cancel,
                            DataUtils.doubleEquals(item.value, 0) ? DataUtils.convertValue(DEFAULT_BG_VALUE_MMOL_L,
                                    Units.MillimolPerLiter,
                                    item.unit.getUnit()) : item.value,
                            item.unit,
                            DataUtils.getValidMeasurementTypeRange(item.bgType, item.unit.getUnit()));

                    dialog.show(getFragmentManager(), BG_VALUE_DIALOG_TAG_NAME);
                } else if ("SCHEDULED_INSULIN_GROUP_TAG_NAME".equals(group.tagName)) {
                    // Only an already ticked row opens the editor, here with a cancel button;
                    // unticked rows are handled through OnScheduledInsulinTakenChanged.
                    if (item.taken) {
                        editScheduledInsulin(item, true);
                    }
                } else if ("BOLUS_INSULIN_GROUP_TAG_NAME".equals(group.tagName)) {
                    final InputDialogFragment dialog = InputDialogFragment.createInputDialog(new SimpleDialogFragment.SimpleDialogFragmentListener() {
                        @Override
                        public void onPositiveClick(SimpleDialogFragment dialog) {
                            final double newValue = ((InputDialogFragment) dialog).getCurrentValue();

                            if (bloodGlucosePageDataHolder != null) {
                                // Only an Insulin-type holder in edit mode is persisted, as a
                                // non-regime medicine update keyed by its registration id.
                                if (bloodGlucosePageDataHolder.type == BloodGlucosePageDataHolder.Type.Insulin) {
                                    bloodGlucosePageDataHolder.nonScheduledInsulinDataHolder.setActualRegistrations(newValue);

                                    PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration())
                                            .updateNonRegimeMyMedicineData(bloodGlucosePageDataHolder.nonScheduledInsulinDataHolder.getPerformedRegisteredMeasureEventId(),
                                                    newValue);
                                } else {
                                    LOG.error("Received bolus insulin value item click event but type is carbs or bg.");
                                }
                            }

                            item.value = newValue;

                            adapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onNegativeClick(SimpleDialogFragment dialog) {

                        }
                    },
                            R.string.edit_blood_glucose_list_header_bolus_insulin,
                            SimpleDialogFragment.NO_RESOURCE_ID,
                            R.string.Done,
                            R.string.Cancel,
                            DataUtils.doubleEquals(item.value, 0) ? DEFAULT_INSULIN_VALUE_U : item.value,
                            item.unit,
                            Utils.getValidMedicineClassRange(MedicineItemClasses.Insulin));

                    dialog.show(getFragmentManager(), BOLUS_INSULIN_VALUE_DIALOG_TAG_NAME);
                } else if ("BG_TYPE_GROUP_TAG_NAME".equals(group.tagName)) {
                    LOG.error("Got item click event for bg type.");
                } else {
                    LOG.error("Unable to handle item click. Unknown group '{}' @ child position {}.", group.tagName, position);
                }
            } else {
                LOG.error("Unable to handle item click. Group is null @ child position {}.", position);
            }
        } else {
            LOG.error("Unable to handle item click. Item is null @ position {}.", position);
        }
    }

    @Override
    public void handleResult(EditBloodGlucosePageDataLoader.LoaderOutputData result) {
        // Adds the scheduled and bolus insulin rows once the loader finishes, recomputing the
        // authorization flag the same way loadViews does; a null result leaves the form without
        // insulin rows.
        if (result != null) {
            adapter.addInsulin(getApplicationContext(),
                    result.scheduledInsulin,
                    result.bolusInsulin,
                    result.insulinUnit,
                    !FeatureRoleMatrix.getInstance().isAuthorized(SystemFeature.Insulin, MMMApplication.getConfiguration().getCurrentRole(getApplicationContext())));
        } else {
            LOG.error("Unable to handle result. Result is null.");
        }
    }

    @Override
    protected DataLoader<EditBloodGlucosePageDataLoader.LoaderInputData, EditBloodGlucosePageDataLoader.LoaderOutputData> getDataLoader(View progressIndicator) {
        // The loader reports back to this page, which receives its output in handleResult, and
        // uses the given view as its progress indicator.
        return new EditBloodGlucosePageDataLoader(PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration()),
                this,
                progressIndicator);
    }

    private void discardNewValues() {
        // Cancelling returns no data extra; the caller only sees RESULT_CANCELED.
        setResult(RESULT_CANCELED);

        finish();
    }

    private void saveNewValues() {
        final Intent data = new Intent();

        // The adapter collects the values entered in new-entry mode; the caller reads them under
        // RESULT_DATA_KEY.
        data.putExtra(RESULT_DATA_KEY, adapter.getNewValues());

        setResult(RESULT_OK, data);

        finish();
    }

    /**
     * Opens the scheduled insulin value dialog. showCancel is false when it follows a fresh tick,
     * so the user can only confirm the amount. The edited item is the holder's
     * nonScheduledInsulinDataHolder in edit mode, or the row's bolusInsulin otherwise, cast to
     * RegimeMedicineItemDataHolder.
     */
    private void editScheduledInsulin(final BloodGlucosePageDataHolderAdapter.BloodGlucosePageDataHolderAdapterItem item, boolean showCancel) {
        InputDialogFragment dialog = InputDialogFragment.createInputDialog(new SimpleDialogFragment.SimpleDialogFragmentListener() {
            @Override
            public void onPositiveClick(SimpleDialogFragment dialog) {
                final double newValue = ((InputDialogFragment) dialog).getCurrentValue();

                // The item is chosen again on Done, by the same expression as in the dialog
                // arguments below, so both refer to the same object while the holder does not
                // change.
                final RegimeMedicineItemDataHolder editItem = (RegimeMedicineItemDataHolder)
                        (bloodGlucosePageDataHolder != null ? bloodGlucosePageDataHolder.nonScheduledInsulinDataHolder : item.bolusInsulin);

                editItem.getPerformedRegisteredMeasureEventId();

                LOG.debug("Updating scheduled insulin value. Structure id is '{}'. " +
                        "Time is '{}'. " +
                        "New value is {}.",
                        editItem.getMedicineRegimeStructureId(),
                        Utils.formatDate("yyyy-MM-dd HH:mm",
                                editItem.getMeasureEventTime().getTime()),
                        newValue);

                // Done always inserts a new registration at the item's stored event time, not at
                // the row's time, and keeps the returned id as the item's current registration.
                final String measureEventId =
                        PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration())
                                .insertMyMedicineData(editItem.getMedicineRegimeStructureId(),
                                        editItem.getMeasureEventTime().getTime(),
                                        newValue);

                editItem.setActualRegistrations(newValue);
                editItem.setPerformedRegisteredMeasureEventId(measureEventId);

                item.value = newValue;

                adapter.notifyDataSetChanged();
            }

            @Override
            public void onNegativeClick(SimpleDialogFragment dialog) {

            }
        },
                R.string.edit_blood_glucose_list_header_scheduled_insulin,
                ((RegimeMedicineItemDataHolder) (bloodGlucosePageDataHolder != null ? bloodGlucosePageDataHolder.nonScheduledInsulinDataHolder : item.bolusInsulin)).deletedRegime ?
                        R.string.edit_blood_glucose_removed_scheduled_insulin_text
                        : SimpleDialogFragment.NO_RESOURCE_ID,
                R.string.Done,
                showCancel ? R.string.Cancel : SimpleDialogFragment.NO_RESOURCE_ID,
                item.value,
                item.unit,
                Utils.getValidMedicineClassRange(MedicineItemClasses.Insulin));

        dialog.show(getFragmentManager(), SCHEDULED_INSULIN_VALUE_DIALOG_TAG_NAME);
    }
}
