/*
 * Shows a blood glucose goal screen with three parts: a six-bar chart of monthly percentage values
 * with a goal line, a checkbox that turns the goal on or off, and a row that opens a list dialog
 * for picking the goal from 1 to 100 percent. loadViews wires the views and listeners, restores
 * any saved bundle, then checks the user's role. An authorized role starts a background loader
 * whose result arrives in handleResult; any other role gets fixed sample data and an upgrade
 * dialog. Both paths fill the shared fields goalEnabled, goalValue, percentUnit and chartData,
 * which the chart reads back through the DataProvider methods. Goal edits are written straight to
 * the patient database and then redraw the chart.
 */
package com.elrora.mmm.action;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elrora.configuration.FeatureRoleMatrix;
import com.elrora.configuration.SystemFeature;
import com.elrora.data.DataUtils;
import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.Units;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.data.dataholders.ValueDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.action.dialog.SimpleDialogFragment;
import com.elrora.mmm.action.dialog.UpgradeDialogFragment;
import com.elrora.mmm.dataloaders.BGGoalPageDataLoader;
import com.elrora.mmm.dataloaders.BGGoalPageDataLoader.LoaderInputData;
import com.elrora.mmm.dataloaders.BGGoalPageDataLoader.LoaderOutputData;
import com.elrora.mmm.dataloaders.DataLoader;
import com.elrora.mmm.widget.chart.BarGoalChart;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents the blood glucose goal page.
 */
public class BloodGlucoseGoalPage extends
        DataLoaderPage<LoaderInputData, LoaderOutputData> implements
        BarGoalChart.DataProvider {

    private static final Logger LOG = LoggerFactory
            .getLogger(BloodGlucoseGoalPage.class);

    /**
     * Intent key action string used to specify unauthorized page action.
     */
    public static final String UNAUTHORIZED_ACTION = "com.elrora.mmm.action.BloodGlucoseGoalPage.UNAUTHORIZED_ACTION";

    /**
     * View references are assigned in loadViews and must be set before any listener, handleResult
     * or showUpgradeDialog touches them.
     */
    private BarGoalChart diagram;
    private View enableGoalView;
    private View goalLimitView;
    private TextView enableGoalTitleText;
    private TextView goalLimitTitleText;
    private TextView goalLimitText;
    private CheckBox enableGoalToggle;

    /**
     * Lazily built dialog labels, kept across clicks; entry i stands for MIN_PERCENT + i *
     * STEP_PERCENT.
     */
    private CharSequence[] goalValueItems;
    public static final String CHART_DATA_KEY = "com.elrora.mmm.action.BloodGlucoseGoalPage.CHART_DATA_KEY";
    public static final String GOAL_ENABLED_KEY = "com.elrora.mmm.action.BloodGlucoseGoalPage.GOAL_ENABLED_KEY";
    public static final String PERCENT_UNIT_KEY = "com.elrora.mmm.action.BloodGlucoseGoalPage.PERCENT_UNIT_KEY";
    public static final String GOAL_VALUE_KEY = "com.elrora.mmm.action.BloodGlucoseGoalPage.GOAL_VALUE_KEY";

    /**
     * Page state shared by the listeners, handleResult, the chart callbacks and the saved bundle;
     * chartData stays null until a loader result, a restored bundle or the upgrade preview fills
     * it.
     */
    private boolean goalEnabled = false;
    private double goalValue = 0;
    private UnitDataHolder percentUnit;
    private ArrayList<ValueDataHolder> chartData;

    /**
     * Number of months in the diagram.
     */
    public static final int NUM_MONTHS = 6;

    /**
     * With these bounds the goal list has (100 - 1) / 1 + 1 = 100 entries, from 1 to 100 percent.
     */
    private static final int MIN_PERCENT = 1;
    private static final int MAX_PERCENT = 100;
    private static final int STEP_PERCENT = 1;

    @Override
    protected void loadViews(Bundle savedInstanceState) {
        super.loadViews(savedInstanceState);
        LOG.trace("Loading bg goal page.");
        // The layout must be inflated before the findViewById calls below can find anything.
        setContentView(R.layout.blood_glucose_goal_page);

        // Get views.
        enableGoalView = findViewById(R.id.blood_glucose_goal_page_enable_goal);
        goalLimitView = findViewById(R.id.blood_glucose_goal_page_goal_limit);
        goalLimitView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                initGoalValueItems();
                // Opens a single-choice list with the current goal preselected at index (goalValue
                // - MIN_PERCENT) / STEP_PERCENT, so a goal of 50 highlights index 49.
                SimpleDialogFragment dialog = SimpleDialogFragment.createListDialog(null,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // Maps the picked row back to a percent, e.g. which = 49 gives 1 +
                                // 49 * 1 = 50.
                                goalValue = MIN_PERCENT + (which * STEP_PERCENT);
                                // The new goal is stored immediately for the AllBloodGlucose type,
                                // so closing the page does not lose it.
                                PatientDBHelper.getInstance(getApplicationContext(),
                                        MMMApplication.getConfiguration()).updateOutputGoalValue(
                                        MeasurementType.AllBloodGlucose, Units.MillimolPerLiter,
                                        goalValue);
                                // The label uses percentUnit, which must already have been set by
                                // handleResult, a restored bundle or showUpgradeDialog.
                                goalLimitText.setText(Utils.formatValue(goalValue,
                                        percentUnit.getDecimals())
                                        + percentUnit.getName());
                                // Redraw so the chart asks getGoalValue again and moves the goal
                                // line.
                                diagram.invalidate();
                            }
                        }, R.string.bg_goal_page_goal_limit_title, SimpleDialogFragment.NO_RESOURCE_ID, R.string.Cancel,
                        (int) ((goalValue - MIN_PERCENT) / STEP_PERCENT), goalValueItems);
                dialog.show(getFragmentManager(), null);
            }
        });
        enableGoalToggle = (CheckBox) findViewById(R.id.blood_glucose_goal_page_enable_goal_toggle);
        goalLimitText = (TextView) findViewById(R.id.blood_glucose_goal_page_goal_limit_value);
        enableGoalTitleText = (TextView) findViewById(R.id.blood_glucose_goal_page_enable_goal_title);
        goalLimitTitleText = (TextView) findViewById(R.id.blood_glucose_goal_page_goal_limit_title);
        diagram = (BarGoalChart) findViewById(R.id.blood_glucose_goal_page_diagram);

        // Add listeners.
        enableGoalToggle.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // The checkbox has already flipped by the time the click arrives, so this reads
                // the new state.
                boolean enabled = ((CheckBox) view).isChecked();

                enableGoalView.setEnabled(enabled);
                goalLimitView.setEnabled(enabled);
                goalLimitText.setEnabled(enabled);
                enableGoalTitleText.setEnabled(enabled);
                goalLimitTitleText.setEnabled(enabled);

                // The field is updated before the color choices below, so they use the new state.
                goalEnabled = enabled;

                goalLimitText.setTextColor(getResources().getColor(
                        (goalEnabled ? R.color.enabled_text : R.color.disabled_text)));
                enableGoalTitleText.setTextColor(getResources().getColor(
                        (goalEnabled ? R.color.enabled_text : R.color.disabled_text)));
                goalLimitTitleText.setTextColor(getResources().getColor(
                        (goalEnabled ? R.color.enabled_text : R.color.disabled_text)));

                // The enabled flag is persisted at once, mirroring how goal values are stored.
                PatientDBHelper.getInstance(getApplicationContext(),
                        MMMApplication.getConfiguration()).updateOutputGoalEnabledStatus(
                        MeasurementType.AllBloodGlucose, enabled);
                // Redraw so the chart picks up the new goalEnabled() answer.
                diagram.invalidate();
            }

        });

        getActionBar().setTitle(getString(R.string.bg_goal_page_title));

        // Check if we have a saved state.
        if (savedInstanceState != null) {
            // Fetch data from saved state.
            chartData = (ArrayList<ValueDataHolder>) savedInstanceState
                    .getSerializable(CHART_DATA_KEY);
            // The keys match those written in onSaveInstanceState; only text colors are reapplied
            // here from the restored flag.
            goalEnabled = savedInstanceState.getBoolean(GOAL_ENABLED_KEY);
            percentUnit = (UnitDataHolder) savedInstanceState
                    .getSerializable(PERCENT_UNIT_KEY);
            goalValue = savedInstanceState.getDouble(GOAL_VALUE_KEY);

            // Set the views.
            goalLimitText.setTextColor(getResources().getColor(
                    (goalEnabled ? R.color.enabled_text : R.color.disabled_text)));
            enableGoalTitleText.setTextColor(getResources().getColor(
                    (goalEnabled ? R.color.enabled_text : R.color.disabled_text)));
            goalLimitTitleText.setTextColor(getResources().getColor(
                    (goalEnabled ? R.color.enabled_text : R.color.disabled_text)));
        }

        // The role check runs even after a restore, so a role without BGGoal access always ends in
        // the upgrade preview.
        if (!FeatureRoleMatrix
                .getInstance()
                .isAuthorized(
                        SystemFeature.BGGoal,
                        MMMApplication.getConfiguration().getCurrentRole(getApplicationContext()))) {
            showUpgradeDialog();
        } else {
            // Requests NUM_MONTHS months of data; the loader hands its output to handleResult.
            startDataLoader(new LoaderInputData[] {
                    new LoaderInputData(NUM_MONTHS)
            });
        }
    }

    /**
     * Copies a loader result into the views and fields; on a null result it only logs and leaves
     * the page unchanged.
     */
    @Override
    public void handleResult(LoaderOutputData result) {
        if (result != null) {
            // Set up views.
            goalLimitText.setText(Utils.formatValue(result.goal.upperLimit,
                    result.percentUnit.getDecimals())
                    + result.percentUnit.getName());
            // Every goal control follows the stored enabled flag, matching what the checkbox
            // listener does on a click.
            enableGoalToggle.setChecked(result.goal.isEnabled());
            enableGoalView.setEnabled(result.goal.isEnabled());
            goalLimitView.setEnabled(result.goal.isEnabled());
            goalLimitText.setEnabled(result.goal.isEnabled());
            enableGoalTitleText.setEnabled(result.goal.isEnabled());
            goalLimitTitleText.setEnabled(result.goal.isEnabled());

            // Set up class members.
            goalEnabled = result.goal.isEnabled();
            percentUnit = result.percentUnit;
            chartData = result.chartData;
            goalValue = result.goal.upperLimit;

            // Set the views.
            goalLimitText.setTextColor(getResources().getColor(
                    (goalEnabled ? R.color.enabled_text : R.color.disabled_text)));
            enableGoalTitleText.setTextColor(getResources().getColor(
                    (goalEnabled ? R.color.enabled_text : R.color.disabled_text)));
            goalLimitTitleText.setTextColor(getResources().getColor(
                    (goalEnabled ? R.color.enabled_text : R.color.disabled_text)));

            // The chart is attached last, so its first callbacks see the filled chartData and
            // percentUnit.
            diagram.setDataProvider(this);
        } else {
            LOG.error("Result is null.");
        }
    }

    /*
     * Start --- Implementation of BarGoalChart.DataProvider
     */

    public int getNumBars() {
        // The bar count is fixed at six, whatever size chartData has.
        return NUM_MONTHS;
    }

    /**
     * An in-range index reads chartData directly, so chartData needs at least NUM_MONTHS entries;
     * an out-of-range index logs and draws as 0.
     */
    public float getValueAt(int index) {
        if (index >= 0 && index < NUM_MONTHS) {
            return (float) chartData.get(index).value;
        } else {
            LOG.error("Value requested for out of range index {}.", index);
            return 0;
        }
    }

    /**
     * This checks only the index bounds, so every bar from 0 to 5 counts as present.
     */
    public boolean hasValueAt(int index) {
        return index >= 0 && index < NUM_MONTHS;
    }

    /**
     * The value axis is fixed to the 0 to 100 percent range.
     */
    public double getValueMax() {
        return MAX_PERCENT;
    }

    public double getValueMin() {
        return 0;
    }

    public boolean goalEnabled() {
        return goalEnabled;
    }

    public float getGoalValue() {
        return (float) goalValue;
    }

    /**
     * Labels use the "MMM yy" pattern as the x-axis text, and an out-of-range index gets an empty
     * label.
     */
    public String getDateTextAt(int index) {
        if (index >= 0 && index < NUM_MONTHS) {
            // Format x-axis labels.
            return Utils.formatDate("MMM yy", chartData.get(index).getDate());
        } else {
            return "";
        }
    }

    public String getValueTextAt(int index) {
        if (index >= 0 && index < NUM_MONTHS) {
            // The unit name is appended without a space, unlike the dialog items, which insert
            // one.
            return Utils.formatValue(chartData.get(index).value, percentUnit.getDecimals())
                    + percentUnit.getName();
        } else {
            return "";
        }
    }

    /*
     * Stop --- Implementation of BarGoalChart.DataProvider
     */

    @Override
    protected DataLoader<LoaderInputData, LoaderOutputData> getDataLoader(View progressIndicator) {
        // The loader gets this page, the shared database helper and the progress view it can show
        // while working.
        return new BGGoalPageDataLoader(this, PatientDBHelper.getInstance(
                getApplicationContext(), MMMApplication.getConfiguration()), progressIndicator);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the four state fields so loadViews can restore them without waiting for the
        // loader.
        super.onSaveInstanceState(outState);
        // Save data.
        outState.putSerializable(CHART_DATA_KEY, chartData);
        outState.putBoolean(GOAL_ENABLED_KEY, goalEnabled);
        outState.putSerializable(PERCENT_UNIT_KEY, percentUnit);
        outState.putDouble(GOAL_VALUE_KEY, goalValue);
    }

    private void initGoalValueItems() {
        // The list is built only once; the local percentUnit shadows the field and comes from the
        // database, so it works before any loader result arrives.
        if (goalValueItems == null) {
            UnitDataHolder percentUnit = PatientDBHelper.getInstance(getApplicationContext(),
                    MMMApplication.getConfiguration()).getUnit(Units.Percent);
            goalValueItems = new CharSequence[(MAX_PERCENT - MIN_PERCENT) / STEP_PERCENT + 1];

            for (int i = 0; i < goalValueItems.length; ++i) {
                // i = 0 gives 1 and i = 99 gives 100, matching the mapping used in the click
                // handler.
                goalValueItems[i] = (Utils.formatValue(MIN_PERCENT + (i * STEP_PERCENT),
                        percentUnit.getDecimals())
                        + " " + percentUnit.getName());
            }
        }
    }

    /**
     * Fills the page with a read-only preview: the goal is 50 percent and enabled, the bars hold
     * six sample values, and the upgrade dialog closes the page when it is dismissed.
     */
    private void showUpgradeDialog() {
        PatientDBHelper db = PatientDBHelper.getInstance(getApplicationContext(),
                MMMApplication.getConfiguration());
        percentUnit = db.getUnit(Units.Percent);
        goalValue = 50;
        goalEnabled = true;
        goalLimitText.setText(Utils.formatValue(goalValue, percentUnit.getDecimals())
                + percentUnit.getName());
        enableGoalToggle.setChecked(true);
        // The controls are disabled so the preview cannot be edited or written to the database.
        enableGoalView.setEnabled(false);
        goalLimitView.setEnabled(false);
        goalLimitText.setEnabled(false);
        enableGoalTitleText.setEnabled(false);
        goalLimitTitleText.setEnabled(false);

        Calendar date1 = Calendar.getInstance();
        Calendar date2 = Calendar.getInstance();
        // The blood glucose unit tags each sample holder.
        UnitDataHolder bgUnit = db.getMeasurementTypeUnit(MeasurementType.AllBloodGlucose);

        // Six sample percentages, one per bar, read in order by the loop below.
        List<Double> values = new ArrayList<Double>(NUM_MONTHS);
        values.add((double) 53);
        values.add((double) 38);
        values.add((double) 64);
        values.add((double) 58);
        values.add((double) 47);
        values.add((double) 54);

        // Set date1 to first of month 5 months back.
        date1.setTime(DataUtils.getStartDayTime(date1.getTime()));
        // Starts from the first day of the current month, then steps back NUM_MONTHS - 1 = 5
        // months, so the six bars end at the current month.
        date1.set(Calendar.DATE, 1);
        date1.add(Calendar.MONTH, -(NUM_MONTHS - 1));
        date2.setTime(DataUtils.getEndDayTime(date2.getTime()));

        chartData = new ArrayList<ValueDataHolder>();

        for (int i = 0; i < NUM_MONTHS; ++i) {
            // Each holder gets its own clone, because date1 keeps moving forward one month per
            // pass.
            chartData.add(new ValueDataHolder("", MeasurementType.AllBloodGlucose.getTagName(),
                    (Calendar) date1.clone(), values.get(i % 6), bgUnit.getUnit()));

            date1.add(Calendar.MONTH, 1);
        }

        // The chart is attached only after chartData is built, as in handleResult.
        diagram.setDataProvider(this);

        UpgradeDialogFragment dialog = UpgradeDialogFragment.getInstance(
                R.string.upgrade_dialog_bg_goal_text,
                new UpgradeDialogFragment.UpgradeDialogFragmentListener() {

                    // Dismissing the dialog finishes the activity, so the preview never stays open
                    // by itself.
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }

                    public void onLearnMoreClicked(UpgradeDialogFragment dialog) {
                        // Learn more opens the upgrade page and passes the current date under the
                        // sub-level page key.
                        Intent intent = new Intent(BloodGlucoseGoalPage.this, UpgradePage.class);
                        intent.putExtra("com.elrora.mmm.action.SubLevelPage.CURRENT_DATE_KEY",
                                getCurrentDate());
                        startActivity(intent);
                    }
                });
        dialog.show(getFragmentManager(), null);
    }
}
