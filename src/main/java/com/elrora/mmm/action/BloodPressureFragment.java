/*
 * Shows the last DAYS_TO_LOAD days of blood pressure readings as a list and a chart, opens
 * EditBloodPressurePage to add or edit a reading, and writes new readings to the patient database.
 * updatePage starts a BloodPressureDataLoader for the current date, and handleResult passes the
 * loaded output to the list adapter and then to updateDiagram. Adding goes through
 * onAddButtonClick and onActivityResult, where the returned holder becomes three separate
 * measurement inserts (systolic, diastolic and pulse). Matching feedback dialogs can follow those
 * inserts. Removing deletes those three measure events for each selected holder. Both adding and
 * removing reload the page through updatePage.
 */
package com.elrora.mmm.action;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.elrora.configuration.SystemFeature;
import com.elrora.data.DataUtils;
import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.Units;
import com.elrora.data.dataholders.ValueDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.action.EditableItemsPage.EditActions;
import com.elrora.mmm.action.dialog.SimpleDialogFragment;
import com.elrora.mmm.business.BloodPressurePageDataHolder;
import com.elrora.mmm.dataloaders.BloodPressureDataLoader;
import com.elrora.mmm.dataloaders.BloodPressureDataLoader.LoaderInputData;
import com.elrora.mmm.dataloaders.BloodPressureDataLoader.LoaderOutputData;
import com.elrora.mmm.dataloaders.DataLoader;
import com.elrora.mmm.widget.BloodPressurePageListAdapter;
import com.elrora.mmm.widget.BloodPressurePageListAdapter.BloodPressurePageListAdapterItem;
import com.elrora.mmm.widget.EditableHeaderListAdapter;
import com.elrora.mmm.widget.TextView;
import com.elrora.mmm.widget.chart.BloodPressureChart;
import com.elrora.mmm.widget.chart.BloodPressureChartObject;
import com.elrora.mmm.widget.chart.BloodPressureChartPointObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The type arguments tie the base page to this page's list item holder and to the loader's input
 * and output types.
 */
public class BloodPressureFragment extends InputPageFragment<BloodPressurePageDataHolder, LoaderInputData, LoaderOutputData> {

	private static final Logger LOG = LoggerFactory.getLogger(BloodPressureFragment.class);

	/**
	 * Request codes for startActivityForResult; onActivityResult uses them to tell a new reading
	 * from an edit.
	 */
	public static final int ADD_ACTION = 87614234;
	public static final int EDIT_ACTION = 981232;
	/**
	 * The window ends on the current date and includes it, so with 30 days it starts 29 days
	 * earlier.
	 */
	public static final int DAYS_TO_LOAD = 30;
	/**
	 * Default vertical range of the pressure chart in mmHg. updateDiagram converts it to the
	 * loaded pressure unit and widens it when a reading falls outside.
	 */
	private static final int DIAGRAM_LIMIT_HIGH_MMHG = 190;
	private static final int DIAGRAM_LIMIT_LOW_MMHG = 40;
	
	/**
	 * Default pulse range in beats per minute, converted and widened in the same way as the
	 * pressure range.
	 */
	private static final int DIAGRAM_LIMIT_PULSE_HIGH_BPM = 100;
	private static final int DIAGRAM_LIMIT_PULSE_LOW_BPM = 50;

	/**
	 * Shown instead of the chart when there is no result to draw.
	 */
	private ImageView emptyDiagramImage;
	private BloodPressureChart diagram;
	private TextView diagramDaysText;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LOG.debug("Creating view for bp page fragment.");

		View view = super.onCreateView(inflater, container, savedInstanceState);

		diagram = (BloodPressureChart) view.findViewById(R.id.fragment_blood_pressure_page_diagram);
		emptyDiagramImage = (ImageView) view.findViewById(R.id.fragment_blood_pressure_page_diagram_background);
		diagramDaysText = (TextView) view.findViewById(R.id.fragment_blood_pressure_page_diagram_text);
		
		// Calendar.add changes the object in place, so working on a clone leaves the Calendar from
		// getCurrentDate untouched.
		Calendar startDate = (Calendar) getCurrentDate().clone();
		// Subtracting DAYS_TO_LOAD - 1 (29) days makes the labelled range, with both ends counted,
		// exactly DAYS_TO_LOAD days long.
		startDate.add(Calendar.DATE, -(DAYS_TO_LOAD - 1));
		// The template gets the day count, the start date and the current date, both dates
		// formatted as day and short month.
		diagramDaysText.setText(TextUtils.expandTemplate(getText(R.string.blood_pressure_page_days_loaded_text), Utils.formatInteger(DAYS_TO_LOAD), Utils.formatDate("dd MMM", startDate.getTime()), Utils.formatDate("dd MMM", getCurrentDate().getTime())));
		
		return view;
	}
	
	@Override
	public void onClick(View v) {
		// Any click delivered here opens the editor in add mode, since no holder is passed.
		onAddButtonClick(null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// A tap opens the editor only outside edit-action mode. Passing the row's holder makes
		// onAddButtonClick use EDIT_ACTION.
		if (!isInEditActionMode()) {
			BloodPressurePageListAdapter adapter = (BloodPressurePageListAdapter) parent.getAdapter();
			if (adapter != null) {
				BloodPressurePageListAdapterItem item = (BloodPressurePageListAdapterItem) adapter.getItem(position);
				if (item != null) {
					onAddButtonClick(item.item);
				} else {
					LOG.error("Unable to handle item click @ position {}. Item is null.", position);
				}
			} else {
				LOG.error("Unable to handle item click @ position {}. Adapter is null.", position);
			}
		}
	}

	@Override
	public void handleResult(LoaderOutputData result) {
		// The empty-list text is shown first, so every failure path below leaves it visible. It is
		// changed again only once a usable adapter is found.
		setEmptyListTextVisibility(true);

		if (result != null) {
			AdapterView<?> listView = getListView();
			if (listView != null) {
				BloodPressurePageListAdapter adapter = (BloodPressurePageListAdapter) listView.getAdapter();
				if (adapter != null) {						
                    // The empty text stays visible when the loader returned no item list or an
                    // empty one.
                    setEmptyListTextVisibility(result.items == null || result.items.size() < 1);
					adapter.update(result.items, result.pressureUnit, result.pulseUnit, result.systolicLimits, result.diastolicLimits);
	                // The chart is redrawn only when the adapter exists. With a null adapter, the
	                // chart keeps whatever it showed before.
	                updateDiagram(result);
				} else {
					LOG.error("Unable to handle data loader result. Adapter is null.");
				}
			} else {
				LOG.error("Unable to handle data loader result. List is null.");
                // With no list view, the chart falls back to the empty image.
                updateDiagram(null);
			}
		} else {
			LOG.error("Unable to handle data loader result. Result is null.");
            updateDiagram(null);
		}
	}

	@Override
	protected EditActions getSupportedEditActions() {
		// Removal is the only edit action this page offers.
		return EditActions.Remove;
	}

	@Override
	protected void performSelectedActionOnItems(List<BloodPressurePageDataHolder> items, EditActions selectedAction) {
		if (items == null) {
			LOG.error("Unable to perform edit action on bp page item item. Item is null.");
		} else if (selectedAction == null) {
			LOG.error("Unable to perform edit action on bp page item. Selected edit action is null.");
		} else {
			switch (selectedAction) {
			case Remove:
				// One row stands for three stored measure events, so each holder has its
				// diastolic, systolic and pulse events deleted one by one.
				PatientDBHelper db = PatientDBHelper.getInstance(getActivity().getApplicationContext(), MMMApplication.getConfiguration());
				for (BloodPressurePageDataHolder item : items) {
					db.deleteMeasureEvent(item.diastolic.getMeasureEventId());
					db.deleteMeasureEvent(item.systolic.getMeasureEventId());
					db.deleteMeasureEvent(item.pulse.getMeasureEventId());
				}
				// Reloads so the list and chart stop showing the deleted readings.
				updatePage();
				break;
			default:
				LOG.error("Unable to perform edit action on bp page item. Selected edit action ('{}') is unsupported.", selectedAction);
				break;
			}
		}
	}

	@Override
	protected BloodPressurePageDataHolder getItem(int position) {
		// Returns the holder of the row at the given position, or null when the list or its
		// adapter is missing.
		AdapterView<?> listView = getListView();
		if (listView != null) {
			BloodPressurePageListAdapter adapter = (BloodPressurePageListAdapter) listView.getAdapter();
			if (adapter != null) {
				BloodPressurePageListAdapterItem item = (BloodPressurePageListAdapterItem) adapter.getItem(position);
				return item.item;
			} else {
				LOG.error("Unable to get item @ position {}. Adapter is null.", position);
			}
		} else {
			LOG.error("Unable to get item @ position {}. List is null.", position);
		}
		return null;
	}

	@Override
	protected int getAddButtonTextResourceId() {
		return R.string.blood_pressure_page_add_button_text;
	}

	@Override
	protected EditableHeaderListAdapter<?, ?> getAdapter() {
		// The adapter comes from BloodPressurePageListAdapter's getInstance factory for this
		// activity.
		return BloodPressurePageListAdapter.getInstance(getActivity());
	}

	@Override
	protected boolean isListItemSelectable(AdapterView<?> parent, int position) {
		boolean selectable = false;
		BloodPressurePageListAdapter adapter = (BloodPressurePageListAdapter) parent.getAdapter();
		if (adapter != null) {
			// A row counts as selectable only when the adapter returns a non-null item for that
			// position.
			selectable = adapter.getItem(position) != null;
		} else {
			LOG.error("Unable to determine item selectability. Adapter is null.");
		}
		return selectable;
	}

	@Override
	protected DataLoader<LoaderInputData, LoaderOutputData> getDataLoader(View progressView, View addButton) {
		// The loader receives the add button and progress view along with the database helper and
		// this fragment.
		return new BloodPressureDataLoader(addButton, PatientDBHelper.getInstance(getActivity(), MMMApplication.getConfiguration()), this, progressView);
	}

	@Override
	protected int getUpgradeDialogTextResourceId() {
		return R.string.upgrade_dialog_bg_day_limitation_text;
		}

	@Override
	protected SystemFeature getLimitationSystemFeature() {
		return SystemFeature.BPInput;
	}

	@Override
	protected ListAdapter getAddMenuAdapter() {
		// This page supplies no add-menu adapter.
		return null;
	}

	@Override
	protected int getTitleResourceId() {
		return R.string.blood_pressure_page_title;
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.fragment_blood_pressure_page;
	}

	@Override
	public void updatePage() {
		// No load is started while logging out. Otherwise the loader gets the current date and the
		// number of days to fetch.
		if (!isLoggingOut()) {
			startDataLoader(new LoaderInputData[] { new LoaderInputData(getCurrentDate().getTime(), DAYS_TO_LOAD) });
		}
	}

	@Override
	protected int getEmptyListTextResourceId() {
		return R.string.blood_pressure_page_list_empty_text;
	}
	
	@Override
	public String getHelpOverlayKey() {
		// Preference key used for this page's help overlay.
		return "Preferences_SHOW_BP_PAGE_OVERLAY_KEY";
	}

	@Override
	public int getHelpOverlayImageResourceId() {
		return R.drawable.bp_speechbubble;
	}

	@Override
	public int getHelpOverlayStringResourceId() {
		return R.string.help_overlay_blood_pressure_page;
	}
	
	@Override
	public void onAddMenuClick() {
		// Like a plain click, the add menu opens the editor with no holder, so it runs in add
		// mode.
		onAddButtonClick(null);
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// An edit result only reloads the page, whatever the result code. The editor's returned
		// data is not read here.
		if (requestCode == EDIT_ACTION) {
			updatePage();
		} else {
			// The add button text is refreshed for every non-edit result, including cancelled
			// ones.
			UpdateAddButtonText();
			if (resultCode == Activity.RESULT_OK) {
				BloodPressurePageDataHolder holder;
				PatientDBHelper db;
				switch (requestCode) {
				case ADD_ACTION:
					// Get the new blood pressure measurement from the result data.
					if ((holder = (BloodPressurePageDataHolder)data.getSerializableExtra("com.elrora.mmm.action.EditBloodPressurePage.RESULT_DATA_KEY")) != null) {
						db = PatientDBHelper.getInstance(getActivity(), MMMApplication.getConfiguration());
						Pair<String, String> activeFeedbackMessageSystolic = null, activeFeedbackMessageDiastolic = null, activeFeedbackMessagePulse = null;
						Calendar today = Calendar.getInstance();
						// An empty string from insertVarData is treated as a failed insert. The
						// failure is logged, and the diastolic and pulse inserts still run.
						if ("".equals(db.insertVarData(MeasurementType.SystolicBp, holder.pressureUnit.getUnit(), holder.time.getTime(), holder.systolic.value))) {
							LOG.error("Unable to insert new systolic bp measurement. Unit: '{}', date: '{}', value: '{}'.", holder.pressureUnit.getUnit(),
									Utils.formatDate("yyyy-MM-ddHH:mm", holder.time.getTime()), holder.systolic.value);
						}
						
						if ("".equals(db.insertVarData(MeasurementType.DiastolicBp, holder.pressureUnit.getUnit(), holder.time.getTime(), holder.diastolic.value))) {
							LOG.error("Unable to insert new diastolic bp measurement. Unit: '{}', date: '{}', value: '{}'.", holder.pressureUnit.getUnit(),
									Utils.formatDate("yyyy-MM-ddHH:mm", holder.time.getTime()), holder.diastolic.value);
						}
						
						if ("".equals(db.insertVarData(MeasurementType.Pulse, holder.pulseUnit.getUnit(), holder.time.getTime(), holder.pulse.value))) {
							LOG.error("Unable to insert new pulse measurement. Unit: '{}', date: '{}', value: '{}'.", holder.pulseUnit.getUnit(),
									Utils.formatDate("yyyy-MM-ddHH:mm", holder.time.getTime()), holder.pulse.value);
						}
						// Feedback is looked up only when the reading falls on the same year,
						// month and day as the device clock's today. For example, a reading dated
						// yesterday produces no dialogs. This check uses Calendar.getInstance
						// rather than the page's current date.
						if ((today.get(Calendar.YEAR) == holder.time.get(Calendar.YEAR) && today.get(Calendar.MONTH) == holder.time.get(Calendar.MONTH) && today.get(Calendar.DATE)== holder.time.get(Calendar.DATE))) {
							activeFeedbackMessageSystolic = db.getMeasurementTypeActiveFeedback(MeasurementType.SystolicBp, holder.systolic.value, holder.pressureUnit.getUnit(), holder.time.getTime());
							activeFeedbackMessageDiastolic = db.getMeasurementTypeActiveFeedback(MeasurementType.DiastolicBp, holder.diastolic.value, holder.pressureUnit.getUnit(), holder.time.getTime());
							activeFeedbackMessagePulse = db.getMeasurementTypeActiveFeedback(MeasurementType.Pulse, holder.pulse.value, holder.pulseUnit.getUnit(), holder.time.getTime());
						}

						// The reload starts before the dialogs are shown. Each non-null feedback
						// pair opens its own dialog, so one reading can produce up to three.
						updatePage();
						if (activeFeedbackMessageSystolic != null) {
							SimpleDialogFragment dialog = SimpleDialogFragment.createAlertDialog(null, activeFeedbackMessageSystolic.first, activeFeedbackMessageSystolic.second, R.string.Ok, SimpleDialogFragment.NO_RESOURCE_ID);
							dialog.show(getFragmentManager(), null);
						}
						if (activeFeedbackMessageDiastolic != null) {
							SimpleDialogFragment dialog = SimpleDialogFragment.createAlertDialog(null, activeFeedbackMessageDiastolic.first, activeFeedbackMessageDiastolic.second, R.string.Ok, SimpleDialogFragment.NO_RESOURCE_ID);
							dialog.show(getFragmentManager(), null);
						}
						if (activeFeedbackMessagePulse != null) {
							SimpleDialogFragment dialog = SimpleDialogFragment.createAlertDialog(null, activeFeedbackMessagePulse.first, activeFeedbackMessagePulse.second, R.string.Ok, SimpleDialogFragment.NO_RESOURCE_ID);
							dialog.show(getFragmentManager(), null);
						}
					} else {
						LOG.error("Unable to insert exercise. Item is null.");
					}				

					break;
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * A null holder opens the editor as ADD_ACTION. A non-null holder is attached under the data
	 * holder key and switches the request to EDIT_ACTION. The page's current date is always passed
	 * along.
	 */
	private void onAddButtonClick(BloodPressurePageDataHolder item) {
		Intent intent = new Intent();
		int action = ADD_ACTION;
		intent.setClass(getActivity(), EditBloodPressurePage.class);
		intent.putExtra("com.elrora.mmm.action.SubLevelPage.CURRENT_DATE_KEY", getCurrentDate());
		if (item != null) {
			action = EDIT_ACTION;
			intent.putExtra("com.elrora.mmm.action.EditBloodPressurePage.BP_DATA_HOLDER_LIST_KEY", item);
		}
		startActivityForResult(intent, action);
	}

	/**
	 * Updates the diagram to show the data passed in the parameter.
	 * 
	 * @param result the loaded values and their units and limits, or null to show the empty diagram.
	 */
	private void updateDiagram(LoaderOutputData result) {
		// Builds one point per day for systolic, diastolic and pulse, and sets the chart ranges,
		// thresholds and colours. It also marks which day is the current one.
		if (result != null) {
			BloodPressureChartObject graphObject = new BloodPressureChartObject();
			ArrayList<BloodPressureChartPointObject> systolicValues = new ArrayList<BloodPressureChartPointObject>();
			ArrayList<BloodPressureChartPointObject> diastolicValues = new ArrayList<BloodPressureChartPointObject>();
			ArrayList<BloodPressureChartPointObject> pulseValues = new ArrayList<BloodPressureChartPointObject>();
			// The axis bounds start from the converted defaults and are pushed outward by the
			// readings. For example, a systolic value of 200 mmHg raises the upper bound from 190
			// to 200, and a diastolic value of 35 lowers the lower bound from 40 to 35.
			double minValue = DataUtils.convertValue(DIAGRAM_LIMIT_LOW_MMHG, Units.MillimeterHg, result.pressureUnit.getUnit());
			double maxValue = DataUtils.convertValue(DIAGRAM_LIMIT_HIGH_MMHG, Units.MillimeterHg, result.pressureUnit.getUnit());
			double minValuePulse = DataUtils.convertValue(DIAGRAM_LIMIT_PULSE_LOW_BPM, Units.BeatsPerMinute, result.pulseUnit.getUnit());
			double maxValuePulse = DataUtils.convertValue(DIAGRAM_LIMIT_PULSE_HIGH_BPM, Units.BeatsPerMinute, result.pulseUnit.getUnit());
			Calendar date = (Calendar) getCurrentDate().clone();
			
			// currentDay stays -1 only if no day in the loop matches the current date. Because the
			// window ends on that date, the last pass (i = 29) matches.
			int currentDay = -1;
			date.add(Calendar.DATE, -(DAYS_TO_LOAD - 1));
			// The start date is kept separately because date is advanced inside the loop and no
			// longer holds the first day.
			Calendar startDate = (Calendar) date.clone();
			graphObject.setInterval(DAYS_TO_LOAD);
			// The threshold lines take the upper limits of the diastolic and systolic ranges,
			// truncated to whole numbers.
			graphObject.setLowerThreshold((int) result.diastolicLimits.upperLimit);
			graphObject.setUpperThreshold((int) result.systolicLimits.upperLimit);
			graphObject.setUpperColor(getResources().getColor(R.color.blood_pressure_page_diagram_systolic_color));
			graphObject.setLowerColor(getResources().getColor(R.color.blood_pressure_page_diagram_diastolic_color));
			graphObject.setPulseColor(getResources().getColor(R.color.blood_pressure_page_diagram_pulse_color));
			graphObject.setCurrentXColor(getResources().getColor(R.color.blood_pressure_page_diagram_current_day_color));

			for (int i = 0; i < DAYS_TO_LOAD; i++) {
				List<ValueDataHolder> values = getValuesForDate(result.items, date);
				BloodPressureChartPointObject systolic = new BloodPressureChartPointObject();
				BloodPressureChartPointObject diastolic = new BloodPressureChartPointObject();
				BloodPressureChartPointObject pulse = new BloodPressureChartPointObject();
				
				if ((date.get(Calendar.YEAR) == getCurrentDate().get(Calendar.YEAR)) && (date.get(Calendar.MONTH) == getCurrentDate().get(Calendar.MONTH)) && (date.get(Calendar.DATE) == getCurrentDate().get(Calendar.DATE))) {
					currentDay = i;
				} 
				// Each day's entry is read as systolic at index 0, diastolic at index 1 and pulse
				// at index 2. Systolic and diastolic share the pressure bounds, while pulse has
				// its own bounds.
				if (values != null) { 
					systolic.setValue((float)values.get(0).value);
					systolic.setShowCircle(true);
					
					diastolic.setValue((float)values.get(1).value);
					diastolic.setShowCircle(true);
					
					pulse.setValue((float)values.get(2).value);
					pulse.setShowCircle(true);
					if (values.get(0).value > maxValue) {
						maxValue = values.get(0).value;
					}
					if (values.get(1).value > maxValue) {
						maxValue = values.get(1).value;
					}
					if (values.get(0).value < minValue) {
						minValue = values.get(0).value;
					}
					if (values.get(1).value < minValue) {
						minValue = values.get(1).value;
					}
					if (values.get(2).value > maxValuePulse) {
						maxValuePulse = values.get(2).value;
					}
					if (values.get(2).value < minValuePulse) {
						minValuePulse = values.get(2).value;
					}
				} else {
					// A value of -1 marks a day without a reading, and no circle flag is set for
					// it.
					systolic.setValue(-1f);
					diastolic.setValue(-1f);
					pulse.setValue(-1f);
				}
				systolicValues.add(systolic);
				diastolicValues.add(diastolic);
				pulseValues.add(pulse);
				// Steps one day forward, so after the loop date lies one day past the current
				// date.
				date.add(Calendar.DATE, 1);
			}
			graphObject.setCurrentX(currentDay);
			// The int casts truncate the bounds, so a converted lower bound of 37.6 becomes 37.
			graphObject.setLowerLimit((int)minValue);
			graphObject.setUpperLimit((int)maxValue);
			graphObject.setLowerLimitPulse((int)minValuePulse);
			graphObject.setUpperLimitPulse((int)maxValuePulse);
			graphObject.setLowerValues(diastolicValues);
			graphObject.setUpperValues(systolicValues);
			graphObject.setPulseValues(pulseValues);
			diagram.setVisibility(View.VISIBLE);
			emptyDiagramImage.setVisibility(View.GONE);
			diagram.setGraphObject(graphObject);
			// Rewrites the range label using the same start and end dates as onCreateView.
			diagramDaysText.setText(TextUtils.expandTemplate(getText(R.string.blood_pressure_page_days_loaded_text), Utils.formatInteger(DAYS_TO_LOAD), Utils.formatDate("dd MMM", startDate.getTime()), Utils.formatDate("dd MMM", getCurrentDate().getTime())));
		} else {
			// Without a result, the chart is hidden and reset with a blank chart object, and the
			// empty image is shown instead.
			diagram.setVisibility(View.GONE);
			emptyDiagramImage.setVisibility(View.VISIBLE);
			diagram.setGraphObject(new BloodPressureChartObject());
		}
	}

	/**
	 * Scans the daily lists from the end and compares only the first holder's calendar date with
	 * the given day. If several lists share a date, the one nearest the end wins. Returns null
	 * when no list matches.
	 */
	private static List<ValueDataHolder> getValuesForDate(List<List<ValueDataHolder>> values, Calendar date) {
		for (int i = (values.size() - 1); i >= 0; i--) {
			if ((date.get(Calendar.YEAR) == values.get(i).get(0).getCalendar().get(Calendar.YEAR)) && (date.get(Calendar.MONTH) == values.get(i).get(0).getCalendar().get(Calendar.MONTH)) && (date.get(Calendar.DATE) == values.get(i).get(0).getCalendar().get(Calendar.DATE))) {
				return values.get(i);
			}
		}
		return null;
	}

}
