/*
 * Shows a user's weight entries as a list and as a burndown chart, and launches the pages for
 * adding weights and setting a weight goal. updatePage and an accepted date change each start a
 * WeightInputPageDataLoader for one day. handleResult copies the loader output into fields,
 * refreshes the list adapter and reconfigures the chart. The chart then reads those fields back
 * through the provider callbacks, where day numbers -1 and -2 stand for the start and goal points.
 * Adding or tapping an entry opens MeasurementItemPage through an intent. Removing entries in edit
 * mode deletes their measure events and reloads the page.
 */
package com.elrora.mmm.action;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListAdapter;

import com.elrora.configuration.FeatureRoleMatrix;
import com.elrora.configuration.SystemFeature;
import com.elrora.data.DataUtils;
import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.dataholders.OutputVarGoalDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.data.dataholders.ValueDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.action.dialog.UpgradeDialogFragment;
import com.elrora.mmm.business.MeasurementItem;
import com.elrora.mmm.dataloaders.DataLoader;
import com.elrora.mmm.dataloaders.WeightInputPageDataLoader;
import com.elrora.mmm.widget.EditableHeaderListAdapter;
import com.elrora.mmm.widget.TopLevelPageFragmentAddMenuAdapter;
import com.elrora.mmm.widget.TopLevelPageFragmentAddMenuItem;
import com.elrora.mmm.widget.WeightPageListAdapter;
import com.elrora.mmm.widget.chart.BurndownChart;
import com.elrora.mmm.widget.chart.DataChart;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Chart callbacks read only fields that handleResult fills, so until the first loader result
 * arrives they return defaults: -1, empty strings, zero decimals or a 0/0 range.
 */
public class WeightPageFragment extends InputPageFragment<MeasurementItem, WeightInputPageDataLoader.LoaderInputData, WeightInputPageDataLoader.LoaderOutputData> implements DataLoader.DataLoaderListener<WeightInputPageDataLoader.LoaderOutputData>, DataChart.DataChartProvider, DataChart.InfoCloudDataProvider {

    private static final Logger LOG = LoggerFactory.getLogger(WeightPageFragment.class);

    /**
     * The add and edit intents both use these as extra keys, so the two paths put the same keys.
     */
    private String MEASUREMENT_TYPE_ORDINAL = "MEASUREMENT_TYPE_ORDINAL";
    private String MEASUREMENT_EDIT = "MEASUREMENT_EDIT";
    /**
     * onAddMenuItemClick compares these against the menu item id, so the two values must stay
     * distinct.
     */
    private static int ADD_WEIGHT_MENU_ID = 10;
    private static int SET_WEIGHT_GOAL_MENU_ID = 11;

    /**
     * Copied from the loader output in handleResult. A weekRateWeight equal to zero under
     * DataUtils.doubleEquals marks a maintain-weight goal.
     */
    private double max, min, initialWeight, goalWeight, weekRateWeight;
    private int daysNumber;
    /**
     * Keyed by chart day number. Days without a value give null, which the callbacks turn into -1
     * or an empty string.
     */
    private SparseArray<Double> chartYData;
    private SparseArray<Date> chartXData;
    private Date goalDate;
    private Date startDate;
    private List<ValueDataHolder> chartData;
    UnitDataHolder unitDataholder;
    private BurndownChart chart;
    private OutputVarGoalDataHolder outputVarGoal;
    private boolean enableGoal;

    MeasurementItem editItem = null;
    List<MeasurementItem> editItems = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        inflater.inflate(R.layout.fragment_weight_page, container, false);

        // The chart is looked up in the view built by super, so that layout must contain
        // weight_page_diagram. Otherwise the next line throws a NullPointerException.
        chart = (BurndownChart) view.findViewById(R.id.weight_page_diagram);
        // The chart pulls its values and info-cloud text from this fragment.
        chart.setCloudDataProvider(this);
        chart.setProvider(this);
        return view;
    }

    /**
     * Pushes the goal flag, day count and goal type into the chart, then forces a rebuild and
     * redraw. The goal type is true only when the weekly rate is zero, which is the same test
     * dateByDayNumber uses for the maintain text.
     */
    private void updateDiagram() {
        if (enableGoal) {
            chart.enableGoal();
        } else {
            chart.disableGoal();
        }
        chart.setDaysNumber(daysNumber);
        chart.setGoalType(DataUtils.doubleEquals(weekRateWeight, 0d));
        chart.forceWidget();
        chart.invalidate();
    }

    @Override
    public void updatePage() {
        // No loader is started while logging out. Otherwise the page reloads for the currently
        // shown date.
        if (!isLoggingOut()) {
            startDataLoader(new WeightInputPageDataLoader.LoaderInputData(getCurrentDate().getTime()));
        }
    }

    @Override
    protected int getTitleResourceId() {
        return R.string.weight_input_page_title;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_weight_page;
    }

    @Override
    protected ListAdapter getAddMenuAdapter() {
        // The list order sets the row positions that getAddMenuItem resolves in
        // onAddMenuItemClick.
        List<TopLevelPageFragmentAddMenuItem> items = new ArrayList<TopLevelPageFragmentAddMenuItem>();

        items.add(new TopLevelPageFragmentAddMenuItem(ADD_WEIGHT_MENU_ID, R.string.add_weight_button_text, R.drawable.general_add_btnplus_small));
        items.add(new TopLevelPageFragmentAddMenuItem(SET_WEIGHT_GOAL_MENU_ID, R.string.set_weight_goal_text, R.drawable.general_symbol_goal_diagrams));
        return new TopLevelPageFragmentAddMenuAdapter(getActivity(), items);
    }

    @Override
    public void onAddMenuItemClick(AdapterView<?> parent, View view, int position, long id) {
        TopLevelPageFragmentAddMenuItem item = (TopLevelPageFragmentAddMenuItem) getAddMenuItem(position);

        if (item.id == ADD_WEIGHT_MENU_ID) {
            AddWeight();
        }

        // Opens the goal page and passes the current date Calendar as an extra.
        if (item.id == SET_WEIGHT_GOAL_MENU_ID) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), WeightGoalPage.class);
            intent.putExtra("com.elrora.mmm.action.SubLevelPage.CURRENT_DATE_KEY", getCurrentDate());
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View view) {
        AddWeight();
    }

    @Override
    public void handleResult(WeightInputPageDataLoader.LoaderOutputData result) {
        // The adapter is taken from the list view. If it is null, the result is dropped and every
        // chart field keeps its old value.
        WeightPageListAdapter adapter = (WeightPageListAdapter) getListView().getAdapter();
        if (adapter != null) {
            if (result != null) {
                // The fields are assigned before updateDiagram, so the redraw it triggers reads
                // the new values through the provider callbacks.
                chartData = result.chartData;
                weekRateWeight = result.weekRateWeight;
                goalWeight = result.goalWeight;
                initialWeight = result.initialWeight;
                startDate = result.startDate;
                goalDate = result.goalDate;
                outputVarGoal = result.outputVarGoal;
                enableGoal = result.enableGoal;
                // The empty-list text is shown only when the loader returned no items.
                if (result.items.size() > 0) {
                    setEmptyListTextVisibility(false);
                } else {
                    setEmptyListTextVisibility(true);
                }
                adapter.update(result.items, result.latestWeight, result.weightUnit);
                adapter.notifyDataSetChanged();
                chartXData = result.chartXData;
                chartYData = result.chartYData;
                min = result.min;
                max = result.max;
                daysNumber = result.daysNumber;
                unitDataholder = result.weightUnit;
                chart.setDaysNumber(daysNumber);
                updateDiagram();
            } else {
                LOG.error("Unable to handle data loader result. Result is null.");
            }
        } else {
            LOG.error("Unable to handle data loader result. Adapter is null.");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // While edit action mode is active, clicks are ignored here and no edit page opens.
        if (!isInEditActionMode()) {
            WeightPageListAdapter adapter = (WeightPageListAdapter) parent.getAdapter();
            if (adapter != null) {
                WeightPageListAdapter.WeightPageListAdapterItem item = (WeightPageListAdapter.WeightPageListAdapterItem) adapter.getItem(position);
                if (item != null) {
                    editWeight(item.item);
                } else {
                    LOG.error("Unable to handle item click @ position {}. Item is null.", position);
                }
            } else {
                LOG.error("Unable to handle item click @ position {}. Adapter is null.", position);
            }
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // The chosen date keeps the current time of day. The distance is taken as an absolute
        // value, so past and future dates count alike. For example, with a limitation of 7, a date
        // 10 days away shows the upgrade dialog, while one 7 days away loads normally.
        Calendar newDate = Calendar.getInstance();
        newDate.set(year, month, day);
        int daysBetween = Math.abs(Utils.daysBetween(Calendar.getInstance(), newDate));
        int limitation = FeatureRoleMatrix.getInstance().getFeatureInformation(SystemFeature.FoodInput, MMMApplication.getConfiguration().getCurrentRole(getActivity().getApplicationContext())).getLimitation();

        if (daysBetween > limitation) {
            // In the over-limit branch the date change is not passed to super and no loader
            // starts. The dialog can only dismiss or open UpgradePage.
            UpgradeDialogFragment dialog = UpgradeDialogFragment.getInstance(R.string.upgrade_dialog_food_day_limitation_text, new UpgradeDialogFragment.UpgradeDialogFragmentListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                }

                @Override
                public void onLearnMoreClicked(UpgradeDialogFragment dialog) {
                    Intent intent = new Intent(getActivity(), UpgradePage.class);
                    intent.putExtra("com.elrora.mmm.action.SubLevelPage.CURRENT_DATE_KEY", getCurrentDate());
                    startActivity(intent);
                }
            });
            dialog.show(getFragmentManager(), null);
        } else {
            // Only an allowed date reaches super. The loader then runs for the chosen day at the
            // current time of day.
            super.onDateSet(view, year, month, day);

            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.DAY_OF_MONTH, day);

            startDataLoader(new WeightInputPageDataLoader.LoaderInputData(cal.getTime()));
        }
    }

    /**
     * Opens the measurement page in add mode for the page's current date, with no event id, value
     * or item id extras.
     */
    private void AddWeight() {
        Intent intent = new Intent(getActivity(), MeasurementItemPage.class);

        intent.putExtra(MEASUREMENT_TYPE_ORDINAL, MeasurementType.Weight.ordinal());
        long time = getCurrentDate().getTimeInMillis();
        intent.putExtra("TIME", time);
        intent.putExtra(MEASUREMENT_EDIT, false);
        startActivity(intent);
    }

    /**
     * Opens the same page in edit mode with the item's measure event id, value, timestamp and id,
     * so that page can show and update the existing entry.
     */
    public void editWeight(MeasurementItem item) {
        Intent intent = new Intent(getActivity(), MeasurementItemPage.class);
        intent.putExtra(MEASUREMENT_TYPE_ORDINAL, MeasurementType.Weight.ordinal());

        intent.putExtra("MEASURE_EVENT_ID", item.getMeasureEventId());
        intent.putExtra("MEASUREMENT_VALUE", item.getValue());
        intent.putExtra(MEASUREMENT_EDIT, true);

        long time = item.date.getTime();
        intent.putExtra("TIME", time);

        intent.putExtra("ID", item.id);

        startActivity(intent);
    }

    @Override
    public Pair<Double, Double> goalsBounds() {
        return null;
    }

    @Override
    public double dataByDayNumber(int dayNumber) {
        double d = -1;
        if (chartYData != null) {
            if (dayNumber == -1) {
                d = initialWeight;
            } else if (dayNumber == -2) {
                d = goalWeight;
            } else {
                Double val = chartYData.get(dayNumber);
                if (val != null) {
                    d = val;
                }
            }
        }
        return d;
    }

    @Override
    public String dateByDayNumber(int dayNumber) {
        String s = "";
        if (chartXData == null) {
            s = "";
        } else if (dayNumber == -1) {
            s = Utils.formatShortDate(startDate, getActivity());
        } else if (dayNumber == -2) {
            s = DataUtils.doubleEquals(weekRateWeight, 0d) ? getString(R.string.weight_goal_page_maintain_weight_info_cloud_text) : Utils.formatShortDate(goalDate, getActivity());
        } else {
            Date val = chartXData.get(dayNumber);
            if (val != null) {
                s = Utils.formatShortDate(val, getActivity());
            }
        }
        return s;
    }

    @Override
    public String unitString() {
        // Falls back to an empty unit name until a loader result supplies the unit.
        return unitDataholder == null ? "" : unitDataholder.getName();
    }

    @Override
    public int unitDecimals() {
        // Zero decimals are used until a loader result supplies the unit.
        return unitDataholder == null ? 0 : unitDataholder.getDecimals();
    }

    @Override
    public Pair<Double, Double> getMinAndMaxValues() {
        // The bounds come straight from the loader output and are 0/0 before the first result.
        return new Pair<Double, Double>(min, max);
    }

    @Override
    public List<Double> filteredData() {
        return null;
    }

    @Override
    public boolean dataAvailable() {
        // True only once the loader has returned at least one x value.
        return chartXData != null && chartXData.size() > 0;
    }

    @Override
    public CharSequence[] getDataForCloud(String... inputs) {
        CharSequence[] info = new CharSequence[2];
        CharSequence doubleTemplate = getResources().getText(R.string.wlpc_info_cloud_vale);
        CharSequence dateTemplate = getResources().getText(R.string.wlpc_info_cloud_date);

        info[0] = TextUtils.expandTemplate(doubleTemplate, inputs[0], unitString());
        info[1] = TextUtils.expandTemplate(dateTemplate, inputs[1]);
        return info;
    }

    @Override
    protected EditableItemsPage.EditActions getSupportedEditActions() {
        // Remove is the only edit action offered for weight entries.
        return EditableItemsPage.EditActions.Remove;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the action mode that its menu was not changed here.
        return false;
    }

    @Override
    protected void performSelectedActionOnItems(List<MeasurementItem> items, EditableItemsPage.EditActions selectedAction) {
        // Each item is deleted by its measure event id. A delete that affects fewer than one row
        // is logged and the loop continues with the next item. The page reloads once after all
        // deletions.
        if (items == null) {
            LOG.error("Unable to perform edit action on exercise item. Item is null.");
        } else if (selectedAction == null) {
            LOG.error("Unable to perform edit action on exercise item. Selected edit action is null.");
        } else {
            switch (selectedAction) {
                case Remove:
                    PatientDBHelper db = PatientDBHelper.getInstance(getActivity().getApplicationContext(), MMMApplication.getConfiguration());

                    for (MeasurementItem item : items) {
                        if (db.deleteMeasureEvent(item.getMeasureEventId()) < 1) {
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
    }

    @Override
    protected int getAddButtonTextResourceId() {
        return R.string.add_weight_button_text;
    }

    @Override
    protected EditableHeaderListAdapter<?, ?> getAdapter() {
        // Supplies the list adapter; handleResult and getItem cast the list's adapter to
        // WeightPageListAdapter.
        return WeightPageListAdapter.getInstance(getActivity());
    }

    @Override
    protected boolean isListItemSelectable(AdapterView<?> parent, int position) {
        // Every row, at any position, can be selected in edit mode.
        return true;
    }

    @Override
    protected DataLoader<WeightInputPageDataLoader.LoaderInputData, WeightInputPageDataLoader.LoaderOutputData> getDataLoader(View progressIndicator, View addButton) {
        // This fragment is the loader's listener, so its output arrives in handleResult. The add
        // button and progress indicator views are handed to the loader.
        return new WeightInputPageDataLoader(this, addButton, PatientDBHelper.getInstance(getActivity(), MMMApplication.getConfiguration()), progressIndicator);
    }

    @Override
    protected int getUpgradeDialogTextResourceId() {
        return R.string.upgrade_dialog_exercise_day_limitation_text;
    }

    @Override
    protected SystemFeature getLimitationSystemFeature() {
        // The day limitation for this page is looked up under the Weight feature.
        return SystemFeature.Weight;
    }

    @Override
    protected MeasurementItem getItem(int position) {
        // Returns null when the list view or adapter is missing. Otherwise it assumes the adapter
        // row at that position is a WeightPageListAdapterItem.
        AdapterView<?> listView = getListView();

        if (listView != null) {
            WeightPageListAdapter adapter = (WeightPageListAdapter) listView.getAdapter();
            if (adapter != null) {
                return ((WeightPageListAdapter.WeightPageListAdapterItem) adapter.getItem(position)).item;
            } else {
                LOG.error("Unable to update views with new step count. Adapter is null.");
            }
        } else {
            LOG.error("Unable to update views with new step count. List view is null.");
        }
        return null;
    }

    @Override
    protected int getEmptyListTextResourceId() {
        return R.string.weight_empty_text;
    }

    @Override
    public String getHelpOverlayKey() {
        // Changing this string makes the help overlay state be read and written under a different
        // key.
        return "Preferences_SHOW_WEIGHT_PAGE_OVERLAY_KEY";
    }

    @Override
    public int getHelpOverlayImageResourceId() {
        return R.drawable.weight_goal_speechbubble;
    }

    @Override
    public int getHelpOverlayStringResourceId() {
        return R.string.help_overlay_weight_input_page;
    }
}
