/*
 * Shows an editable list for one measurement and, for weight, lets the user pick a date and value
 * and store them as a measure event. onCreate builds a MeasurementItem from intent extras or saved
 * state and hands it to WeightItemsListAdapter. Row clicks open a date picker or an input dialog,
 * and their results update that shared item. A new entry is stored once, when the Save action mode
 * closes without cancel or back, while an edited entry is written to the database on each change.
 */
package com.elrora.mmm.action;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.elrora.data.DataUtils;
import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.data.dataholders.ValueDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.action.dialog.InputDialogFragment;
import com.elrora.mmm.action.dialog.SimpleDialogFragment;
import com.elrora.mmm.business.MeasurementItem;
import com.elrora.mmm.widget.WeightItemsListAdapter;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MeasurementItemPage extends SubLevelPage implements
		AdapterView.OnItemClickListener, DialogInterface.OnClickListener, View.OnClickListener, ActionMode.Callback {
	/**
	 * Replaces only the listAdapter field; the list view keeps whatever adapter was set on it.
	 */
	public void setListAdapter(ListAdapter la) {
		listAdapter = la;
	}

	@Override
	public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// Shows the confirm/save menu while the action mode is active; returning true keeps the
		// mode open.
		getMenuInflater().inflate(R.menu.confirm_save_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Returning false tells the framework the menu was not changed.
		return false;
	}

	/**
	 * Assigned only for new entries in onCreate and cleared when the mode ends; dispatchKeyEvent
	 * uses it to tell whether Back is closing the mode.
	 */
	private ActionMode actionMode = null;
	private boolean backPressed = false;
	private boolean cancelPressed = false;
	/**
	 * Closing the mode always ends the page. Without cancel or back, the entry is saved and
	 * RESULT_OK is returned. insertWeight sets isEditValue to true, so the later else-if branch
	 * does not save a second time. Cancel or Back returns RESULT_CANCELED.
	 */
	@Override
	public final void onDestroyActionMode(ActionMode mode) {
		actionMode = null;
		if(!backPressed && !cancelPressed)
		{
			insertWeight();
			setResult(RESULT_OK);
			finish();
		}
		if (backPressed || cancelPressed) {
			setResult(RESULT_CANCELED);
			finish();
		} 
		else if (!isEditValue) {
			insertWeight();
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		boolean isHandled = false;
		int itemId = item.getItemId();
		// Only the cancel item is handled here, and other items return false. mode.finish() leads
		// to onDestroyActionMode, which reads cancelPressed.
		if (itemId == R.id.confirm_save_menu_cancel) {
			cancelPressed = true;
			mode.finish();
			isHandled = true;
		}
		return isHandled;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Acts only on the key release while the Save mode is open, which happens only for new
		// entries where isEditValue is false. Back therefore marks the entry to be discarded.
		if(actionMode != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			backPressed = !isEditValue;
		}
		return super.dispatchKeyEvent(event);
	}
	
	List<MeasurementItem> lstMeasures;
	MeasurementType measureType;
	final static public String DATE_KEY = "com.elrora.mmm.action.MeasurementItemPage.Date";
	final static public String VALUE_KEY = "com.elrora.mmm.action.MeasurementItemPage.Value";
	/**
	 * List row ids for the date, time and value rows, compared with the clicked id in onItemClick;
	 * -1 matches no row until onCreate sets them. They are static, so every instance shares them.
	 */
	private static int DateClickID = -1;
	private static int TimeClickID = -1;
	private static int ValueClickID = -1;
	ListAdapter listAdapter = null;
	ListView lv = null;
	/**
	 * Holds the entry's date and time; date picker results are written into it, and its time of
	 * day is kept.
	 */
	final Calendar calendar = Calendar.getInstance();
	double weightValue = -1;
	final Calendar time = Calendar.getInstance();
	boolean isEditValue = false;
	public Pair<Calendar, Double> p;
	MeasurementItem measureItem = null;
	int lstIndex = 0;

	@Override
	public void onCreate(final Bundle icicle) {
		super.onCreate(icicle);
		
		setContentView(R.layout.measurement_item);
		Intent intent = getIntent();
		// Defaults to ordinal 0 when the extra is absent; an ordinal outside MeasurementType
		// throws on the array lookup below.
		int nMeasureType = intent.getIntExtra("MEASUREMENT_TYPE_ORDINAL", 0);
		isEditValue = intent.getBooleanExtra("MEASUREMENT_EDIT", false);
		lstIndex = intent.getIntExtra("MEASUREMENT_VALUE", 0);
		strDate = intent.getStringExtra("DATE");
		strWeight = intent.getStringExtra("WEIGHT");
		
		measureType = MeasurementType.values()[nMeasureType];
		
		lv = (ListView)findViewById(R.id.measurement_item_list);
		lv.setOnItemClickListener(this);
		
		// Only the weight branch builds measureItem and sets the list adapter; the other branch
		// sets row ids only.
		if(measureType == MeasurementType.Weight) {
			DateClickID = 1;
			ValueClickID = 3;
			
			getActionBar().setTitle(R.string.weight_input_page_title);
			measureItem = new MeasurementItem();
			measureItem.type = MeasurementType.Weight;
			PatientDBHelper dbHelper = PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration());
			UnitDataHolder unit = dbHelper.getMeasurementTypeUnit(measureItem.type);
			calendar.setTimeInMillis(intent.getLongExtra("TIME", 0));
			measureItem.date = calendar.getTime();
			// After recreation, saved state takes priority over the intent value. Both branches
			// end up with savedValue: extra 80.0 and saved 81.5 give 81.5, while equal values give
			// 80.0.
			if(isEditValue) {
				double savedValue;
				if(icicle != null) {
					savedValue = icicle.getDouble(VALUE_KEY);
					measureItem.date.setTime(icicle.getLong(DATE_KEY));
				}
				else {
					savedValue = intent.getDoubleExtra("MEASUREMENT_VALUE", 0);
				}
				if(savedValue != intent.getDoubleExtra("MEASUREMENT_VALUE", 0)) {
					measureItem.setValue(savedValue, unit.getUnit());
				}
				else {
					measureItem.setValue(intent.getDoubleExtra("MEASUREMENT_VALUE", 0), unit.getUnit());
				}
				measureItem.setMeasureEventId(intent.getStringExtra("MEASURE_EVENT_ID"));
				measureItem.id = intent.getStringExtra("ID");
				weightValue = measureItem.getValue();
			}
			else {
				// A new entry starts from the last stored weight in the current unit, or from the
				// initial weight when none exists yet.
				if(icicle != null) {
					weightValue = icicle.getDouble(VALUE_KEY);
					measureItem.date.setTime(icicle.getLong(DATE_KEY));
				}
				else {
					ValueDataHolder valHolder = PatientDBHelper.getInstance(this, MMMApplication.getConfiguration()).selectLastValue(MeasurementType.Weight, unit.getUnit());
					if(valHolder == null)
						weightValue = PatientDBHelper.getInstance(this, MMMApplication.getConfiguration()).selectInitialWeight(unit.getUnit());
					else
						weightValue = valHolder.value;
				}
				measureItem.setValue(weightValue, unit.getUnit());
				// The Save action mode stays open while the user edits, and closing it decides
				// whether the entry is stored.
				actionMode = startActionMode(this);
				actionMode.setTitle(R.string.Save);
			}
			setWeightEditItemListner();
		}	
		else if(measureType == MeasurementType.SystolicBp || measureType == MeasurementType.DiastolicBp
				|| measureType == MeasurementType.Pulse) {
			DateClickID = 1;
			TimeClickID = 3;
			ValueClickID = 5;
		}		
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState)
	{
	    super.onSaveInstanceState(outState);
    	if(measureItem != null) {
    		// Stored as a long and a double, matching the getLong and getDouble reads in onCreate.
    		outState.putSerializable(DATE_KEY, measureItem.date.getTime());
    		outState.putSerializable(VALUE_KEY, measureItem.getValue());
    	}
	}

	private void setWeightEditItemListner() {
		lv.setAdapter(WeightItemsListAdapter.getInstance(getApplicationContext(), measureItem));
	}
	
	String strDate = null;
	String strWeight = null;

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		// Matches on the adapter's row id, not on the position. The picker's own date listener
		// does nothing; the Done button routes to onClick(DialogInterface, int), and dates after
		// now cannot be chosen.
		if(id == DateClickID) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(measureItem.date);
			DatePickerDialog dlgEditDate = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int month, int day) {
				}
			}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			dlgEditDate.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.Done), (DialogInterface.OnClickListener)this);
			dlgEditDate.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
			dlgEditDate.show();
		}
		if(id == ValueClickID) {
			if(measureType.equals(MeasurementType.Weight)) {
				showWeightEditDialog();
			}
		}
	}

	private void showWeightEditDialog() {
		// Relies on setWeightEditItemListner having set the weight adapter; the cast throws
		// otherwise.
		final WeightItemsListAdapter adapter = (WeightItemsListAdapter)lv.getAdapter();
		InputDialogFragment dlg = InputDialogFragment.createInputDialog(new SimpleDialogFragment.SimpleDialogFragmentListener() {
		    @Override
		    public void onPositiveClick(SimpleDialogFragment dialog) {
		        // An edited entry is saved at once, while a new one waits for the action mode to
		        // close.
		        weightValue = ((InputDialogFragment)dialog).getCurrentValue();
		        measureItem.setValue(weightValue, measureItem.getUnit());
		        calendar.getTime();
		        adapter.update(measureItem);
		        if(isEditValue)
		        {
		        	insertWeight();
		        }
		        adapter.notifyDataSetChanged();
		    }
		    @Override
		    public void onNegativeClick(SimpleDialogFragment dialog) { }    	
		}, R.string.weight_page_edit_weight_title, SimpleDialogFragment.NO_RESOURCE_ID, R.string.Done, R.string.Cancel,
			measureItem.getValue(), PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration()).getUnit(measureItem.getUnit()), DataUtils.getValidMeasurementTypeRange(measureItem.type, measureItem.getUnit()));
		dlg.show(getFragmentManager(), null);
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// An exact class match, so only a DatePickerDialog itself is handled, not a subclass.
		if( dialog.getClass().equals(DatePickerDialog.class) )
		{
			DatePickerDialog dlgDate = (DatePickerDialog)dialog;

    		int year = dlgDate.getDatePicker().getYear();
    		int month = dlgDate.getDatePicker().getMonth();
    		int day = dlgDate.getDatePicker().getDayOfMonth();
    		
    		// Only year, month and day change; the hour and minute already in calendar stay as
    		// they were.
    		calendar.set(Calendar.YEAR, year);
    		calendar.set(Calendar.MONTH, month);
    		calendar.set(Calendar.DAY_OF_MONTH, day);
    		
    		if(measureType.equals(MeasurementType.Weight)) {
	    		WeightItemsListAdapter adapter = (WeightItemsListAdapter)lv.getAdapter();
	    		Date dt = calendar.getTime();
	    		measureItem.date = dt;
	    		if( isEditValue) {
	    			insertWeight();
	    		}
	    		adapter.update(measureItem);
    		}
		}
	}

	@Override
	public void onClick(View v) {
	}
	
	private void insertWeight() {
		PatientDBHelper helper = PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration());
		// The first call for a new entry inserts the value and keeps the returned event id.
		// Setting isEditValue makes each later call update that event's time and value instead.
		if(!isEditValue) {
			String strID = helper.insertVarData(MeasurementType.Weight, measureItem.getUnit(), measureItem.date, measureItem.getValue());
			measureItem.setMeasureEventId(strID);
			isEditValue = true;
		}
		else {
			helper.updateMeasureEventTime(measureItem.getMeasureEventId(), measureItem.date);
			helper.updateVarData(measureItem.getMeasureEventId(), measureItem.type, measureItem.getUnit(), measureItem.getValue());
		}
	}
}
