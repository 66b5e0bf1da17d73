/*
 * Shows one day's logbook: a list of blood glucose, insulin, blood pressure, medicine, food,
 * exercise and weight entries, with a step-count header row at the top. updatePage starts
 * LogBookPageDataLoader with the page date and a today flag, and handleResult fills the list
 * adapter and the meals map from its output. Tapping an entry opens its edit page, or a time
 * picker for medicine; long presses and checkbox changes build a selection that drives a delete
 * action mode. The add menu launches add pages, and onActivityResult stores exercise,
 * glucose/insulin and blood pressure results before reloading. For today the step count comes from
 * a bound StepService; for other days it comes from the loaded data.
 */
package com.elrora.mmm.action;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Pair;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TimePicker;

import com.elrora.configuration.FeatureRoleMatrix;
import com.elrora.configuration.SystemConfigurations;
import com.elrora.configuration.SystemFeature;
import com.elrora.data.DataUtils;
import com.elrora.data.DayDefinitions;
import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.SettingType;
import com.elrora.data.dataholders.DailyStepsEnergyDataHolder;
import com.elrora.data.dataholders.MeasureEventDataHolder;
import com.elrora.data.dataholders.MetsItemDataDataHolder;
import com.elrora.data.dataholders.RegimeMedicineItemDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.action.dialog.SimpleDialogFragment;
import com.elrora.mmm.business.BloodGlucosePageDataHolder;
import com.elrora.mmm.business.BloodPressurePageDataHolder;
import com.elrora.mmm.business.LogbookPageDataHolder;
import com.elrora.mmm.dataloaders.DataLoader;
import com.elrora.mmm.dataloaders.LogBookPageDataLoader;
import com.elrora.mmm.widget.EditableListAdapter;
import com.elrora.mmm.widget.LogbookPageListArrayAdapter;
import com.elrora.mmm.widget.TextView;
import com.elrora.mmm.widget.TopLevelPageFragmentAddMenuAdapter;
import com.elrora.mmm.widget.TopLevelPageFragmentAddMenuItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogBookPageFragment
		extends
		TopLevelPageFragment<LogBookPageDataLoader.LoaderInputData, LogBookPageDataLoader.LoaderOutputData>
		implements AdapterView.OnItemClickListener, ActionMode.Callback,
		EditableListAdapter.ItemCheckListener, View.OnClickListener {
	private static final Logger LOG = LoggerFactory
			.getLogger(LogBookPageFragment.class);

	/**
	 * Passed as the SelectItemPage parent key when a food page is opened from the add menu.
	 */
	public static final String PARENT_KEY_VALUE = "com.elrora.mmm.action.LogBookPageFragment.PARENT_KEY_VALUE";

	/**
	 * Add-menu item ids; getAddMenuAdapter assigns them and onAddMenuItemClick switches on them,
	 * so the two places must stay in step.
	 */
	private static final int ADD_MENU_BREAKFAST_ID = 111;
	private static final int ADD_MENU_LUNCH_ID = 112;
	private static final int ADD_MENU_SNACK_ID = 113;
	private static final int ADD_MENU_DINNER_ID = 114;
	private static final int ADD_MENU_BG_ID = 222;
	private static final int ADD_MENU_BP_ID = 333;
	private static final int ADD_MENU_EXERCISE_ID = 444;
	private static final int ADD_MENU_WEIGHT_ID = 666;

	/**
	 * Request codes for startActivityForResult; onActivityResult tells the returning pages apart
	 * by them, so each must be distinct.
	 */
	private static final int ADD_FOOD_REQUEST_CODE = 54821;
	private static final int EDIT_FOOD_REQUEST_CODE = 99112;
	private static final int ADD_EXERCISE_REQUEST_CODE = 12871;
	private static final int EDIT_EXERCISE_REQUEST_CODE = 112398;
	private static final int ADD_BG_INSULIN_REQUEST_CODE = 696969;
	private static final int EDIT_BG_INSULIN_REQUEST_CODE = 969696;
	private static final int ADD_BP_INSULIN_REQUEST_CODE = 776856;
	private static final int EDIT_BP_INSULIN_REQUEST_CODE = 816856;
	private static final int ADD_WEIGHT_REQUEST_CODE = 112255;
	private static final int EDIT_WEIGHT_REQUEST_CODE = 9981;

	/**
	 * The steps picker lists values from the valid minimum up to STEPS_INTERVAL_HIGH in steps of
	 * STEPS_INTERVAL, then values above it in steps of STEPS_INTERVAL_BREAK_POINT; initStepsItems
	 * and onClick both rely on this layout.
	 */
	private static final int STEPS_INTERVAL = 100;
	private static final int STEPS_INTERVAL_HIGH = 1000;
	private static final int STEPS_INTERVAL_BREAK_POINT = 1000;

	/**
	 * Labels for the steps picker, built once by initStepsItems and reused afterwards; an entry's
	 * index is the `which` value that onClick turns back into a step count.
	 */
	private CharSequence[] stepsItems;

	private TextView loadingText;
	private TextView stepsText;
	private ListView list;

	/**
	 * Meal entries for the loaded day keyed by meal type, refilled by handleResult; the add menu
	 * reuses an existing holder so new food goes into the same meal.
	 */
	private Map<DayDefinitions, MeasureEventDataHolder> meals = new HashMap<DayDefinitions, MeasureEventDataHolder>();
	/**
	 * True when the page date falls on today's calendar day; this decides whether steps come from
	 * the live service or from stored data.
	 */
	private boolean currentDateIsToday = false;
	/**
	 * Entries selected in edit mode; the action mode exists exactly while this list is non-empty.
	 */
	private final List<LogbookPageDataHolder> editItems = new ArrayList<LogbookPageDataHolder>();

	/**
	 * Non-null only while the delete action mode is shown; onItemClick ignores taps while it is
	 * set.
	 */
	private ActionMode actionMode = null;

	/**
	 * Set once the service connection is up and cleared when it drops, so callers must check it
	 * for null before use.
	 */
	private StepService pedometer = null;
	private boolean pedometerBound = false;
	private final ServiceConnection pedometerConnection = new ServiceConnection() {
		// The binder is cast to StepService.StepServiceBinder, so the bound service must return
		// that binder type.
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Keep a reference to the bound step service and show its
			// current count.
			pedometer = ((StepService.StepServiceBinder) service).getService();
			onStepCounterUpdated(pedometer.getStepCount());
		}

		public void onServiceDisconnected(ComponentName className) {
			pedometer = null;
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LOG.debug("Creating view for logbook page fragment.");

		View view = super.onCreateView(inflater, container, savedInstanceState);

		// The list starts hidden and a loading text is shown until handleResult swaps the two.
		list = (ListView) view
				.findViewById(R.id.fragment_logbook_page_items_list);
		list.setOnItemClickListener(this);
		// A long press selects the entry and begins, extends or ends edit mode through
		// onItemSelect.
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The steps header is added to the list, so it wraps its adapter in a
				// HeaderViewListAdapter and the logbook adapter has to be unwrapped here.
				LogbookPageListArrayAdapter adapter = (LogbookPageListArrayAdapter) ((HeaderViewListAdapter) list
						.getAdapter()).getWrappedAdapter();

				// List positions count the header row, so the header count is subtracted to get
				// the adapter index; with the one steps header, list position 1 is adapter item 0.
				int i = position
						- ((HeaderViewListAdapter) list.getAdapter())
								.getHeadersCount();

				if (adapter == null) {
					LOG.error("Unable to handle long click. Adapter is null.");
					return false;
				}

				LogbookPageDataHolder item = adapter.getItem(i);

				if (item == null) {
					LOG.error(
							"Unable to handle long click. Item @ position {} is null.",
							i);
					return false;
				}

				adapter.toggleSelection(i);
				onItemSelect(item);

				return true;
			}
		});
		list.setVisibility(View.GONE);

		// The steps row is a list header, so it scrolls with the entries; tapping it opens the
		// steps picker through onClick.
		View stepsItem = inflater.inflate(R.layout.logbook_list_item_steps,
				null);
		stepsItem.setOnClickListener(this);
		stepsText = (TextView) stepsItem
				.findViewById(R.id.logbook_page_list_item_steps_value);
		// "-" is shown until a count arrives from the service or the loader.
		stepsText.setText("-");
		list.addHeaderView(stepsItem);

		loadingText = (TextView) view
				.findViewById(R.id.fragment_logbook_page_list_loading_text);
		loadingText.setVisibility(View.VISIBLE);

		return view;
	}

	@Override
	public void onStart() {
		// Binding is skipped while logging out, and pedometerBound records whether the bind call
		// succeeded.
		if (!isLoggingOut()) {
			pedometerBound = getActivity().bindService(
					new Intent(getActivity(), StepService.class),
					pedometerConnection, Context.BIND_AUTO_CREATE);
		}

		Calendar today = Calendar.getInstance();
		// Only year, month and day are compared, so the time of day of the page date has no
		// effect.
		currentDateIsToday = today.get(Calendar.YEAR) == getCurrentDate().get(
				Calendar.YEAR)
				&& today.get(Calendar.MONTH) == getCurrentDate().get(
						Calendar.MONTH)
				&& today.get(Calendar.DAY_OF_MONTH) == getCurrentDate().get(
						Calendar.DAY_OF_MONTH);

		super.onStart();
	}

	@Override
	public void onStop() {
		// pedometerBound is set when onStart binds, so each bind is matched by one unbind even
		// before the connection callback arrives or after the service disconnected.
		if (pedometerBound) {
			getActivity().unbindService(pedometerConnection);
			pedometerBound = false;
		}

		super.onStop();
	}

	@Override
	public void handleResult(LogBookPageDataLoader.LoaderOutputData result) {
		// The list is made visible and the loading text hidden even when the result is null.
		list.setVisibility(View.VISIBLE);
		loadingText.setVisibility(View.GONE);

		// Meals are cleared first so a meal from a previously shown day is not reused when adding
		// food to this day.
		meals.clear();

		if (result != null) {
			list.setAdapter(new LogbookPageListArrayAdapter(getActivity(),
					result.items));

			// Meals arrive keyed by tag name and are stored by meal type; each non-null holder
			// gets a display name built from the select-food title template and the localized meal
			// name.
			for (String dayDefinitionTagName : result.meals.keySet()) {
				DayDefinitions mealType = DayDefinitions
						.getTypeByTagName(dayDefinitionTagName);
				meals.put(mealType, result.meals.get(dayDefinitionTagName));

				if (meals.get(mealType) != null) {
					meals.get(mealType).name = TextUtils
							.expandTemplate(
									getText(R.string.select_food_page_action_bar_title),
									getMealTypeName(mealType)).toString();
				}
			}

			// For past days the stored daily sum is shown; for today the live service count is
			// used, and if the service is not yet connected onServiceConnected fills it in later.
			if (!currentDateIsToday) {
				stepsText.setText(Utils.formatInteger(result.numSteps));
			} else if (pedometer != null) {
				onStepCounterUpdated(pedometer.getStepCount());
			}
		}
	}

	/**
	 * Opens a list dialog of step counts; the chosen count goes to the live service for today and
	 * to the database for other days, and the header text is then set to it.
	 */
	public void onClick(View v) {
		initStepsItems();

		SimpleDialogFragment dialog = SimpleDialogFragment.createListDialog(
				null, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						PatientDBHelper db = PatientDBHelper.getInstance(
								getActivity().getApplicationContext(),
								MMMApplication.getConfiguration());
						UnitDataHolder unit = db
								.getMeasurementTypeUnit(MeasurementType.PedometerSteps);
						// This must use the same minimum as initStepsItems, or the selected index
						// would map to a different count than its label.
						int limitLow = (int) Math
								.ceil(DataUtils
										.getValidMeasurementTypeRange(
												MeasurementType.PedometerSteps,
												unit.getUnit()).getMin());

						int stepCount;

						// Maps the list index back to a count. For example, with a valid minimum
						// of 0 the low part covers indices 0 to 10 (0 to 1000 by 100); index 10
						// gives 0 + 10 * 100 = 1000, and index 12 gives 1000 + (12 - 10) * 1000 =
						// 3000.
						if (which > (STEPS_INTERVAL_HIGH - limitLow)
								/ STEPS_INTERVAL) {
							stepCount = STEPS_INTERVAL_HIGH
									+ (which - ((STEPS_INTERVAL_HIGH - limitLow) / STEPS_INTERVAL))
									* STEPS_INTERVAL_BREAK_POINT;
						} else {
							stepCount = limitLow + which * STEPS_INTERVAL;
						}

						if (currentDateIsToday) {
							if (pedometer != null) {
								pedometer.setStepCount(stepCount);
							} else {
								// Pedometer service is not running. Make sure
								// it is started if active pedometer is allowed
								// and activated.
								if (FeatureRoleMatrix
										.getInstance()
										.isAuthorized(
												SystemFeature.Pedometer,
												MMMApplication
														.getConfiguration()
														.getCurrentRole(
																getActivity()
																		.getApplicationContext()))
										&& !DataUtils
												.doubleEquals(
														db.selectSetting(SettingType.Ispedometeractivated),
														0)) {
									Intent intent = new Intent(
											getActivity()
													.getApplicationContext(),
											StepService.class);
									intent.putExtra(
											"StepServicePedometerStepCountKey",
											stepCount);
									((MMMApplication) getActivity()
											.getApplicationContext())
											.startService(intent);
								}
							}
						} else {
							// For a past day the stored daily steps are updated, or a new steps
							// measurement is inserted when the returned holder has an empty
							// measure event id.
							DailyStepsEnergyDataHolder steps = db
									.selectDailySumSteps(getCurrentDate()
											.getTime());

							if ("".equals(steps.measureEventID)) {
								db.insertVarData(
										MeasurementType.PedometerSteps,
										db.getMeasurementTypeUnit(
												MeasurementType.PedometerSteps)
												.getUnit(), getCurrentDate()
												.getTime(), stepCount);
							} else {
								db.updateVarData(
										steps.measureEventID,
										MeasurementType.PedometerSteps,
										db.getMeasurementTypeUnit(
												MeasurementType.PedometerSteps)
												.getUnit(), stepCount);
							}
						}

						stepsText.setText(Utils.formatInteger(stepCount));
					}
				}, R.string.exercise_plan_page_step_counter_group_title, SimpleDialogFragment.NO_RESOURCE_ID,
				R.string.Cancel, stepsItems);

		dialog.show(getFragmentManager(), null);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// If we are in the edit state do not handle clicks at all.
		if (actionMode == null) {
			LogbookPageListArrayAdapter adapter = (LogbookPageListArrayAdapter) ((HeaderViewListAdapter) list
					.getAdapter()).getWrappedAdapter();

			if (adapter == null) {
				LOG.error("Unable to handle item click. Adapter is null.");
				return;
			}

			int i = position
					- ((HeaderViewListAdapter) list.getAdapter())
							.getHeadersCount();

			LogbookPageDataHolder item = adapter.getItem(i);

			if (item == null) {
				LOG.error(
						"Unable to handle item click. Item @ position {} is null.",
						i);
				return;
			}

			Intent intent = null;
			int requestCode = -1;

			// Each entry type opens its own edit page with the page date and the entry's data;
			// medicine instead edits the time in place, and weight passes its values as plain
			// extras.
			switch (item.type) {
			case BloodGlucose:
			case Insulin:
				intent = new Intent();
				intent.setClass(getActivity(), EditBloodGlucosePage.class);
				intent.putExtra(
						"com.elrora.mmm.action.SubLevelPage.CURRENT_DATE_KEY",
						getCurrentDate());
				intent.putExtra(
						"com.elrora.mmm.action.EditBloodGlucosePage.BLOOD_GLUCOSE_PAGE_DATA_HOLDER_KEY",
						item.bloodGlucoseInsulin);
				requestCode = EDIT_BG_INSULIN_REQUEST_CODE;
				break;
			case BloodPressure:
				intent = new Intent();
				intent.setClass(getActivity(), EditBloodPressurePage.class);
				intent.putExtra(
						"com.elrora.mmm.action.SubLevelPage.CURRENT_DATE_KEY",
						getCurrentDate());
				intent.putExtra(
						"com.elrora.mmm.action.EditBloodPressurePage.BP_DATA_HOLDER_LIST_KEY",
						item.bloodPressure);
				requestCode = EDIT_BP_INSULIN_REQUEST_CODE;
				break;
			case Medicine:
				// Final copies so the time picker listener can reach the entry and the adapter.
				final RegimeMedicineItemDataHolder medicineItem = item.medicine;
				final LogbookPageListArrayAdapter adapterForListener = adapter;

				TimePickerDialog dialog = new TimePickerDialog(getActivity(),
						new TimePickerDialog.OnTimeSetListener() {
							public void onTimeSet(TimePicker view,
									int hourOfDay, int minute) {
								// The new hour and minute are written into the entry's calendar
								// and saved to the database, then the adapter is notified so the
								// list shows the new time without a full reload.
								medicineItem.getMeasureEventTime().set(
										Calendar.HOUR_OF_DAY, hourOfDay);
								medicineItem.getMeasureEventTime().set(
										Calendar.MINUTE, minute);

								PatientDBHelper
										.getInstance(
												getActivity()
														.getApplicationContext(),
												MMMApplication
														.getConfiguration())
										.updateMeasureEventTime(
												medicineItem
														.getPerformedRegisteredMeasureEventId(),
												medicineItem
														.getMeasureEventTime()
														.getTime());

								// Update list
								adapterForListener.notifyDataSetChanged();
							}
						}, medicineItem.getMeasureEventTime().get(
								Calendar.HOUR_OF_DAY), medicineItem
								.getMeasureEventTime().get(Calendar.MINUTE),
						DateFormat.is24HourFormat(getActivity()));

				dialog.show();
				break;
			case Food:
				// A food entry opens the meal page for its meal type, found from the meal's tag
				// name.
				intent = new Intent(
						"com.elrora.mmm.action.SelectFoodPage.ADD_TO_MEAL_ACTION");
				intent.setClass(getActivity(), MealPage.class);
				intent.putExtra(
						"com.elrora.mmm.action.MealPage.MEAL_TYPE_KEY",
						DayDefinitions.getTypeByTagName(item.meal.tagName));
				intent.putExtra(
						"com.elrora.mmm.action.SubLevelPage.CURRENT_DATE_KEY",
						getCurrentDate());
				requestCode = EDIT_FOOD_REQUEST_CODE;
				break;
			case Exercise:
				intent = new Intent();
				intent.setClass(getActivity(), EditExercisePage.class);
				intent.putExtra(
						"com.elrora.mmm.action.SubLevelPage.CURRENT_DATE_KEY",
						getCurrentDate());
				intent.putExtra(
						"com.elrora.mmm.action.EditExercisePage.METS_ITEM_DATA_DATA_HOLDER_KEY",
						item.exercise);
				requestCode = EDIT_EXERCISE_REQUEST_CODE;
				break;
			case Weight:
				intent = new Intent(getActivity(), MeasurementItemPage.class);
				intent.putExtra("MEASUREMENT_TYPE_ORDINAL",
						MeasurementType.Weight.ordinal());
				intent.putExtra("MEASURE_EVENT_ID",
						item.weightDataHolder.getMeasureEventId());
				intent.putExtra("MEASUREMENT_VALUE",
						item.weightDataHolder.value);
				intent.putExtra("MEASUREMENT_EDIT", true);
				long time = item.weightDataHolder.getDate().getTime();
				intent.putExtra("TIME", time);
				intent.putExtra("ID",
						item.weightDataHolder.getMeasureEventId());
				requestCode = EDIT_WEIGHT_REQUEST_CODE;
				break;
			}

			// Medicine leaves intent null, so no activity is started for it and the -1 request
			// code is never used.
			if (intent != null) {
				startActivityForResult(intent, requestCode);
			}
		}
	}

	@Override
	public void onDateSet(DatePicker view, int year,
			int monthOfYear, int dayOfMonth) {
		// DatePicker months are zero-based like Calendar.MONTH, so they can be compared directly;
		// the flag is set before the superclass handles the date and before updatePage loads.
		Calendar today = Calendar.getInstance();
		currentDateIsToday = today.get(Calendar.YEAR) == year
				&& today.get(Calendar.MONTH) == monthOfYear
				&& today.get(Calendar.DAY_OF_MONTH) == dayOfMonth;

		super.onDateSet(view, year, monthOfYear, dayOfMonth);

		updatePage();
	}

	@Override
	public void updatePage() {
		// Nothing loads while logging out. The steps text is reset only for non-today dates, so
		// the live count stays shown while today reloads.
		if (!isLoggingOut()) {
			list.setVisibility(View.GONE);
			loadingText.setVisibility(View.VISIBLE);

			if (!currentDateIsToday) {
				stepsText.setText("-");
			}

			// The loader receives the page date and the today flag; its output comes back through
			// handleResult.
			startDataLoader(new LogBookPageDataLoader.LoaderInputData(
					getCurrentDate().getTime(), currentDateIsToday));
		}
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		getActivity().getMenuInflater().inflate(R.menu.edit_action_bar_menu,
				menu);
		// Only the remove action is offered in edit mode.
		menu.findItem(R.id.edit_action_bar_menu_remove).setVisible(true);
		menu.findItem(R.id.edit_action_bar_menu_edit).setVisible(false);

		LogbookPageListArrayAdapter adapter = (LogbookPageListArrayAdapter) ((HeaderViewListAdapter) list
				.getAdapter()).getWrappedAdapter();

		// Registering this fragment as check listener routes checkbox changes to
		// onItemCheckChanged while the mode is active.
		if (adapter != null) {
			adapter.setItemCheckListener(this);
		} else {
			LOG.error("Unable to set item check listener of adapter. Adapter is null.");
		}

		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Ending the mode clears the selection list, the stored mode and the adapter's check
		// state, so the next selection starts a new mode.
		editItems.clear();
		actionMode = null;

		LogbookPageListArrayAdapter adapter = (LogbookPageListArrayAdapter) ((HeaderViewListAdapter) list
				.getAdapter()).getWrappedAdapter();

		if (adapter != null) {
			adapter.setItemCheckListener(null);
			adapter.clearSelection();
		}
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.edit_action_bar_menu_remove:
			// Items are deleted before mode.finish(), because finishing runs onDestroyActionMode,
			// which empties editItems.
			deleteItems(editItems);
			mode.finish();
			handled = true;
			break;
		}

		return handled;
	}

	@Override
	public void onAddMenuItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		// The clicked position is looked up in the add-menu adapter, and its id selects the target
		// page.
		TopLevelPageFragmentAddMenuItem item = (TopLevelPageFragmentAddMenuItem) getAddMenuItem(position);

		Intent intent = null;
		int requestCode = -1;

		switch (item.id) {
		case ADD_MENU_BREAKFAST_ID:
			intent = new Intent(
					"com.elrora.mmm.action.SelectFoodPage.ADD_TO_MEAL_ACTION");
			intent.setClass(getActivity(), SelectFoodPage.class);

			// Breakfast, lunch and dinner reuse the loaded meal holder when the day already has
			// one; otherwise a new holder with an empty id, a titled name and the meal's tag name
			// is passed.
			if (meals.get(DayDefinitions.Breakfast) == null) {
				intent.putExtra(
						"com.elrora.mmm.action.SelectFoodPage.MEAL_KEY",
						new MeasureEventDataHolder(""
								, TextUtils.expandTemplate(
										getText(R.string.select_food_page_action_bar_title),
										getMealTypeName(DayDefinitions.Breakfast))
										.toString(),
								DayDefinitions.Breakfast.getTagName()));
			} else {
				intent.putExtra(
						"com.elrora.mmm.action.SelectFoodPage.MEAL_KEY",
						meals.get(DayDefinitions.Breakfast));
			}

			intent.putExtra(
					"com.elrora.mmm.action.SubLevelPage.CURRENT_DATE_KEY",
					getCurrentDate());
			intent.putExtra(
					"com.elrora.mmm.action.SelectItemPage.PARENT_KEY",
					PARENT_KEY_VALUE);
			requestCode = ADD_FOOD_REQUEST_CODE;
			break;
		case ADD_MENU_LUNCH_ID:
			intent = new Intent(
					"com.elrora.mmm.action.SelectFoodPage.ADD_TO_MEAL_ACTION");
			intent.setClass(getActivity(), SelectFoodPage.class);

			if (meals.get(DayDefinitions.Lunch) == null) {
				intent.putExtra(
						"com.elrora.mmm.action.SelectFoodPage.MEAL_KEY",
						new MeasureEventDataHolder(""
								, TextUtils.expandTemplate(
										getText(R.string.select_food_page_action_bar_title),
										getMealTypeName(DayDefinitions.Lunch))
										.toString(),
								DayDefinitions.Lunch.getTagName()));
			} else {
				intent.putExtra(
						"com.elrora.mmm.action.SelectFoodPage.MEAL_KEY",
						meals.get(DayDefinitions.Lunch));
			}

			intent.putExtra(
					"com.elrora.mmm.action.SubLevelPage.CURRENT_DATE_KEY",
					getCurrentDate());
			intent.putExtra(
					"com.elrora.mmm.action.SelectItemPage.PARENT_KEY",
					PARENT_KEY_VALUE);
			requestCode = ADD_FOOD_REQUEST_CODE;
			break;
		case ADD_MENU_DINNER_ID:
			intent = new Intent(
					"com.elrora.mmm.action.SelectFoodPage.ADD_TO_MEAL_ACTION");
			intent.setClass(getActivity(), SelectFoodPage.class);

			if (meals.get(DayDefinitions.Dinner) == null) {
				intent.putExtra(
						"com.elrora.mmm.action.SelectFoodPage.MEAL_KEY",
						new MeasureEventDataHolder(""
								, TextUtils.expandTemplate(
										getText(R.string.select_food_page_action_bar_title),
										getMealTypeName(DayDefinitions.Dinner))
										.toString(),
								DayDefinitions.Dinner.getTagName()));
			} else {
				intent.putExtra(
						"com.elrora.mmm.action.SelectFoodPage.MEAL_KEY",
						meals.get(DayDefinitions.Dinner));
			}

			intent.putExtra(
					"com.elrora.mmm.action.SubLevelPage.CURRENT_DATE_KEY",
					getCurrentDate());
			intent.putExtra(
					"com.elrora.mmm.action.SelectItemPage.PARENT_KEY",
					PARENT_KEY_VALUE);
			requestCode = ADD_FOOD_REQUEST_CODE;
			break;
		case ADD_MENU_SNACK_ID:
			intent = new Intent(
					"com.elrora.mmm.action.SelectFoodPage.ADD_TO_MEAL_ACTION");
			intent.setClass(getActivity(), SelectFoodPage.class);
			// Snacks always get a new holder, so they never reuse a loaded snack meal.
			intent.putExtra(
					"com.elrora.mmm.action.SelectFoodPage.MEAL_KEY",
					new MeasureEventDataHolder(""
							, TextUtils.expandTemplate(
									getText(R.string.select_food_page_action_bar_title),
									getMealTypeName(DayDefinitions.Snack))
									.toString(),
							DayDefinitions.Snack.getTagName()));
			intent.putExtra(
					"com.elrora.mmm.action.SubLevelPage.CURRENT_DATE_KEY",
					getCurrentDate());
			intent.putExtra(
					"com.elrora.mmm.action.SelectItemPage.PARENT_KEY",
					PARENT_KEY_VALUE);
			requestCode = ADD_FOOD_REQUEST_CODE;
			break;
		case ADD_MENU_BG_ID:
			intent = new Intent();
			intent.setClass(getActivity(), EditBloodGlucosePage.class);
			intent.putExtra(
					"com.elrora.mmm.action.SubLevelPage.CURRENT_DATE_KEY",
					getCurrentDate());
			requestCode = ADD_BG_INSULIN_REQUEST_CODE;
			break;
		case ADD_MENU_BP_ID:
			intent = new Intent();
			intent.setClass(getActivity(), EditBloodPressurePage.class);
			intent.putExtra(
					"com.elrora.mmm.action.SubLevelPage.CURRENT_DATE_KEY",
					getCurrentDate());
			requestCode = ADD_BP_INSULIN_REQUEST_CODE;
			break;
		case ADD_MENU_EXERCISE_ID:
			intent = new Intent();
			intent.setClass(getActivity(), SelectExercisePage.class);
			intent.putExtra(
					"com.elrora.mmm.action.SubLevelPage.CURRENT_DATE_KEY",
					getCurrentDate());
			// Exercise passes the exercise plan page's parent key value rather than this page's
			// PARENT_KEY_VALUE.
			intent.putExtra(
					"com.elrora.mmm.action.SelectItemPage.PARENT_KEY",
					"com.elrora.mmm.action.ExercisePlanPageFragment.PARENT_KEY_VALUE");
			requestCode = ADD_EXERCISE_REQUEST_CODE;
			break;
		case ADD_MENU_WEIGHT_ID:
			intent = new Intent(getActivity(), MeasurementItemPage.class);
			intent.putExtra("MEASUREMENT_TYPE_ORDINAL",
					MeasurementType.Weight.ordinal());
			// A new weight entry uses the page date in milliseconds and is flagged as not an edit.
			long time = getCurrentDate().getTimeInMillis();
			intent.putExtra("TIME", time);
			intent.putExtra("MEASUREMENT_EDIT", false);
			requestCode = ADD_WEIGHT_REQUEST_CODE;
			break;
		default:
			LOG.error("Add menu item clicked with unknown id '{}'.", item.id);
			break;
		}

		if (intent != null) {
			startActivityForResult(intent, requestCode);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the add-exercise, add-glucose/insulin and add-blood-pressure results are saved
		// here, and only when the page returned RESULT_OK.
		switch (requestCode) {
		case ADD_EXERCISE_REQUEST_CODE:
			if (resultCode == Activity.RESULT_OK) {
				saveExerciseItem((MetsItemDataDataHolder) data
						.getSerializableExtra("com.elrora.mmm.action.SelectItemPage.RESULT_DATA_KEY"));
			}
			break;
		case ADD_BG_INSULIN_REQUEST_CODE:
			if (resultCode == Activity.RESULT_OK) {
				@SuppressWarnings("unchecked")
				ArrayList<BloodGlucosePageDataHolder> items = (ArrayList<BloodGlucosePageDataHolder>) data
						.getSerializableExtra("com.elrora.mmm.action.EditBloodGlucosePage.RESULT_DATA_KEY");

				saveBloodGlucoseInsulinItems(items);
			}
			break;
		case ADD_BP_INSULIN_REQUEST_CODE:
			if (resultCode == Activity.RESULT_OK) {
				BloodPressurePageDataHolder items = (BloodPressurePageDataHolder) data
						.getSerializableExtra("com.elrora.mmm.action.EditBloodPressurePage.RESULT_DATA_KEY");

				saveBloodPressureItems(items);
			}
			break;
		}
	}

	/**
	 * Positions here come straight from the adapter, so unlike the list click handlers no header
	 * offset is subtracted.
	 */
	public void onItemCheckChanged(int position, boolean checked) {
		LogbookPageListArrayAdapter adapter = (LogbookPageListArrayAdapter) ((HeaderViewListAdapter) list
				.getAdapter()).getWrappedAdapter();

		if (adapter != null) {
			LogbookPageDataHolder item = adapter.getItem(position);

			if (item != null) {
				onItemSelect(item);
			} else {
				LOG.error(
						"Unable to handle item check change. Item @ position {} is null.",
						position);
			}
		} else {
			LOG.error("Unable to handle item check change. Adapter is null.");
		}
	}

	@Override
	public void onStepCounterUpdated(int steps) {
		super.onStepCounterUpdated(steps);

		LOG.debug(
				"Step counter update received with steps {} and current date is {} today.",
				steps, currentDateIsToday ? "" : "NOT ");

		// Counts are shown only while today is displayed; for other days the header keeps the
		// stored daily sum.
		if (currentDateIsToday) {
			stepsText.setText(Utils.formatInteger(steps));
		}
	}

	@Override
	protected ListAdapter getAddMenuAdapter() {
		// The item order here sets the menu order, and onAddMenuItemClick looks items up by
		// position and then by id.
		List<TopLevelPageFragmentAddMenuItem> items = new ArrayList<TopLevelPageFragmentAddMenuItem>();
		items.add(new TopLevelPageFragmentAddMenuItem(ADD_MENU_BREAKFAST_ID,
				R.string.logbook_page_add_menu_breakfast,
				R.drawable.general_symbol_list_breakfast));
		items.add(new TopLevelPageFragmentAddMenuItem(ADD_MENU_LUNCH_ID,
				R.string.logbook_page_add_menu_lunch,
				R.drawable.general_symbol_list_lunch));
		items.add(new TopLevelPageFragmentAddMenuItem(ADD_MENU_SNACK_ID,
				R.string.logbook_page_add_menu_snack,
				R.drawable.general_symbol_list_snack));
		items.add(new TopLevelPageFragmentAddMenuItem(ADD_MENU_DINNER_ID,
				R.string.logbook_page_add_menu_dinner,
				R.drawable.general_symbol_list_dinner));

		// The glucose entry's label includes insulin in the clinical-study configuration or when
		// the requires-insulin setting equals 1; the id is ADD_MENU_BG_ID either way.
		if (MMMApplication.getConfiguration().getSystemConfiguration()
				.equals(SystemConfigurations.ClinicalStudy)
				|| DataUtils
						.doubleEquals(
								PatientDBHelper.getInstance(
										getActivity()
												.getApplicationContext(),
										MMMApplication.getConfiguration())
										.selectSetting(
												SettingType.RequiresInsulin),
								1)) {
			items.add(new TopLevelPageFragmentAddMenuItem(ADD_MENU_BG_ID,
					R.string.logbook_page_add_menu_blood_glucose_insulin,
					R.drawable.general_symbol_list_bg));
		} else {
			items.add(new TopLevelPageFragmentAddMenuItem(ADD_MENU_BG_ID,
					R.string.logbook_page_add_menu_blood_glucose,
					R.drawable.general_symbol_list_bg));
		}

		items.add(new TopLevelPageFragmentAddMenuItem(ADD_MENU_BP_ID,
				R.string.logbook_page_add_menu_blood_pressure,
				R.drawable.general_symbol_list_bp));
		items.add(new TopLevelPageFragmentAddMenuItem(ADD_MENU_EXERCISE_ID,
				R.string.logbook_page_add_menu_exercise,
				R.drawable.general_symbol_list_exercise));
		items.add(new TopLevelPageFragmentAddMenuItem(ADD_MENU_WEIGHT_ID,
				R.string.logbook_page_add_menu_weight,
				R.drawable.general_symbol_list_weight));

		return new TopLevelPageFragmentAddMenuAdapter(getActivity(), items);
	}

	@Override
	protected int getTitleResourceId() {
		return R.string.logbook_page_title;
	}

	@Override
	protected boolean showAddAction() {
		return true;
	}

	@Override
	protected boolean showSelectDateAction() {
		return true;
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.fragment_logbook_page;
	}

	@Override
	protected DataLoader<LogBookPageDataLoader.LoaderInputData, LogBookPageDataLoader.LoaderOutputData> getDataLoader(
			View progressIndicator) {
		// The loader gets the shared database helper, this fragment and the progress view to show
		// while it runs.
		return new LogBookPageDataLoader(PatientDBHelper.getInstance(
				getActivity().getApplicationContext(),
				MMMApplication.getConfiguration()), this, progressIndicator);
	}

	private void onItemSelect(LogbookPageDataHolder item) {
		// The size before the toggle is kept so the mode is also invalidated when the selection
		// shrinks from two to one.
		boolean doInvalidate = editItems.size() > 1;

		// Selecting an entry that is already in the list removes it, so the same path handles both
		// select and deselect.
		if (editItems.contains(item)) {
			editItems.remove(item);
		} else {
			editItems.add(item);
		}

		// Start the action mode on the first selection and finish it when no
		// items are selected anymore.
		if (editItems.size() > 0 && actionMode == null) {
			actionMode = getActivity().startActionMode(this);
		} else if (editItems.size() < 1 && actionMode != null) {
			actionMode.finish();
		}

		// The title shows the selection count. Invalidation happens when the count was or is above
		// one, e.g. 1 to 2 and 2 to 1, but not 0 to 1.
		if (actionMode != null) {
			actionMode
					.setTitle(TextUtils.expandTemplate(
							getText(R.string.edit_action_bar_menu_title),
							Integer.toString(editItems.size())));

			if (doInvalidate || editItems.size() > 1) {
				actionMode.invalidate();
			}
		}
	}

	/**
	 * Collects the measure event ids of all selected entries, deletes each one and then reloads
	 * the page.
	 */
	private void deleteItems(List<LogbookPageDataHolder> items) {
		if (items == null || items.size() < 1) {
			LOG.error("Unable to perform edit action on logbook items. No items supplied.");
			return;
		}

		PatientDBHelper db = PatientDBHelper.getInstance(getActivity()
				.getApplicationContext(), MMMApplication.getConfiguration());
		List<String> measureEventIds = new ArrayList<String>();

		for (LogbookPageDataHolder item : items) {
			switch (item.type) {
			case BloodGlucose:
				measureEventIds.add(item.bloodGlucoseInsulin.bgDataHolder
						.getMeasureEventId());
				break;
			case Insulin:
				measureEventIds
						.add(item.bloodGlucoseInsulin.nonScheduledInsulinDataHolder
								.getPerformedRegisteredMeasureEventId());
				break;
			// A blood pressure entry holds three measurements, so it adds three ids: diastolic,
			// pulse and systolic.
			case BloodPressure:
				measureEventIds.add(item.bloodPressure.diastolic
						.getMeasureEventId());
				measureEventIds.add(item.bloodPressure.pulse
						.getMeasureEventId());
				measureEventIds.add(item.bloodPressure.systolic
						.getMeasureEventId());
				break;
			case Medicine:
				measureEventIds.add(item.medicine
						.getPerformedRegisteredMeasureEventId());
				break;
			case Food:
				measureEventIds.add(item.meal.id);
				break;
			case Exercise:
				measureEventIds.add(item.exercise.getMeasureEventId());
				break;
			case Weight:
				measureEventIds.add(item.weightDataHolder.getMeasureEventId());
				break;
			}
		}

		for (String id : measureEventIds) {
			db.deleteMeasureEvent(id);
		}

		updatePage();
	}

	private void initStepsItems() {
		// The labels are built only on the first call and reused afterwards.
		if (stepsItems == null) {
			UnitDataHolder unit = PatientDBHelper.getInstance(
					getActivity().getApplicationContext(),
					MMMApplication.getConfiguration()).getMeasurementTypeUnit(
					MeasurementType.PedometerSteps);
			int limitLow = (int) Math
					.ceil(DataUtils.getValidMeasurementTypeRange(
							MeasurementType.PedometerSteps, unit.getUnit())
							.getMin());
			int limitHigh = (int) Math.floor(DataUtils
					.getValidMeasurementTypeRange(
							MeasurementType.PedometerSteps, unit.getUnit())
					.getMax());

			// Worked example with a valid range of 0 to 5000: low count (1000 - 0) / 100 = 10,
			// high count (5000 - 1000) / 1000 = 4, giving an array of 10 + 4 + 1 = 15 entries.
			int lowIntervalCount = (STEPS_INTERVAL_HIGH - limitLow)
					/ STEPS_INTERVAL;
			int highIntervalCount = (limitHigh - STEPS_INTERVAL_HIGH)
					/ STEPS_INTERVAL_BREAK_POINT;

			stepsItems = new CharSequence[lowIntervalCount + highIntervalCount
					+ 1];
			int i;

			// Fills indices 0 to lowIntervalCount inclusive, so the last low label is exactly
			// STEPS_INTERVAL_HIGH when the span divides evenly.
			for (i = 0; i <= lowIntervalCount; i++) {
				stepsItems[i] = new StringBuilder(Utils.formatValue(
						limitLow + i * STEPS_INTERVAL, unit.getDecimals()))
						.append(" ").append(unit.getName()).toString();
			}

			// Starts at 1 because index lowIntervalCount already holds the break value; each label
			// is the formatted value followed by the unit name.
			for (i = 1; i <= highIntervalCount; i++) {
				stepsItems[lowIntervalCount + i] = new StringBuilder(
						Utils.formatValue(STEPS_INTERVAL_HIGH + i
								* STEPS_INTERVAL_BREAK_POINT, unit
								.getDecimals())).append(" ")
						.append(unit.getName()).toString();
			}
		}
	}

	private void saveBloodGlucoseInsulinItems(
			ArrayList<BloodGlucosePageDataHolder> items) {
		if (items != null) {
			PatientDBHelper db = PatientDBHelper.getInstance(
					getActivity(), MMMApplication.getConfiguration());
			// Only one feedback message is kept, so later glucose readings dated today replace the
			// message from earlier ones.
			Pair<String, String> activeFeedbackMessage = null;
			Calendar today = Calendar.getInstance();

			for (BloodGlucosePageDataHolder item : items) {
				switch (item.type) {
				case BloodGlucose:
					MeasurementType bgType = MeasurementType
							.getTypeByTagName(item.bgDataHolder.tagName);

					// An empty returned id is treated as a failed insert and only logged; the loop
					// goes on with the other items.
					if ("".equals(db.insertVarData(bgType, item.unitData
							.getUnit(), item.bgDataHolder.getDate(),
							item.bgDataHolder.value))) {
						LOG.error(
								"Unable to insert new bg measurement. Tag name: '{}', unit: '{}', date: '{}', value: '{}'.",
								item.bgDataHolder.tagName, item.unitData
										.getUnit(),
								Utils.formatDate("yyyy-MM-ddHH:mm",
										item.bgDataHolder.getDate()),
								item.bgDataHolder.value);
					}

					// Feedback is requested only for readings whose date is today's calendar day.
					if (today
							.get(Calendar.YEAR) == item.bgDataHolder
							.getCalendar().get(Calendar.YEAR)
							&& today.get(Calendar.MONTH) == item.bgDataHolder
									.getCalendar().get(Calendar.MONTH)
							&& today.get(Calendar.DAY_OF_MONTH) == item.bgDataHolder
									.getCalendar()
									.get(Calendar.DAY_OF_MONTH)) {
						activeFeedbackMessage = db
								.getMeasurementTypeActiveFeedback(bgType,
										item.bgDataHolder.value,
										item.unitData.getUnit(),
										item.bgDataHolder.getDate());
					}
					break;
				case Insulin:
					// Insulin is stored as non-regime medicine with the entry's id, its
					// registrations and its event time.
					db.insertNonRegimeMyMedicineData(
							item.nonScheduledInsulinDataHolder.id,
							item.nonScheduledInsulinDataHolder
									.getActualRegistrations(),
							item.nonScheduledInsulinDataHolder
									.getMeasureEventTime().getTime());
					break;
				case Carbohydrates:
					LOG.error("Unable to handle result from add action in bg page. Item is carbohydrates.");
					break;
				}
			}

			// The page is reloaded before any feedback dialog is shown.
			updatePage();

			if (activeFeedbackMessage != null) {
				SimpleDialogFragment dialog = SimpleDialogFragment
						.createAlertDialog(null, activeFeedbackMessage.first,
								activeFeedbackMessage.second, R.string.Ok, SimpleDialogFragment.NO_RESOURCE_ID);
				dialog.show(getFragmentManager(), null);
			}
		} else {
			LOG.error("Unable to insert exercise. Item is null.");
		}
	}

	/**
	 * Saves systolic, diastolic and pulse with the same timestamp; a failed insert is only logged,
	 * and the others are still tried.
	 */
	private void saveBloodPressureItems(BloodPressurePageDataHolder items) {
		if (items != null) {
			PatientDBHelper db = PatientDBHelper.getInstance(
					getActivity(), MMMApplication.getConfiguration());
			Pair<String, String> activeFeedbackMessageSystolic = null;
			Pair<String, String> activeFeedbackMessageDiastolic = null;
			Pair<String, String> activeFeedbackMessagePulse = null;
			Calendar today = Calendar.getInstance();

			if ("".equals(db.insertVarData(MeasurementType.SystolicBp,
					items.pressureUnit.getUnit(), items.time.getTime(),
					items.systolic.value))) {
				LOG.error(
						"Unable to insert new systolic bp measurement. Unit: '{}', date: '{}', value: '{}'.",
						items.pressureUnit.getUnit(),
						Utils.formatDate("yyyy-MM-ddHH:mm",
								items.time.getTime()), items.systolic.value);
			}

			if ("".equals(db.insertVarData(MeasurementType.DiastolicBp,
					items.pressureUnit.getUnit(), items.time.getTime(),
					items.diastolic.value))) {
				LOG.error(
						"Unable to insert new diastolic bp measurement. Unit: '{}', date: '{}', value: '{}'.",
						items.pressureUnit.getUnit(),
						Utils.formatDate("yyyy-MM-ddHH:mm",
								items.time.getTime()), items.diastolic.value);
			}

			if ("".equals(db.insertVarData(MeasurementType.Pulse,
					items.pulseUnit.getUnit(), items.time.getTime(),
					items.pulse.value))) {
				LOG.error(
						"Unable to insert new pulse measurement. Unit: '{}', date: '{}', value: '{}'.",
						items.pulseUnit.getUnit(),
						Utils.formatDate("yyyy-MM-ddHH:mm",
								items.time.getTime()), items.pulse.value);
			}

			// For a reading dated today, feedback is fetched separately for each of the three
			// values, and each non-null message is shown in its own alert after the reload.
			if (today.get(Calendar.YEAR) == items.time.get(Calendar.YEAR)
					&& today.get(Calendar.MONTH) == items.time
							.get(Calendar.MONTH)
					&& today.get(Calendar.DAY_OF_MONTH) == items.time
							.get(Calendar.DAY_OF_MONTH)) {
				activeFeedbackMessageSystolic = db
						.getMeasurementTypeActiveFeedback(
								MeasurementType.SystolicBp, items.systolic.value,
								items.pressureUnit.getUnit(),
								items.time.getTime());
				activeFeedbackMessageDiastolic = db
						.getMeasurementTypeActiveFeedback(
								MeasurementType.DiastolicBp,
								items.diastolic.value, items.pressureUnit
										.getUnit(), items.time.getTime());

				activeFeedbackMessagePulse = db
						.getMeasurementTypeActiveFeedback(
								MeasurementType.Pulse, items.pulse.value,
								items.pulseUnit.getUnit(),
								items.time.getTime());
			}

			updatePage();

			if (activeFeedbackMessageSystolic != null) {
				SimpleDialogFragment dialog = SimpleDialogFragment
						.createAlertDialog(null,
								activeFeedbackMessageSystolic.first,
								activeFeedbackMessageSystolic.second,
								R.string.Ok, SimpleDialogFragment.NO_RESOURCE_ID);
				dialog.show(getFragmentManager(), null);
			}

			if (activeFeedbackMessageDiastolic != null) {
				SimpleDialogFragment dialog = SimpleDialogFragment
						.createAlertDialog(null,
								activeFeedbackMessageDiastolic.first,
								activeFeedbackMessageDiastolic.second,
								R.string.Ok, SimpleDialogFragment.NO_RESOURCE_ID);
				dialog.show(getFragmentManager(), null);
			}

			if (activeFeedbackMessagePulse != null) {
				SimpleDialogFragment dialog = SimpleDialogFragment
						.createAlertDialog(null,
								activeFeedbackMessagePulse.first,
								activeFeedbackMessagePulse.second, R.string.Ok,
								SimpleDialogFragment.NO_RESOURCE_ID);
				dialog.show(getFragmentManager(), null);
			}
		} else {
			LOG.error("Unable to insert exercise. Item is null.");
		}
	}

	private void saveExerciseItem(MetsItemDataDataHolder item) {
		if (item != null) {
			PatientDBHelper db = PatientDBHelper.getInstance(
					getActivity(), MMMApplication.getConfiguration());

			// The current time of day is combined with the page's year, month and day, so an
			// exercise added to a past day keeps the present clock time.
			Calendar now = Calendar.getInstance();
			now.set(getCurrentDate().get(Calendar.YEAR), getCurrentDate().get(
					Calendar.MONTH), getCurrentDate().get(
					Calendar.DAY_OF_MONTH));

			// The exercise is saved with the default duration and the first intensity returned for
			// the item; an empty returned id means the insert failed.
			if ("".equals(db.insertMyMetsData(
					now.getTime(),
					ExerciseInputPageFragment.DEFAULT_EXERCISE_DURATION_MINUTES,
					item.id,
					db.selectMetsItemIntensity(item.id)
							.get(0).id))) {
				LOG.error("Unable to insert exercise : '{}'.", item.tagName);
			}

			updatePage();
		} else {
			LOG.error("Unable to insert exercise. Item is null.");
		}
	}

	/**
	 * Returns the localized name for the four meal types and an empty string for any other day
	 * definition.
	 */
	private String getMealTypeName(DayDefinitions mealType) {
		String mealTypeName;

		switch (mealType) {
		case Breakfast:
			mealTypeName = getString(R.string.breakfast);
			break;
		case Lunch:
			mealTypeName = getString(R.string.lunch);
			break;
		case Dinner:
			mealTypeName = getString(R.string.dinner);
			break;
		case Snack:
			mealTypeName = getString(R.string.snack);
			break;
		default:
			mealTypeName = "";
			break;
		}

		return mealTypeName;
	}
}
