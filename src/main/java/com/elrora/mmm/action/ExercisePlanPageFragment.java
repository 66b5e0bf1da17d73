/*
 * Shows one weekday's exercise plan as an energy pie chart above a list of planned exercises, a
 * step-goal row and an add row. updatePage starts an asynchronous loader for the weekday.
 * handleResult then fills the chart and the adapter and stores the scheduled-exercise count. That
 * count gates onAddExerciseClick against the role's feature limit. Taps are routed by the row's id
 * string, and long taps select exercise rows for the inherited edit mode, whose Remove action
 * deletes rows and reloads. Adding goes through SelectExercisePage, and its result is inserted in
 * onActivityResult before another reload.
 */
package com.elrora.mmm.action;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elrora.configuration.FeatureRoleMatrix;
import com.elrora.configuration.SystemFeature;
import com.elrora.data.DataUtils;
import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.WeekDay;
import com.elrora.data.dataholders.IntensityItemDataHolder;
import com.elrora.data.dataholders.MetsItemDataDataHolder;
import com.elrora.data.dataholders.MetsRegimeItemDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.action.dialog.SimpleDialogFragment;
import com.elrora.mmm.action.dialog.UpgradeDialogFragment;
import com.elrora.mmm.dataloaders.DataLoader;
import com.elrora.mmm.dataloaders.ExercisePlanPageDataLoader;
import com.elrora.mmm.listener.OnEditExerciseItemListener;
import com.elrora.mmm.widget.EditableHeaderListAdapter;
import com.elrora.mmm.widget.EnergyPieChart;
import com.elrora.mmm.widget.ExercisePagesListAdapter;
import com.elrora.mmm.widget.HeaderListAdapter;

import java.util.Calendar;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fragment that shows the planned exercises on a specific weekday.
 */
public class ExercisePlanPageFragment extends EditableItemsPageFragment<MetsRegimeItemDataHolder, ExercisePlanPageDataLoader.LoaderInputData, ExercisePlanPageDataLoader.LoaderOutputData> implements ListView.OnItemClickListener {

    private static final Logger LOG = LoggerFactory.getLogger(ExercisePlanPageFragment.class);

    /**
     * Sent as the parent-key extra when opening the exercise selection page.
     */
    public static final String PARENT_KEY_VALUE = "com.elrora.mmm.action.ExercisePlanPageFragment.PARENT_KEY_VALUE";

    // Keys used for arguments and saved state.
    private static final String WEEK_DAY_KEY = "com.elrora.mmm.action.ExercisePlanPageFragment.WEEK_DAY_KEY";
    private static final String CURRENT_DATE_KEY = "com.elrora.mmm.action.ExercisePlanPageFragment.CURRENT_DATE_KEY";
    /**
     * The count is saved so the add limit still applies after the fragment is recreated and before
     * the loader has delivered again.
     */
    private static final String TOTAL_SCHEDULED_EXERCISES_KEY = "com.elrora.mmm.action.ExercisePlanPageFragment.TOTAL_SCHEDULED_EXERCISES_KEY";

    /**
     * Matched in onActivityResult to recognise the return from SelectExercisePage.
     */
    private static final int ADD_EXERCISE_REQUEST_CODE = 66;

    private EnergyPieChart pieChart;
    private ListView itemList;
    private OnEditExerciseItemListener onEditItemListener;

    /**
     * Labels for the step-goal dialog. They are built once by initStepsItems and reused for the
     * fragment's lifetime, so the click handler's index mapping must follow the same rules.
     */
    private CharSequence[] stepsItems;

    /**
     * Duration given to every exercise added from this page.
     */
    public static final int DEFAULT_EXERCISE_DURATION_MINUTES = 30;

    private Calendar currentDate;
    private WeekDay weekDay;
    /**
     * Total from the last loader result, compared with the role's limit in onAddExerciseClick. It
     * stays 0 until the first result or a restore, so adding is allowed until then whenever the
     * limit is above 0.
     */
    private int totalScheduledExercise = 0;

    /**
     * Goals from the valid minimum up to STEPS_INTERVAL_HIGH are offered in 100-step steps, and
     * above that in STEPS_INTERVAL_BREAK_POINT steps.
     */
    private static final int STEPS_INTERVAL = 100;
    private static final int STEPS_INTERVAL_HIGH = 1000;
    private static final int STEPS_INTERVAL_BREAK_POINT = 1000;

    @Override
    public void updatePage() {
        // Asynchronous reload, whose output arrives in handleResult. Every change made on this
        // page calls it to refresh the list and chart.
        startDataLoader(new ExercisePlanPageDataLoader.LoaderInputData(weekDay));
    }

    public WeekDay getWeekDay() {
        return weekDay;
    }

    /**
     * Stores the weekday and date as arguments so they survive recreation. onCreate reads them
     * back from getArguments, so the fragment must be built through this method.
     */
    public static ExercisePlanPageFragment create(WeekDay weekDay, Calendar currentDate) {
        ExercisePlanPageFragment fragment = new ExercisePlanPageFragment();

        Bundle args = new Bundle();
        args.putSerializable(WEEK_DAY_KEY, weekDay);
        args.putSerializable(CURRENT_DATE_KEY, currentDate);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        weekDay = (WeekDay) getArguments().getSerializable(WEEK_DAY_KEY);
        currentDate = (Calendar) getArguments().getSerializable(CURRENT_DATE_KEY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_exercise_plan_page, container, false);

        pieChart = (EnergyPieChart) rootView.findViewById(R.id.fragment_exercise_plan_page_page_pie_chart);

        itemList = (ListView)rootView.findViewById(R.id.fragment_exercise_plan_page_list);
        // The rest of the class casts this adapter to ExercisePagesListAdapter, so it must stay
        // that type.
        itemList.setAdapter(ExercisePagesListAdapter.getInstance(getActivity()));
        itemList.setOnItemClickListener(this);

        itemList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ExercisePagesListAdapter adapter = (ExercisePagesListAdapter)itemList.getAdapter();

                // Only child rows that hold a planned exercise can be selected, not headers, the
                // add row or the step row. Returning true consumes the long tap, and returning
                // false leaves it unhandled.
                if(adapter != null && adapter.getItemViewType(position) == HeaderListAdapter.ITEM_TYPE_CHILD) {
                    ExercisePagesListAdapter.ExercisePagesListAdapterItem item = (ExercisePagesListAdapter.ExercisePagesListAdapterItem)adapter.getItem(position);
                    if(item != null && !"com.elrora.mmm.widget.ExercisePagesListAdapter.ADD_ITEM_ID".equals(item.id) && !"com.elrora.mmm.widget.ExercisePagesListAdapter.STEP_COUNTER_ITEM_ID".equals(item.id)) {
                        adapter.toggleSelection(position);
                        // Lets the inherited edit-mode logic react to the changed selection.
                        onItemSelect(position);
                        return true;
                    }
                }

                return false;
            }
        });

        // Restores the count that onSaveInstanceState wrote, with 0 when it is absent.
        if (savedInstanceState != null) {
            totalScheduledExercise = savedInstanceState.getInt(TOTAL_SCHEDULED_EXERCISES_KEY, 0);
        }

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host activity must implement OnEditExerciseItemListener, otherwise this cast throws
        // ClassCastException.
        onEditItemListener = (OnEditExerciseItemListener) activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // While edit action mode is active, this method ignores taps.
        if (!isInEditActionMode()) {
            ExercisePagesListAdapter adapter = (ExercisePagesListAdapter) itemList.getAdapter();

            if (adapter != null) {
                ExercisePagesListAdapter.ExercisePagesListAdapterItem item = (ExercisePagesListAdapter.ExercisePagesListAdapterItem) adapter.getItem(position);

                if (item != null) {
                    // Dispatch by the row's id string: the add row, the step-goal row, or an
                    // exercise row that is handed to the activity for editing.
                    if (item.id.equals("com.elrora.mmm.widget.ExercisePagesListAdapter.ADD_ITEM_ID")) {
                        onAddExerciseClick();
                    } else if (item.id.equals("com.elrora.mmm.widget.ExercisePagesListAdapter.STEP_COUNTER_ITEM_ID")) {
                        onStepGoalClick();
                    } else if (item.id.equals("com.elrora.mmm.widget.ExercisePagesListAdapter.EXERCISE_ITEM_ID")) {
                        onEditItemListener.onEditItemClicked(item.metsRegimeItemDataHolder);
                    } else {
                        LOG.error("Unable to handle item click. Item with position {} has unknown \'{}\'.", position, item.id);
                    }
                } else {
                    LOG.error("Unable to handle item click. Item with position {} is null.", position);
                }
            } else {
                LOG.error("Unable to handle item click. Adapter is null.");
            }
        }
    }

    @Override
    public void handleResult(ExercisePlanPageDataLoader.LoaderOutputData result) {
        ExercisePagesListAdapter adapter = (ExercisePagesListAdapter)itemList.getAdapter();

        if(adapter != null) {
            if(result != null) {
                // Update the pie chart
                pieChart.setEnergy(result.totalEnergy, result.totalEnergy, result.energyUnit, false);
                adapter.update(result.exercises, result.stepCount, result.stepsEnergyKcal, result.stepCountGoal, result.energyUnit);
                // Refreshed on every load, so the add limit always uses the latest scheduled
                // total.
                totalScheduledExercise = result.totalScheduledExercises;
            } else {
                LOG.error("Unable to handle data loader result. Result is null.");
            }
        } else {
            LOG.error("Unable to handle data loader result. Adapter is null.");
        }
    }

    @Override
    protected DataLoader<ExercisePlanPageDataLoader.LoaderInputData, ExercisePlanPageDataLoader.LoaderOutputData> getDataLoader(View progressIndicator) {
        // The loader reads from the patient database, reports back to this fragment as its
        // handler, and drives the given progress indicator.
        return new ExercisePlanPageDataLoader(
                PatientDBHelper.getInstance(getActivity(), MMMApplication.getConfiguration()),
                this,
                progressIndicator);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == ADD_EXERCISE_REQUEST_CODE) {
                MetsItemDataDataHolder item = (MetsItemDataDataHolder)data.getSerializableExtra("com.elrora.mmm.action.SelectItemPage.RESULT_DATA_KEY");
                if(item != null) {
                    PatientDBHelper db = PatientDBHelper.getInstance(getActivity(), MMMApplication.getConfiguration());
                    // The first available intensity of the exercise is used.
                    List<IntensityItemDataHolder> intensities = db.selectMetsItemIntensity(item.id);
                    String metsRegimeId = db.insertMetsRegime(
                            weekDay,
                            item.id,
                            intensities.get(0).id,
                            Calendar.getInstance().getTime(),
                            DEFAULT_EXERCISE_DURATION_MINUTES);
                    // An empty id means the insert did not happen. The page reloads either way.
                    if("".equals(metsRegimeId)) {
                        LOG.error("Unable to insert exercise into exercise plan. Week day: {}, id: {}.", weekDay, item.id);
                    }
                    updatePage();
                } else {
                    LOG.error("Unable to add exercise to exercise plan. Item is null.");
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Paired with the restore in onCreateView.
        outState.putInt(TOTAL_SCHEDULED_EXERCISES_KEY, totalScheduledExercise);
    }

    /**
     * Public entry so the host can close this page's edit mode, for example when the page changes.
     */
    public void endActionMode() {
        ForceEndEditActionMode();
    }

    @Override
    protected EditableItemsPage.EditActions getSupportedEditActions() {
        // Remove is the only edit action this page offers.
        return EditableItemsPage.EditActions.Remove;
    }

    @Override
    protected void performSelectedActionOnItems(List<MetsRegimeItemDataHolder> items, EditableItemsPage.EditActions selectedAction) {
        if (items == null) {
            LOG.error("Unable to perform edit action on planned exercise item. Item is null.");
        } else if (selectedAction == null) {
            LOG.error("Unable to perform edit action on planned exercise item. Selected edit action is null.");
        } else {
            switch (selectedAction) {
                case Remove:
                    // Deletes each selected plan entry by its regime id, then reloads once after
                    // the whole loop instead of once per item.
                    PatientDBHelper db = PatientDBHelper.getInstance(getActivity().getApplicationContext(), MMMApplication.getConfiguration());
                    for (MetsRegimeItemDataHolder item : items) {
                        db.deleteMetsRegimeItem(item.metsRegimeId);
                    }

                    updatePage();

                    break;
                // Never reached while getSupportedEditActions returns only Remove, but any other
                // action is logged.
                default:
                    LOG.error("Unable to perform edit action on planned exercise item. Selected edit action (\'{}\') is unsupported.", selectedAction);
                    break;
            }
        }
    }

    @Override
    protected void clearAdapterSelection() {
        ((ExercisePagesListAdapter)itemList.getAdapter()).clearSelection();
    }

    @Override
    protected MetsRegimeItemDataHolder getItem(int position) {
        // Maps a list position to the plan entry that the edit-mode base class collects for
        // performSelectedActionOnItems.
        return ((ExercisePagesListAdapter.ExercisePagesListAdapterItem)itemList.getAdapter().getItem(position)).metsRegimeItemDataHolder;
    }

    @Override
    protected void setAdapterItemCheckListener(EditableHeaderListAdapter.ItemCheckListener listener) {
        ((ExercisePagesListAdapter)itemList.getAdapter()).setItemCheckListener(listener);
    }

    private void onStepGoalClick() {
        FeatureRoleMatrix matrix = FeatureRoleMatrix.getInstance();

        // The step goal can be changed only if the current role is authorised for PedometerGoal.
        // Otherwise an upgrade prompt is shown.
        if(matrix.isAuthorized(SystemFeature.PedometerGoal, MMMApplication.getConfiguration().getCurrentRole(getActivity().getApplicationContext()))) {
            // Builds the labels before the dialog needs them. They are built once only.
            initStepsItems();
            SimpleDialogFragment dialog = SimpleDialogFragment.createListDialog(
                    null,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PatientDBHelper db = PatientDBHelper.getInstance(getActivity().getApplicationContext(), MMMApplication.getConfiguration());
                            UnitDataHolder unit = db.getMeasurementTypeUnit(MeasurementType.PedometerSteps);
                            // The minimum is recomputed the same way as in initStepsItems, so the
                            // chosen index maps back to the value its label showed.
                            int limitLow = (int)Math.ceil(DataUtils.getValidMeasurementTypeRange(MeasurementType.PedometerSteps, unit.getUnit()).getMin());

                            // Indexes up to lowCount are fine steps of 100 from the minimum, and
                            // later ones are thousands. With a minimum of 500, lowCount is
                            // (1000-500)/100 = 5. Index 3 gives 3*100+500 = 800, and index 6 gives
                            // (6-5)*1000+1000 = 2000.
                            if(which > (STEPS_INTERVAL_HIGH - limitLow) / STEPS_INTERVAL) {
                                // The goal is stored for this page's weekday only.
                                db.updateMeasurementTypeGoal(MeasurementType.PedometerSteps, (which - (STEPS_INTERVAL_HIGH - limitLow) / STEPS_INTERVAL) * STEPS_INTERVAL_HIGH + STEPS_INTERVAL_HIGH, weekDay);
                            } else {
                                db.updateMeasurementTypeGoal(MeasurementType.PedometerSteps, which * STEPS_INTERVAL + limitLow, weekDay);
                            }

                            // Reloads so the step row shows the new goal.
                            updatePage();
                        }
                    },
                    R.string.exercise_plan_page_step_counter_group_title,
                    SimpleDialogFragment.NO_RESOURCE_ID,
                    R.string.Cancel,
                    stepsItems);
            dialog.show(getFragmentManager(), null);
        } else {
            // Shown to roles without PedometerGoal. "Learn more" opens UpgradePage with this
            // page's date.
            UpgradeDialogFragment dialog = UpgradeDialogFragment.getInstance(
                    R.string.upgrade_dialog_steps_goal_text,
                    new UpgradeDialogFragment.UpgradeDialogFragmentListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Do nothing.
                        }

                        @Override
                        public void onLearnMoreClicked(UpgradeDialogFragment dialog) {
                            Intent intent = new Intent(getActivity(), UpgradePage.class);
                            intent.putExtra("com.elrora.mmm.action.SubLevelPage.CURRENT_DATE_KEY", currentDate);
                            startActivity(intent);
                        }
                    });
            dialog.show(getFragmentManager(), null);
        }
    }

    private void onAddExerciseClick() {
        FeatureRoleMatrix matrix = FeatureRoleMatrix.getInstance();
        // The role's exercise-plan limitation caps how many exercises may be scheduled.
        int max = matrix.getFeatureInformation(SystemFeature.ExercisePlan, MMMApplication.getConfiguration().getCurrentRole(getActivity().getApplicationContext())).getLimitation();

        // For example, with a limit of 3 and 3 exercises already scheduled, the upgrade dialog
        // opens instead of the selection page.
        if(totalScheduledExercise < max) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), SelectExercisePage.class);
            // The selection page receives this page's date, parent key and weekday. The chosen
            // item comes back in onActivityResult.
            intent.putExtra("com.elrora.mmm.action.SubLevelPage.CURRENT_DATE_KEY", currentDate);
            intent.putExtra("com.elrora.mmm.action.SelectItemPage.PARENT_KEY", PARENT_KEY_VALUE);
            intent.putExtra("com.elrora.mmm.action.SelectExercisePage.CURRENT_WEEK_DAY_KEY", weekDay);
            startActivityForResult(intent, ADD_EXERCISE_REQUEST_CODE);
        } else {
            // Same upgrade prompt as for the step goal, with exercise-plan text.
            UpgradeDialogFragment dialog = UpgradeDialogFragment.getInstance(
                    R.string.upgrade_dialog_exercise_plan_text,
                    new UpgradeDialogFragment.UpgradeDialogFragmentListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Do nothing.
                        }

                        @Override
                        public void onLearnMoreClicked(UpgradeDialogFragment dialog) {
                            Intent intent = new Intent(getActivity(), UpgradePage.class);
                            intent.putExtra("com.elrora.mmm.action.SubLevelPage.CURRENT_DATE_KEY", currentDate);
                            startActivity(intent);
                        }
                    });
            dialog.show(getFragmentManager(), null);
        }
    }

    private void initStepsItems() {
        // Built on first use only. Later dialogs reuse the cached labels.
        if(stepsItems == null) {
            PatientDBHelper db = PatientDBHelper.getInstance(getActivity().getApplicationContext(), MMMApplication.getConfiguration());
            UnitDataHolder unit = db.getMeasurementTypeUnit(MeasurementType.PedometerSteps);
            // The valid step range is rounded inward: the minimum up to a whole number and the
            // maximum down.
            int limitLow = (int)Math.ceil(DataUtils.getValidMeasurementTypeRange(MeasurementType.PedometerSteps, unit.getUnit()).getMin());
            int limitHigh = (int)Math.floor(DataUtils.getValidMeasurementTypeRange(MeasurementType.PedometerSteps, unit.getUnit()).getMax());
            // Number of 100-step increments from the minimum up to STEPS_INTERVAL_HIGH. With a
            // minimum of 500 this is 5.
            int lowCount = (STEPS_INTERVAL_HIGH - limitLow) / STEPS_INTERVAL;
            // Number of 1000-step increments above STEPS_INTERVAL_HIGH. With a maximum of 5000
            // this is (5000-1000)/1000 = 4.
            int highCount = (limitHigh - STEPS_INTERVAL_HIGH) / STEPS_INTERVAL_BREAK_POINT;
            // The first loop writes lowCount+1 entries because it includes both ends, and the
            // second adds highCount. With the numbers above that is 10 labels: 500 to 1000, then
            // 2000 to 5000.
            stepsItems = new CharSequence[lowCount + highCount + 1];

            // Each label is a formatted value plus the unit name. Indexes 0..lowCount hold
            // limitLow + i*100.
            for(int i = 0; i <= lowCount; ++i) {
                stepsItems[i] = Utils.formatValue(limitLow + i * STEPS_INTERVAL, unit.getDecimals()) + " " + unit.getName();
            }

            // Starts at 1 so STEPS_INTERVAL_HIGH is not listed twice. Index lowCount+i holds 1000
            // + i*1000, which matches the decoding in onStepGoalClick.
            for(int i = 1; i <= highCount; ++i) {
                stepsItems[lowCount + i] = Utils.formatValue(STEPS_INTERVAL_HIGH + i * STEPS_INTERVAL_BREAK_POINT, unit.getDecimals()) + " " + unit.getName();
            }
        }
    }
}
