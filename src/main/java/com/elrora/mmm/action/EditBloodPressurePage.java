/*
 * Edits one blood pressure reading, made of systolic, diastolic and pulse values that share one
 * time, and hands it back to the caller. The reading comes from saved state, otherwise from the
 * intent extras. If neither has one, a new reading is built from default values, database units
 * and normal limits, and an action mode is started whose end decides the result. An embedded list
 * shows date, time and value groups, and a tap opens the matching dialog. Each dialog edits the
 * shared holder in place and writes to the database only those values that already have a measure
 * event id.
 */
package com.elrora.mmm.action;

import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.elrora.data.LimitState;
import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.dataholders.NameDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.data.dataholders.ValueDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.action.dialog.InputDialogFragment;
import com.elrora.mmm.action.dialog.SimpleDialogFragment;
import com.elrora.mmm.business.BloodPressurePageDataHolder;
import com.elrora.mmm.widget.EditBloodPressureAdapter;

import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditBloodPressurePage extends SubLevelPage implements AdapterView.OnItemClickListener, ActionMode.Callback {
    /**
     * Key under which saveNewValues returns the edited holder in the result Intent.
     */
    public static final String RESULT_DATA_KEY = "com.elrora.mmm.action.EditBloodPressurePage.RESULT_DATA_KEY";
    /**
     * Used both for the launching extras and for saved instance state.
     */
    public static final String BP_DATA_HOLDER_LIST_KEY = "com.elrora.mmm.action.EditBloodPressurePage.BP_DATA_HOLDER_LIST_KEY";
    /**
     * Lets onPause find an open value dialog.
     */
    public static final String EDIT_VALUE_DIALOG_TAG_NAME = "com.elrora.mmm.action.EditBloodPressurePage.EDIT_VALUE_DIALOG_TAG_NAME";
    private static final Logger LOG = LoggerFactory.getLogger(EditBloodPressurePage.class);
    /**
     * Defaults prefilled into a new reading before the user changes them.
     */
    private static final double DEFAULT_SYSTOLIC_VALUE_MM_HG = 120.0d;
    private static final double DEFAULT_DIASTOLIC_VALUE_MM_HG = 80.0d;
    private static final double DEFAULT_PULSE_VALUE_BPM = 70.0d;
    /**
     * The holder every dialog edits in place; it is also saved across recreation and returned as
     * the result.
     */
    private BloodPressurePageDataHolder values;
    /**
     * Non-null only while the save mode for a new reading is active.
     */
    private ActionMode actionMode = null;
    /**
     * Set before the mode ends, so onDestroyActionMode can choose to discard.
     */
    private boolean backPressed = false;
    private boolean cancelPressed = false;

    @Override
    protected void loadViews(Bundle savedInstanceState) {
        super.loadViews(savedInstanceState);

        LOG.trace("Loading edit bp page.");
        setContentView(R.layout.edit_blood_pressure_item_page);

        // Saved state takes priority over the extras, so a recreated page keeps the edits stored
        // in onSaveInstanceState.
        if (savedInstanceState != null) {
            values = (BloodPressurePageDataHolder)savedInstanceState.getSerializable(BP_DATA_HOLDER_LIST_KEY);
        } else {
            Bundle extras = getIntent().getExtras();

            if (extras != null) {
                values = (BloodPressurePageDataHolder)extras.getSerializable(BP_DATA_HOLDER_LIST_KEY);
            }
        }

        getActionBar().setTitle(R.string.edit_blood_pressure_page_title);

        // A new reading. Its values get empty measure event ids, which makes the dialogs below
        // skip database writes for them.
        if (values == null) {
            PatientDBHelper dbHelper = PatientDBHelper.getInstance(getApplicationContext(),
                                                                   MMMApplication.getConfiguration());
            UnitDataHolder pressureUnitDataHolder = dbHelper.getMeasurementTypeUnit(MeasurementType.SystolicBp);
            UnitDataHolder pulseUnitDataHolder = dbHelper.getMeasurementTypeUnit(MeasurementType.Pulse);
            // Cloned so that changing the reading's date or time leaves the page's current date
            // untouched.
            Calendar time = (Calendar)getCurrentDate().clone();

            values = new BloodPressurePageDataHolder(time, new ValueDataHolder("", MeasurementType.SystolicBp.getTagName(),
                                                                                   time, DEFAULT_SYSTOLIC_VALUE_MM_HG,
                                                                                   pressureUnitDataHolder.getUnit()),
                                                    new ValueDataHolder("", MeasurementType.DiastolicBp.getTagName(),
                                                                            time, DEFAULT_DIASTOLIC_VALUE_MM_HG,
                                                                            pressureUnitDataHolder.getUnit()),
                                                    new ValueDataHolder("", MeasurementType.Pulse.getTagName(),
                                                                            time, DEFAULT_PULSE_VALUE_BPM,
                                                                            pulseUnitDataHolder.getUnit()),
                                                    pressureUnitDataHolder,
                                                    pulseUnitDataHolder,
                                                    dbHelper.selectLimits(MeasurementType.SystolicBp,
                                                                          pressureUnitDataHolder.getUnit(), LimitState.Normal),
                                                    dbHelper.selectLimits(MeasurementType.DiastolicBp,
                                                                          pressureUnitDataHolder.getUnit(), LimitState.Normal));
            // Only a new reading gets this mode, so only it goes through the save or discard
            // choice in onDestroyActionMode.
            actionMode = startActionMode(this);
            actionMode.setTitle(R.string.Save);
        }

        // Using replace leaves one input fragment in the container, built over the current holder.
        getFragmentManager().beginTransaction().replace(R.id.edit_blood_pressure_item_page_content,
                                                        InputDialogFragment.createInputFragment(EditBloodPressureAdapter.getInstance(getApplicationContext(), values), this)).commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the holder so that loadViews restores it instead of rebuilding it.
        outState.putSerializable(BP_DATA_HOLDER_LIST_KEY, values);
    }

    @Override
    public void onPause() {
        // An open value dialog is removed when the page pauses. Values typed into it but not
        // confirmed are lost.
        Fragment fragment = getFragmentManager().findFragmentByTag(EDIT_VALUE_DIALOG_TAG_NAME);

        if (fragment != null) {
            getFragmentManager().beginTransaction().remove(fragment).commit();
        }

        super.onPause();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // backPressed marks that back ended the action mode, so that path discards the reading.
        if ((actionMode != null) &&
            (event.getKeyCode() == KeyEvent.KEYCODE_BACK) &&
            (event.getAction() == KeyEvent.ACTION_UP)) {
            // Only the key release while the mode is active counts. The event is still passed on
            // below.
            backPressed = true;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Supplies the cancel item that onActionItemClicked handles.
        inflater.inflate(R.menu.confirm_save_menu, menu);

        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // False tells the framework the menu was left unchanged.
        return false;
    }

    @Override
    public final void onDestroyActionMode(ActionMode mode) {
        // Cleared first, so later back presses are no longer flagged once the mode is gone.
        actionMode = null;

        // Either path finishes the activity. Any end of the mode other than cancel or back,
        // including its done button, returns the values as RESULT_OK.
        if (backPressed || cancelPressed) {
            discardNewValues();
        } else {
            saveNewValues();
        }
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean res = true;

        // Only cancel is handled. Returning false leaves other items unhandled.
        switch (item.getItemId()) {
            case R.id.confirm_save_menu_cancel:
                // Set before finish, which ends the mode and leads to onDestroyActionMode reading
                // the flag.
                cancelPressed = true;
                mode.finish();
                break;
            default:
                res = false;
        }

        return res;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        EditBloodPressureAdapter adapter = (EditBloodPressureAdapter)parent.getAdapter();

        if (adapter != null) {
            // The group's tag decides which dialog opens, and each dialog gets the row's holder to
            // edit.
            NameDataHolder group = adapter.getChildGroup(position);

            if (group != null) {
                if ("DATE_GROUP_TAG_NAME".equals(group.tagName)) {
                    showEditDateDialog(adapter, ((EditBloodPressureAdapter.EditBloodPressureAdapterItem)adapter.getItem(position)).item);
                } else if ("TIME_GROUP_TAG_NAME".equals(group.tagName)) {
                    showEditTimeDialog(adapter, ((EditBloodPressureAdapter.EditBloodPressureAdapterItem)adapter.getItem(position)).item);
                } else if ("VALUES_GROUP_TAG_NAME".equals(group.tagName)) {
                    showEditValuesDialog(adapter, ((EditBloodPressureAdapter.EditBloodPressureAdapterItem)adapter.getItem(position)).item);
                } else {
                    // An unknown group opens nothing and is only logged.
                    LOG.error("Unable to handle item click. Unknown group '{}' for child position {}.", group.tagName, position);
                }
            } else {
                LOG.error("Unable to handle item click. Group is null for child position {}.", position);
            }
        } else {
            LOG.error("Unable to handle item click. Adapter is null.");
        }
    }

    private void showEditDateDialog(EditBloodPressureAdapter adapter,
                                    BloodPressurePageDataHolder item) {
        if (item != null) {
            // Opens on the reading's current date. On confirm it sets the shared time, copies it
            // into all three values, stores it for values already saved and refreshes the list.
            DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    PatientDBHelper dbHelper = PatientDBHelper.getInstance(getApplicationContext(),
                                                                           MMMApplication.getConfiguration());
                    // Sets only the year, month and day, so the hour and minute stay. The month is
                    // zero-based as the picker supplies it; for example, picking 5 March passes
                    // month 2.
                    item.time.set(year, month, dayOfMonth);
                    item.diastolic.setDate(item.time.getTime());
                    item.systolic.setDate(item.time.getTime());
                    item.pulse.setDate(item.time.getTime());

                    // An empty id means the value is not stored yet, so only the holder changes
                    // and the caller gets it through the result.
                    if (!"".equals(item.diastolic.getMeasureEventId())) {
                        dbHelper.updateMeasureEventTime(item.diastolic.getMeasureEventId(), item.diastolic.getDate());
                    }

                    if (!"".equals(item.systolic.getMeasureEventId())) {
                        dbHelper.updateMeasureEventTime(item.systolic.getMeasureEventId(), item.systolic.getDate());
                    }

                    if (!"".equals(item.pulse.getMeasureEventId())) {
                        dbHelper.updateMeasureEventTime(item.pulse.getMeasureEventId(), item.pulse.getDate());
                    }

                    adapter.notifyDataSetChanged();
                }
            }, item.time.get(Calendar.YEAR), item.time.get(Calendar.MONTH), item.time.get(Calendar.DAY_OF_MONTH));

            // Dates after the moment the dialog opens cannot be picked.
            datePickerDialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
            datePickerDialog.show();
        } else {
            LOG.error("Unable to edit date for measurements. Item is null.");
        }
    }

    private void showEditTimeDialog(EditBloodPressureAdapter adapter,
                                    BloodPressurePageDataHolder item) {
        if (item != null) {
            // Opens on the reading's hour and minute in 24-hour mode, and on confirm updates the
            // values and database the same way as the date dialog.
            TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    PatientDBHelper dbHelper = PatientDBHelper.getInstance(getApplicationContext(),
                                                                           MMMApplication.getConfiguration());
                    // Only the hour and minute change; for example, choosing 14:05 sets
                    // HOUR_OF_DAY to 14 and MINUTE to 5, while date and seconds stay as they were.
                    item.time.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    item.time.set(Calendar.MINUTE, minute);
                    item.diastolic.setDate(item.time.getTime());
                    item.systolic.setDate(item.time.getTime());
                    item.pulse.setDate(item.time.getTime());

                    if (!"".equals(item.diastolic.getMeasureEventId())) {
                        dbHelper.updateMeasureEventTime(item.diastolic.getMeasureEventId(), item.diastolic.getDate());
                    }

                    if (!"".equals(item.systolic.getMeasureEventId())) {
                        dbHelper.updateMeasureEventTime(item.systolic.getMeasureEventId(), item.systolic.getDate());
                    }

                    if (!"".equals(item.pulse.getMeasureEventId())) {
                        dbHelper.updateMeasureEventTime(item.pulse.getMeasureEventId(), item.pulse.getDate());
                    }

                    adapter.notifyDataSetChanged();
                }
            }, item.time.get(Calendar.HOUR_OF_DAY), item.time.get(Calendar.MINUTE), true);

            timePickerDialog.show();
        } else {
            LOG.error("Unable to edit time for measurements. Item is null.");
        }
    }

    private void showEditValuesDialog(EditBloodPressureAdapter adapter,
                                      final BloodPressurePageDataHolder item) {
        if (item != null) {
            // The dialog works on a copy of the holder, so cancelling leaves the original
            // untouched.
            InputDialogFragment inputDialogFragment = InputDialogFragment.createInputDialog(new SimpleDialogFragment.SimpleDialogFragmentListener() {
                @Override
                public void onPositiveClick(SimpleDialogFragment dialog) {
                    BloodPressurePageDataHolder editedItem = ((InputDialogFragment)dialog).getBloodPressureItem();
                    PatientDBHelper dbHelper = PatientDBHelper.getInstance(getApplicationContext(),
                                                                           MMMApplication.getConfiguration());
                    // Only the three numbers are copied back; time and units stay from the
                    // original holder.
                    item.diastolic.value = editedItem.diastolic.value;
                    item.systolic.value = editedItem.systolic.value;
                    item.pulse.value = editedItem.pulse.value;

                    if (!"".equals(item.diastolic.getMeasureEventId())) {
                        // Systolic and diastolic are written in the pressure unit and pulse in the
                        // pulse unit, and only for values already stored.
                        dbHelper.updateVarData(item.diastolic.getMeasureEventId(),
                                               MeasurementType.DiastolicBp,
                                               item.pressureUnit.getUnit(),
                                               item.diastolic.value);
                    }

                    if (!"".equals(item.systolic.getMeasureEventId())) {
                        dbHelper.updateVarData(item.systolic.getMeasureEventId(),
                                               MeasurementType.SystolicBp,
                                               item.pressureUnit.getUnit(),
                                               item.systolic.value);
                    }

                    if (!"".equals(item.pulse.getMeasureEventId())) {
                        dbHelper.updateVarData(item.pulse.getMeasureEventId(),
                                               MeasurementType.Pulse,
                                               item.pulseUnit.getUnit(),
                                               item.pulse.value);
                    }

                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onNegativeClick(SimpleDialogFragment dialog) {
                    //Do nothing
                }
            }, R.string.edit_blood_pressure_page_title,
                                                                                       R.string.Done,
                                                                                       R.string.Cancel,
                                                                                       new BloodPressurePageDataHolder(item));
            // The tag is what onPause uses to find and remove this dialog.
            inputDialogFragment.show(getFragmentManager(), EDIT_VALUE_DIALOG_TAG_NAME);
        } else {
            LOG.error("Unable to edit values for measurements. Item is null.");
        }
    }

    private void discardNewValues() {
        // The result is set before finish so the caller receives it.
        setResult(RESULT_CANCELED);
        finish();
    }

    private void saveNewValues() {
        Intent data = new Intent();

        // The holder travels as a Serializable extra under RESULT_DATA_KEY.
        data.putExtra(RESULT_DATA_KEY, values);
        setResult(RESULT_OK, data);
        finish();
    }
}
