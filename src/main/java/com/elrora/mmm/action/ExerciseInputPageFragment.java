/*
 * Shows one day's exercise log and step count, with a pie chart of total exercise energy, and lets
 * the user add, edit, check off or remove exercises and set the step count. Reloads go through
 * updatePage: it picks a step count, either live from the bound step service or the database's
 * daily sum, and starts the data loader; the result comes back in handleResult, which fills the
 * list adapter and pie chart. While the fragment is started it binds to the step service, whose
 * updates reach onStepCounterUpdated. That method swaps the old step energy in the chart total for
 * the new one, but only when the shown date is today. Every user action writes through
 * PatientDBHelper or the step service and then calls updatePage, so the views always come from a
 * fresh load. The fields steps, pedometer and currentDateIsToday are the shared state that ties
 * these paths together.
 */
package com.elrora.mmm.action;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ListAdapter;

import com.elrora.configuration.FeatureRoleMatrix;
import com.elrora.configuration.SystemFeature;
import com.elrora.data.DataUtils;
import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.SettingType;
import com.elrora.data.dataholders.DailyStepsEnergyDataHolder;
import com.elrora.data.dataholders.MetsItemDataDataHolder;
import com.elrora.data.dataholders.MetsRegimeItemDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.action.EditableItemsPage.EditActions;
import com.elrora.mmm.action.dialog.SimpleDialogFragment;
import com.elrora.mmm.dataloaders.DataLoader;
import com.elrora.mmm.dataloaders.ExerciseInputPageDataLoader;
import com.elrora.mmm.dataloaders.ExerciseInputPageDataLoader.LoaderInputData;
import com.elrora.mmm.dataloaders.ExerciseInputPageDataLoader.LoaderOutputData;
import com.elrora.mmm.listener.OnItemCheckedListener;
import com.elrora.mmm.widget.EditableHeaderListAdapter;
import com.elrora.mmm.widget.EnergyPieChart;
import com.elrora.mmm.widget.ExerciseInputPageListAdapter;
import com.elrora.mmm.widget.ExercisePagesListAdapter.ExercisePagesListAdapterItem;
import com.elrora.mmm.widget.TopLevelPageFragmentAddMenuAdapter;
import com.elrora.mmm.widget.TopLevelPageFragmentAddMenuItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The top level exercise page.
 */
public class ExerciseInputPageFragment
        extends InputPageFragment<MetsRegimeItemDataHolder, LoaderInputData, LoaderOutputData> {

    private static final Logger LOG = LoggerFactory.getLogger(ExerciseInputPageFragment.class);

    /**
     * The add menu item ID for the add button.
     */
    private static final int ADD_MENU_ID = 1;

    /**
     * The add menu item ID for the schedule exercise button.
     */
    private static final int SCHEDULE_MENU_ID = 2;

    /**
     * The add menu item ID for the pedometer button.
     */
    private static final int PEDOMETER_MENU_ID = 3;

    /**
     * The request code for adding a new exercise.
     */
    private static final int ADD_EXERCISE_REQUEST_CODE = 8008;

    /**
     * The request code for editing an exercise.
     */
    private static final int EDIT_EXERCISE_REQUEST_CODE = 1001;

    /**
     * The default exercise duration in minutes.
     */
    public static final int DEFAULT_EXERCISE_DURATION_MINUTES = 30;

    /**
     * The steps interval value below the "breakpoint" value.
     */
    private static final int STEPS_INTERVAL = 100;

    /**
     * The steps interval value above the "breakpoint" value.
     */
    private static final int STEPS_INTERVAL_HIGH = 1000;

    /**
     * The "breakpoint" between the two steps interval values.
     */
    private static final int STEPS_INTERVAL_BREAK_POINT = 1000;

    /**
     * The energy pie chart.
     */
    private EnergyPieChart pieChart;

    /**
     * The step counter service.
     */
    private StepService pedometer = null;

    /**
     * Indicates whether or not the step counter service is bound.
     */
    private boolean pedometerBound = false;

    /**
     * Indicates whether or not the currently shown date is today.
     */
    private boolean currentDateIsToday = false;

    /**
     * The data holder for the step count and step energy of the shown date.
     */
    private DailyStepsEnergyDataHolder steps;

    /**
     * The step values as a list of items for the steps "select list" dialog.
     */
    private CharSequence[] stepsItems;

    /**
     * Connection to the step counter service.
     */
    private final ServiceConnection pedometerConnection = new ServiceConnection() {

        // Keeps the service returned by the local binder and pushes its current count at once, so
        // the views need not wait for the next counter change. onStepCounterUpdated ignores the
        // push unless the date is today and a steps holder has been loaded.
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // The cast only works for a binder of this service's own type; any other binder throws
            // ClassCastException.
            StepService.StepServiceBinder binder = (StepService.StepServiceBinder) service;
            pedometer = binder.getService();
            ExerciseInputPageFragment.this.onStepCounterUpdated(pedometer.getStepCount());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // With pedometer null, updatePage falls back to the database step sum and handleResult
            // skips the live override. pedometerBound stays true, so onStop still unbinds.
            pedometer = null;
        }
    };

    /**
     * The chart is looked up in the view the base class returns. handleResult and
     * onStepCounterUpdated use pieChart without a null check, so they rely on this having run
     * first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOG.debug("Creating view for exercise input page fragment.");
        View view = super.onCreateView(inflater, container, savedInstanceState);
        pieChart = (EnergyPieChart) view.findViewById(R.id.fragment_exercise_input_page_pie_chart);
        return view;
    }

    @Override
    public void onStart() {
        // No bind is attempted while logging out. bindService's return value is kept so onStop
        // unbinds only a bind that succeeded.
        if (!isLoggingOut()) {
            // Bind to step counter service.
            pedometerBound = getActivity().bindService(new Intent(getActivity(), StepService.class), pedometerConnection, Context.BIND_AUTO_CREATE);
        }
        Calendar today = Calendar.getInstance();
        // Only year, month and day are compared, so any time of day on the same date counts as
        // today. The flag is set before super.onStart() so that any work the base class does
        // during start already sees the current value.
        currentDateIsToday = today.get(Calendar.YEAR) == getCurrentDate().get(Calendar.YEAR)
                && today.get(Calendar.MONTH) == getCurrentDate().get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) == getCurrentDate().get(Calendar.DAY_OF_MONTH);
        super.onStart();
    }

    @Override
    public void onStop() {
        // The service is unbound only if onStart() has bound it.
        if (pedometerBound) {
            // Resetting the flag stops a later onStop from unbinding a connection that is no
            // longer registered, which Android rejects with an IllegalArgumentException.
            getActivity().unbindService(pedometerConnection);
            pedometerBound = false;
        }
        super.onStop();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        Calendar today = Calendar.getInstance();
        // DatePicker and Calendar both count months from zero, so the month can be compared
        // directly. The flag is set before super.onDateSet so the reload for the new date uses it.
        currentDateIsToday = today.get(Calendar.YEAR) == year && today.get(Calendar.MONTH) == month
                && today.get(Calendar.DAY_OF_MONTH) == day;
        super.onDateSet(view, year, month, day);
    }

    @Override
    public void handleResult(LoaderOutputData result) {
        // The steps holder kept here is the baseline that later live step updates subtract from
        // the chart total.
        if (result == null) {
            LOG.error("Unable to handle result. Result is null.");
            return;
        }
        steps = result.steps;
        AdapterView<?> listView = getListView();
        if (listView == null) {
            LOG.error("Unable to update views with new step count. List view is null.");
        } else {
            ExerciseInputPageListAdapter adapter = (ExerciseInputPageListAdapter) listView.getAdapter();
            if (adapter == null) {
                LOG.error("Unable to update views with new step count. Adapter is null.");
            } else {
                adapter.update(result.exercises, result.steps.numberOfSteps, result.steps.energy, result.stepsGoal, result.energyUnit);
            }
        }
        // The chart total from the loader includes the stored step energy. The block below then
        // replaces that share with the live counter's value when the date is today.
        pieChart.setEnergy(result.totalExerciseEnergy, result.totaScheduledlEnergy, result.energyUnit, true);
        // Only update step count if the current date is today and step counter is active.
        if (currentDateIsToday && pedometer != null) {
            onStepCounterUpdated(pedometer.getStepCount());
        }
    }

    @Override
    public void onAddMenuItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The menu row is dispatched by its item id rather than its position, so reordering
        // getAddMenuAdapter does not change which action runs.
        TopLevelPageFragmentAddMenuItem item = (TopLevelPageFragmentAddMenuItem) getAddMenuItem(position);
        if (item.id == ADD_MENU_ID) {
            onAddButtonClick();
        } else if (item.id == SCHEDULE_MENU_ID) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), ExercisePlanPage.class);
            intent.putExtra("com.elrora.mmm.action.SubLevelPage.CURRENT_DATE_KEY", getCurrentDate());
            startActivity(intent);
        } else if (item.id == PEDOMETER_MENU_ID) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), ExerciseStepSettingsPage.class);
            intent.putExtra("com.elrora.mmm.action.SubLevelPage.CURRENT_DATE_KEY", getCurrentDate());
            startActivity(intent);
        } else {
            LOG.error("Add menu item clicked with unknown id '{}'.", item.id);
        }
    }

    @Override
    protected ListAdapter getAddMenuAdapter() {
        List<TopLevelPageFragmentAddMenuItem> addMenuItems = new ArrayList<TopLevelPageFragmentAddMenuItem>();
        // These ids must match the branches in onAddMenuItemClick. The list order sets the order
        // of the menu rows.
        addMenuItems.add(new TopLevelPageFragmentAddMenuItem(ADD_MENU_ID, R.string.exercise_input_page_add_button_text, R.drawable.general_add_btnplus_small));
        addMenuItems.add(new TopLevelPageFragmentAddMenuItem(SCHEDULE_MENU_ID, R.string.exercise_input_page_add_menu_schedule_exercise_text, R.drawable.exercise_symbol_scheduled));
        addMenuItems.add(new TopLevelPageFragmentAddMenuItem(PEDOMETER_MENU_ID, R.string.pedometer_settings_header_title, R.drawable.exercise_symbol_steps));
        return new TopLevelPageFragmentAddMenuAdapter(getActivity(), addMenuItems);
    }

    @Override
    protected int getTitleResourceId() {
        return R.string.exercise_input_page_title;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_exercise_input_page;
    }

    @Override
    protected DataLoader<LoaderInputData, LoaderOutputData> getDataLoader(View progress,
            View addButton) {
        // The loader gets the add button and progress view, the shared database helper, and the
        // fragment itself.
        return new ExerciseInputPageDataLoader(
                addButton,
                PatientDBHelper.getInstance(getActivity().getApplicationContext(), MMMApplication.getConfiguration()),
                this,
                progress);
    }

    @Override
    public void updatePage() {
        if (!isLoggingOut()) {
            // The live service count is used when connected. Otherwise the stored daily sum is
            // read for the shown day, up to the end of that day. The count and the date are the
            // loader's only inputs.
            int stepCount = pedometer != null ? pedometer.getStepCount() : PatientDBHelper.getInstance(getActivity().getApplicationContext(), MMMApplication.getConfiguration()).selectDailySumSteps(DataUtils.getEndDayTime(getCurrentDate().getTime())).numberOfSteps;
            startDataLoader(new LoaderInputData[]{new LoaderInputData(getCurrentDate().getTime(), stepCount)});
        }
    }

    @Override
    protected int getAddButtonTextResourceId() {
        return R.string.exercise_input_page_add_button_text;
    }

    @Override
    public void onClick(View v) {
        // Every click routed to this listener opens exercise selection, the same path as the add
        // menu's add entry.
        onAddButtonClick();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows are told apart by their string id. The step counter row opens the step dialog,
        // logged exercises open the editor, and the no-planned-exercises row does nothing.
        if (isInEditActionMode()) {
            // Item clicks are ignored in edit mode.
            return;
        }
        ExerciseInputPageListAdapter adapter = (ExerciseInputPageListAdapter) parent.getAdapter();
        if (adapter == null) {
            LOG.error("Unable to handle item click. Adapter is null.");
        } else {
            ExercisePagesListAdapterItem item = (ExercisePagesListAdapterItem) adapter.getItem(position);
            if (item == null) {
                LOG.error("Unable to handle item click. Item with position {} is null.", position);
            } else {
                // The add row is expected to be hidden on this page, so a click on it is only
                // logged.
                if (item.id.equals("com.elrora.mmm.widget.ExercisePagesListAdapter.ADD_ITEM_ID")) {
                    LOG.error("Unable to handle item click. Add button clicked although it should be hidden.", position, item.id);
                } else if (item.id.equals("com.elrora.mmm.widget.ExercisePagesListAdapter.STEP_COUNTER_ITEM_ID")) {
                    onStepsClick();
                } else if (item.id.equals("com.elrora.mmm.widget.ExercisePagesListAdapter.EXERCISE_ITEM_ID")) {
                    // We can only edit if we have a measure event ID.
                    if (!"".equals(item.metsRegimeItemDataHolder.getMeasureEventId())) {
                        onEditExerciseClick(item.metsRegimeItemDataHolder);
                    }
                } else if (!item.id.equals("com.elrora.mmm.widget.ExercisePagesListAdapter.NO_PLANNED_EXERCISES_ITEM_ID")) {
                    LOG.error("Unable to handle item click. Item with position {} has unknown id '{}'.", position, item.id);
                }
            }
        }
    }

    @Override
    protected EditActions getSupportedEditActions() {
        // Remove is the only edit action this page offers, so performSelectedActionOnItems handles
        // just that case.
        return EditActions.Remove;
    }

    /**
     * Each item's measure event is deleted in turn. A delete that affects fewer than one row is
     * logged and the loop goes on, and the page reloads once after all items.
     */
    @Override
    protected void performSelectedActionOnItems(List<MetsRegimeItemDataHolder> items, EditActions selectedAction) {
        if (items == null) {
            LOG.error("Unable to perform edit action on exercise item. Item is null.");
            return;
        }
        if (selectedAction == null) {
            LOG.error("Unable to perform edit action on exercise item. Selected edit action is null.");
            return;
        }
        PatientDBHelper dbHelper;
        switch (selectedAction) {
            case Remove:
                dbHelper = PatientDBHelper.getInstance(getActivity().getApplicationContext(), MMMApplication.getConfiguration());
                for (MetsRegimeItemDataHolder item : items) {
                    if (dbHelper.deleteMeasureEvent(item.getMeasureEventId()) < 1) {
                        LOG.error("Unable to remove measure event for exercise with measure event id: '{}'.", item.getMeasureEventId());
                    }
                }
                updatePage();
                break;
            default:
                LOG.error("Unable to perform edit action on exercise item. Selected edit action ('{}') is unsupported.", selectedAction);
                break;
        }
    }

    /**
     * Returns the data holder of the row at position i, or null when the list view or adapter is
     * missing, so callers must handle null.
     */
    @Override
    protected MetsRegimeItemDataHolder getItem(int i) {
        AdapterView<?> listView = getListView();
        if (listView == null) {
            LOG.error("Unable to update views with new step count. List view is null.");
        } else {
            ExerciseInputPageListAdapter adapter = (ExerciseInputPageListAdapter) listView.getAdapter();
            if (adapter == null) {
                LOG.error("Unable to update views with new step count. Adapter is null.");
            } else {
                return ((ExercisePagesListAdapterItem) adapter.getItem(i)).metsRegimeItemDataHolder;
            }
        }
        return null;
    }

    /**
     * A row is selectable only if it is an exercise row whose metsRegimeId is empty. Placeholder
     * rows, the step counter row and scheduled exercises return false, as does any row when the
     * adapter is missing.
     */
    @Override
    protected boolean isListItemSelectable(AdapterView<?> parent, int position) {
        ExerciseInputPageListAdapter adapter = (ExerciseInputPageListAdapter) parent.getAdapter();
        if (adapter == null) {
            LOG.error("Unable to determine item selectability. Adapter is null.");
        } else {
            ExercisePagesListAdapterItem item = (ExercisePagesListAdapterItem) adapter.getItem(position);
            if (!item.id.equals("com.elrora.mmm.widget.ExercisePagesListAdapter.ADD_ITEM_ID") && !item.id.equals("com.elrora.mmm.widget.ExercisePagesListAdapter.NO_PLANNED_EXERCISES_ITEM_ID") && !item.id.equals("com.elrora.mmm.widget.ExercisePagesListAdapter.STEP_COUNTER_ITEM_ID") && item.metsRegimeItemDataHolder.metsRegimeId.equals("")) { // Scheduled exercises (non-empty metsRegimeId) are not selectable.
                return true;
            }
        }
        return false;
    }

    @Override
    protected int getUpgradeDialogTextResourceId() {
        return R.string.upgrade_dialog_exercise_day_limitation_text;
    }

    @Override
    protected SystemFeature getLimitationSystemFeature() {
        return SystemFeature.ExerciseInput;
    }

    /**
     * The chart total is adjusted without reloading. For example, if the chart shows 500, the
     * loaded step energy is 120 and the new count's energy is 150, the new total is 500 - 120 +
     * 150 = 530.
     */
    @Override
    public void onStepCounterUpdated(int steps) {
        super.onStepCounterUpdated(steps);
        LOG.debug("Step counter update received with steps {} and current date is {}today.", steps, currentDateIsToday ? "" : "NOT ");
        // Only update the views when the currently shown date is today.
        if (currentDateIsToday && this.steps != null) {
            double currentEnergy = pieChart.getEnergy();
            double newStepsEnergy = PatientDBHelper.getInstance(getActivity(), MMMApplication.getConfiguration()).getStepsEnergyExpenditure(steps);
            // this.steps.energy is the step share currently inside the chart total, so subtracting
            // it before adding the new value avoids counting steps twice.
            double newEnergy = currentEnergy - this.steps.energy + newStepsEnergy;
            AdapterView<?> listView = getListView();
            if (listView == null) {
                LOG.error("Unable to update views with new step count. List view is null.");
            } else {
                ExerciseInputPageListAdapter adapter = (ExerciseInputPageListAdapter) listView.getAdapter();
                if (adapter == null) {
                    LOG.error("Unable to update views with new step count. Adapter is null.");
                } else {
                    LOG.debug("Updating pie chart and list. Updating total energy from {} kcal to {} kcal. Updating step count from {} to {}.", currentEnergy, newEnergy, this.steps.numberOfSteps, steps);
                    // The holder is changed only together with the chart and list. If the views
                    // are missing, both keep their old values and the next delta still matches
                    // what the chart shows.
                    this.steps.energy = newStepsEnergy;
                    this.steps.numberOfSteps = steps;
                    // Update pie chart.
                    pieChart.setEnergy(newEnergy);
                    // Update steps list view item.
                    adapter.updateSteps(steps, newStepsEnergy);
                }
            }
        } else if (this.steps == null) {
            // A date other than today with a loaded holder is skipped silently. A missing holder
            // is logged whatever the date.
            LOG.warn("Step count update received, but steps holder is null.");
        }
    }

    @Override
    protected EditableHeaderListAdapter<?, ?> getAdapter() {
        // A checkbox toggle flips a row between planned and done. A row with no measure event id
        // gets one inserted at the shown date; a row with one has that event deleted. The page
        // then reloads so the list reflects the new state.
        return ExerciseInputPageListAdapter.getInstance(getActivity(), new OnItemCheckedListener() {

            @Override
            public void onItemCheckedChanged(BaseAdapter adapter, int position, boolean checked) {
                if (adapter == null) {
                    LOG.error("Unable to handle item check change. Adapter is null.");
                } else {
                    ExercisePagesListAdapterItem item = (ExercisePagesListAdapterItem) adapter.getItem(position);
                    if (item == null) {
                        LOG.error("Unable to handle item check change. Item is null.");
                    } else {
                        PatientDBHelper dbHelper = PatientDBHelper.getInstance(getActivity().getApplicationContext(), MMMApplication.getConfiguration());
                        if ("".equals(item.metsRegimeItemDataHolder.getMeasureEventId())) {
                            Calendar datetime = Calendar.getInstance();
                            // The page date is cloned so setting the time does not change the
                            // shared current date. The day comes from the page and the time of day
                            // from the clock, so shown date 3 March with the clock at 14:05:09
                            // gives 3 March 14:05:09.
                            Calendar chosenDate = (Calendar) getCurrentDate().clone();
                            chosenDate.set(Calendar.HOUR_OF_DAY, datetime.get(Calendar.HOUR_OF_DAY));
                            chosenDate.set(Calendar.MINUTE, datetime.get(Calendar.MINUTE));
                            chosenDate.set(Calendar.SECOND, datetime.get(Calendar.SECOND));
                            dbHelper.insertMyMetsData(chosenDate.getTime(), item.metsRegimeItemDataHolder.duration, item.metsRegimeItemDataHolder.id, item.metsRegimeItemDataHolder.energyIntensityId);
                        } else {
                            dbHelper.deleteMeasureEvent(item.metsRegimeItemDataHolder.getMeasureEventId());
                        }
                        updatePage();
                    }
                }
            }
        });
    }

    /**
     * Handler for when the add button has been clicked.
     */
    private void onAddButtonClick() {
        // The selected exercise comes back in onActivityResult under ADD_EXERCISE_REQUEST_CODE,
        // which inserts it for the shown date.
        Intent intent = new Intent();
        intent.setClass(getActivity(), SelectExercisePage.class);
        intent.putExtra("com.elrora.mmm.action.SubLevelPage.CURRENT_DATE_KEY", getCurrentDate());
        intent.putExtra("com.elrora.mmm.action.SelectItemPage.PARENT_KEY", "com.elrora.mmm.action.ExercisePlanPageFragment.PARENT_KEY_VALUE");
        startActivityForResult(intent, ADD_EXERCISE_REQUEST_CODE);
    }

    /**
     * Handler for when the edit exercise button has been clicked.
     */
    private void onEditExerciseClick(MetsRegimeItemDataHolder metsRegimeItemDataHolder) {
        // The holder travels as an intent extra. onActivityResult reloads after this request
        // whatever the result code.
        Intent intent = new Intent();
        intent.setClass(getActivity(), EditExercisePage.class);
        intent.putExtra("com.elrora.mmm.action.SubLevelPage.CURRENT_DATE_KEY", getCurrentDate());
        intent.putExtra("com.elrora.mmm.action.EditExercisePage.METS_ITEM_DATA_DATA_HOLDER_KEY", metsRegimeItemDataHolder);
        startActivityForResult(intent, EDIT_EXERCISE_REQUEST_CODE);
    }

    /**
     * Handler for when the step counter item has been clicked. This will display a steps selection dialog.
     */
    private void onStepsClick() {
        // The item labels are built before the dialog so that index n in the click handler lines
        // up with the row the user picked.
        initStepsItems();
        SimpleDialogFragment dialog = SimpleDialogFragment.createListDialog(
                null,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int n) {
                        PatientDBHelper dbHelper = PatientDBHelper.getInstance(getActivity().getApplicationContext(), MMMApplication.getConfiguration());
                        UnitDataHolder stepsHolder = dbHelper.getMeasurementTypeUnit(MeasurementType.PedometerSteps);
                        // The lower limit is recomputed the same way initStepsItems does, so the
                        // index-to-steps mapping below matches the labels.
                        int stepsLimitLow = (int) Math.ceil(DataUtils.getValidMeasurementTypeRange(MeasurementType.PedometerSteps, stepsHolder.getUnit()).getMin());
                        int steps;
                        // For steps below 1000 we use a steps interval of 100 and for anything above we use a steps interval of 1000.
                        if (n > (STEPS_INTERVAL_BREAK_POINT - stepsLimitLow) / STEPS_INTERVAL) {
                            steps = (n - (STEPS_INTERVAL_BREAK_POINT - stepsLimitLow) / STEPS_INTERVAL) * STEPS_INTERVAL_HIGH + STEPS_INTERVAL_BREAK_POINT;
                        } else {
                            steps = stepsLimitLow + n * STEPS_INTERVAL;
                        }

                        // For today, the count goes to the live counter, or starts the service
                        // with this count if the role may use the pedometer and the activation
                        // setting is non-zero; otherwise nothing is stored. For other dates the
                        // value is written to the database.
                        if (Utils.daysBetween(getCurrentDate(), Calendar.getInstance()) == 0) {
                            if (pedometer != null) {
                                // Update step counter.
                                pedometer.setStepCount(steps);
                            } else {
                                // Start the step counter.
                                if (FeatureRoleMatrix.getInstance().isAuthorized(SystemFeature.Pedometer, MMMApplication.getConfiguration().getCurrentRole(getActivity().getApplicationContext())) && !DataUtils.doubleEquals(dbHelper.selectSetting(SettingType.Ispedometeractivated), 0)) {
                                    // The chosen count travels as an extra under this key, so the
                                    // service can start from it.
                                    Intent intent = new Intent(getActivity().getApplicationContext(), StepService.class);
                                    intent.putExtra("StepServicePedometerStepCountKey", steps);
                                    ((MMMApplication) getActivity().getApplicationContext()).startService(intent);
                                }
                            }
                        } else if (ExerciseInputPageFragment.this.steps != null) {
                            // Insert or update the step count in the database.
                            if ("".equals(ExerciseInputPageFragment.this.steps.measureEventID)) {
                                // Insert new step data.
                                dbHelper.insertVarData(MeasurementType.PedometerSteps, dbHelper.getMeasurementTypeUnit(MeasurementType.PedometerSteps).getUnit(), getCurrentDate().getTime(), steps);
                            } else {
                                // An existing measure event for the day is updated in place rather
                                // than adding a second step entry.
                                dbHelper.updateVarData(ExerciseInputPageFragment.this.steps.measureEventID, MeasurementType.PedometerSteps, dbHelper.getMeasurementTypeUnit(MeasurementType.PedometerSteps).getUnit(), steps);
                            }
                        } else {
                            LOG.error("Unable to change the step count for {}. Steps holder is null.", Utils.formatShortDate(getCurrentDate().getTime(), ExerciseInputPageFragment.this.getActivity()));
                        }

                        // The page reloads in every branch, including the cases that only logged
                        // or stored nothing.
                        updatePage();
                    }
                },
                R.string.exercise_plan_page_step_counter_group_title,
                SimpleDialogFragment.NO_RESOURCE_ID,
                R.string.Cancel,
                stepsItems);
        dialog.show(getFragmentManager(), null);
    }

    /**
     * Initiate the step items values for the steps selection dialog list. The steps
     * range values are based on the configured range for the step count.
     */
    private void initStepsItems() {
        // Lazy init of the steps items.
        if (stepsItems == null) {
            // Labels are built once per fragment instance from the configured valid step range.
            // Math.ceil and Math.floor keep both ends inside that range.
            PatientDBHelper dbHelper = PatientDBHelper.getInstance(getActivity().getApplicationContext(), MMMApplication.getConfiguration());
            UnitDataHolder stepsUnit = dbHelper.getMeasurementTypeUnit(MeasurementType.PedometerSteps);
            // Get the step count range.
            int stepsLimitLow = (int) Math.ceil(DataUtils.getValidMeasurementTypeRange(MeasurementType.PedometerSteps, stepsUnit.getUnit()).getMin());
            int stepsLimitHigh = (int) Math.floor(DataUtils.getValidMeasurementTypeRange(MeasurementType.PedometerSteps, stepsUnit.getUnit()).getMax());

            // Calculate the number of items below and above the breakpoint.
            int stepsIntervalLowerBreakPoint = (STEPS_INTERVAL_BREAK_POINT - stepsLimitLow) / STEPS_INTERVAL;
            // For a range of 0 to 50000 there are 10 steps of 100 below the breakpoint and (50000
            // - 1000) / 1000 = 49 steps of 1000 above it.
            int stepsIntervalLowerBreakPointHigh = (stepsLimitHigh - STEPS_INTERVAL_BREAK_POINT) / STEPS_INTERVAL_HIGH;
            // The extra slot is for the inclusive first loop. With the 0 to 50000 example the
            // array has 60 entries: indexes 0 to 10 hold 0 to 1000 in steps of 100, and indexes 11
            // to 59 hold 2000 to 50000.
            stepsItems = new CharSequence[stepsIntervalLowerBreakPoint + stepsIntervalLowerBreakPointHigh + 1];
            for (int i = 0; i <= stepsIntervalLowerBreakPoint; i++) {
                stepsItems[i] = Utils.formatValue(stepsLimitLow + i * STEPS_INTERVAL, stepsUnit.getDecimals()) + " " + stepsUnit.getName();
            }
            for (int i = 1; i <= stepsIntervalLowerBreakPointHigh; i++) {
                // Above the breakpoint the labels start at breakpoint plus one high interval,
                // because the first loop already wrote the breakpoint itself.
                stepsItems[stepsIntervalLowerBreakPoint + i] = Utils.formatValue(STEPS_INTERVAL_BREAK_POINT + i * STEPS_INTERVAL_HIGH, stepsUnit.getDecimals()) + " " + stepsUnit.getName();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any return from the editor reloads the page, even a cancelled one. An added exercise is
        // stored only on RESULT_OK.
        if (requestCode == EDIT_EXERCISE_REQUEST_CODE) {
            updatePage();
        } else if (resultCode == Activity.RESULT_OK && requestCode == ADD_EXERCISE_REQUEST_CODE) {
            MetsItemDataDataHolder item = (MetsItemDataDataHolder) data.getSerializableExtra("com.elrora.mmm.action.SelectItemPage.RESULT_DATA_KEY");
            if (item != null) {
                PatientDBHelper dbHelper = PatientDBHelper.getInstance(getActivity(), MMMApplication.getConfiguration());
                Calendar datetime = Calendar.getInstance();
                // Only year, month and day are set on the current time, so the entry keeps the
                // clock's time of day on the shown date.
                datetime.set(getCurrentDate().get(Calendar.YEAR), getCurrentDate().get(Calendar.MONTH), getCurrentDate().get(Calendar.DAY_OF_MONTH));
                // The new entry gets the default 30 minutes and the first intensity listed for the
                // exercise. An empty id from the insert is treated as failure and logged, and the
                // page reloads either way.
                if ("".equals(dbHelper.insertMyMetsData(datetime.getTime(), DEFAULT_EXERCISE_DURATION_MINUTES, item.id, dbHelper.selectMetsItemIntensity(item.id).get(0).id))) {
                    LOG.error("Unable to insert exercise : '{}'.", item.tagName);
                }
                updatePage();
            } else {
                LOG.error("Unable to insert exercise. Item is null.");
            }
        }
    }

    /**
     * The key, image and text below together describe this page's help overlay.
     */
    @Override
    public String getHelpOverlayKey() {
        return "Preferences_SHOW_EXERCISE_INPUT_PAGE_OVERLAY_KEY";
    }

    @Override
    public int getHelpOverlayImageResourceId() {
        return R.drawable.exercise_speechbubble;
    }

    @Override
    public int getHelpOverlayStringResourceId() {
        return R.string.help_overlay_exercise_input_page;
    }
}
