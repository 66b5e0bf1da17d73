/*
 * Android page for setting a weight goal: turning it on or off, choosing between losing and
 * keeping weight, picking a target weight and a weekly rate, and viewing the progress on a
 * burndown chart. On a fresh start, loadViews calls updateData, which greys out the controls and
 * starts WeightGoalPageDataLoader. When the loader finishes, handleResult copies its output into
 * fields, then redraws the chart and controls. Each user action writes to PatientDBHelper and
 * calls updateData again, so the screen is rebuilt from the database rather than edited in place.
 * The page also serves as the chart's data and info-cloud provider, reading the same fields.
 */
package com.elrora.mmm.action;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.elrora.data.DataUtils;
import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.Units;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.action.dialog.SimpleDialogFragment;
import com.elrora.mmm.dataloaders.DataLoader;
import com.elrora.mmm.dataloaders.WeightGoalPageDataLoader;
import com.elrora.mmm.widget.chart.BurndownChart;
import com.elrora.mmm.widget.chart.DataChart;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The fields below hold the last loader output, or a restored copy of it, and are shared by the
 * chart callbacks and the control handlers.
 */
public class WeightGoalPage extends DataLoaderPage<Void, WeightGoalPageDataLoader.LoaderOutputData> implements DataChart.InfoCloudDataProvider, DataChart.DataChartProvider, CompoundButton.OnCheckedChangeListener {

    /**
     * Bundle keys, one for each field filled by handleResult, so a recreated page can redraw
     * without querying the database again.
     */
    private static final String CURRENT_WEIGHT_KEY = "com.elrora.mmm.action.WeightGoalPage.CURRENT_WEIGHT_KEY";

    private static final String WEEK_RATE_KEY = "com.elrora.mmm.action.WeightGoalPage.WEEK_RATE_KEY";

    private static final String GOAL_WEIGHT_KEY = "com.elrora.mmm.action.WeightGoalPage.GOAL_WEIGHT_KEY";

    private static final String INITIAL_WEIGHT_KEY = "com.elrora.mmm.action.WeightGoalPage.INITIAL_WEIGHT_KEY";

    private static final String START_DATE_KEY = "com.elrora.mmm.action.WeightGoalPage.START_DATE_KEY";

    private static final String GOAL_DATE_KEY = "com.elrora.mmm.action.WeightGoalPage.GOAL_DATE_KEY";

    private static final String ENABLE_GOAL_KEY = "com.elrora.mmm.action.WeightGoalPage.ENABLE_GOAL_KEY";

    private static final String CHART_X_DATA_KEY = "com.elrora.mmm.action.WeightGoalPage.CHART_X_DATA_KEY";

    private static final String CHART_Y_DATA_KEY = "com.elrora.mmm.action.WeightGoalPage.CHART_Y_DATA_KEY";

    private static final String MIN_KEY = "com.elrora.mmm.action.WeightGoalPage.MIN_KEY";

    private static final String MAX_KEY = "com.elrora.mmm.action.WeightGoalPage.MAX_KEY";

    private static final String DAYS_NUMBER_KEY = "com.elrora.mmm.action.WeightGoalPage.DAYS_NUMBER_KEY";

    private static final String WEIGHT_UNIT_KEY = "com.elrora.mmm.action.WeightGoalPage.WEIGHT_UNIT_KEY";

    private static final Logger LOG = LoggerFactory.getLogger(WeightGoalPage.class);

    /**
     * Expressed in weightUnit's unit, since the handlers below convert it from that unit to
     * kilograms before storing it.
     */
    private double currentWeight;

    /**
     * Weekly rate in weightUnit's unit; exactly 0.0, checked with doubleEquals, marks the
     * maintain-weight mode across the page.
     */
    private double weekRateWeight;

    private double goalWeight;

    private double initialWeight;

    private UnitDataHolder weightUnit;

    private boolean enableGoal;

    /**
     * Starting chart range until a result arrives; getMinAndMaxValues returns these pairs
     * unchanged.
     */
    private double min = -1;

    private double max = 0;

    private Date startDate;

    private Date goalDate;

    /**
     * Maps chart day numbers to dates; dataAvailable treats null or empty as no data, and the two
     * lookups below return empty values in that case.
     */
    private HashMap<Integer, Date> chartXData;

    private HashMap<Integer, Double> chartYData;

    private int daysNumber;

    private BurndownChart diagram;

    private CheckBox looseWeightToggle;

    private CheckBox maintainWeightToggle;

    private TextView goalWeightText;

    private TextView speedText;

    private TextView maintainWeightText;

    private TextView looseWeightTitleText;

    private TextView goalWeightTitleText;

    private TextView speedTitleText;

    private View looseWeightView;

    private View goalLimitView;

    private View speedView;

    private View maintainWeightView;

    /**
     * List entries for the goal dialog, built once by initGoalLimits and reused afterwards.
     */
    private CharSequence[] weightValues;

    /**
     * Five weekly-rate labels, built lazily by initSpeeds.
     */
    private CharSequence[] speedValues;

    @Override
    protected void loadViews(Bundle savedInstanceState) {
        super.loadViews(savedInstanceState);

        // Setup the page layout
        setContentView(R.layout.weight_goal_page);

        looseWeightView = findViewById(R.id.weight_goal_page_loose_weight);

        goalLimitView = findViewById(R.id.weight_goal_page_goal_limit);
        goalLimitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onWeightGoalLimitClick();
            }
        });

        speedView = findViewById(R.id.weight_goal_page_speed);
        speedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onWeightLossSpeedClicked();
            }
        });

        maintainWeightView = findViewById(R.id.weight_goal_page_maintain_weight);

        diagram = (BurndownChart) findViewById(R.id.weight_goal_page_diagram);

        looseWeightToggle = (CheckBox) findViewById(R.id.weight_goal_page_loose_weight_toggle);

        looseWeightTitleText = (TextView) findViewById(R.id.weight_goal_page_loose_weight_title);

        looseWeightToggle.setOnCheckedChangeListener(this);

        goalWeightText = (TextView) findViewById(R.id.weight_goal_page_goal_limit_value);

        goalWeightTitleText = (TextView) findViewById(R.id.weight_goal_page_goal_limit_title);

        speedText = (TextView) findViewById(R.id.weight_goal_page_speed_value);

        speedTitleText = (TextView) findViewById(R.id.weight_goal_page_speed_title);

        maintainWeightToggle = (CheckBox) findViewById(R.id.weight_goal_page_maintain_weight_toggle);

        maintainWeightToggle.setOnCheckedChangeListener(this);

        maintainWeightText = (TextView) findViewById(R.id.weight_goal_page_maintain_weight_title);

        diagram.setProvider(this);
        diagram.setCloudDataProvider(this);

        getActionBar().setTitle(R.string.weight_goal_page_title);

        // A restored state that holds a unit is shown without reading the database again. Otherwise
        // the first load starts here and the views stay disabled until handleResult runs.
        if (savedInstanceState != null && savedInstanceState.getSerializable(WEIGHT_UNIT_KEY) != null) {
            currentWeight = savedInstanceState.getDouble(CURRENT_WEIGHT_KEY);
            weekRateWeight = savedInstanceState.getDouble(WEEK_RATE_KEY);
            goalWeight = savedInstanceState.getDouble(GOAL_WEIGHT_KEY);
            initialWeight = savedInstanceState.getDouble(INITIAL_WEIGHT_KEY);
            startDate = (Date) savedInstanceState.getSerializable(START_DATE_KEY);
            goalDate = (Date) savedInstanceState.getSerializable(GOAL_DATE_KEY);
            enableGoal = savedInstanceState.getBoolean(ENABLE_GOAL_KEY);
            // Unchecked casts; the maps come back as the HashMap types stored by
            // onSaveInstanceState.
            chartXData = (HashMap<Integer, Date>) savedInstanceState.getSerializable(CHART_X_DATA_KEY);
            chartYData = (HashMap<Integer, Double>) savedInstanceState.getSerializable(CHART_Y_DATA_KEY);
            min = savedInstanceState.getDouble(MIN_KEY);
            max = savedInstanceState.getDouble(MAX_KEY);
            daysNumber = savedInstanceState.getInt(DAYS_NUMBER_KEY);
            weightUnit = (UnitDataHolder) savedInstanceState.getSerializable(WEIGHT_UNIT_KEY);

            updateDiagram();
            updateViews();
        } else {
            updateData();
        }

    }

    /**
     * Called with the output of the loader started by updateData; every field is replaced before
     * the chart and controls are refreshed, because both read several of them.
     */
    @Override
    public void handleResult(WeightGoalPageDataLoader.LoaderOutputData result) {
        chartXData = result.chartXData;

        chartYData = result.chartYData;

        currentWeight = result.currentWeight;

        daysNumber = result.daysNumber;

        enableGoal = result.enableGoal;

        goalDate = result.goalDate;

        goalWeight = result.goalWeight;

        initialWeight = result.initialWeight;

        weekRateWeight = result.weekRateWeight;

        min = result.min;

        max = result.max;

        startDate = result.startDate;

        weightUnit = result.weightUnit;

        updateDiagram();
        updateViews();
    }

    @Override
    protected DataLoader<Void, WeightGoalPageDataLoader.LoaderOutputData> getDataLoader(View progressIndicator) {
        // The page passes itself to the loader, which delivers its result through handleResult.
        return new WeightGoalPageDataLoader(PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration()), this, progressIndicator);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // If the page is saved before the first load finishes, weightUnit is still null, so
        // loadViews skips the restore branch and loads again.
        super.onSaveInstanceState(outState);

        outState.putDouble(CURRENT_WEIGHT_KEY, currentWeight);

        outState.putDouble(WEEK_RATE_KEY, weekRateWeight);

        outState.putDouble(GOAL_WEIGHT_KEY, goalWeight);

        outState.putDouble(INITIAL_WEIGHT_KEY, initialWeight);

        outState.putSerializable(START_DATE_KEY, startDate);

        outState.putSerializable(GOAL_DATE_KEY, goalDate);

        outState.putBoolean(ENABLE_GOAL_KEY, enableGoal);

        outState.putSerializable(CHART_X_DATA_KEY, chartXData);

        outState.putSerializable(CHART_Y_DATA_KEY, chartYData);

        outState.putDouble(MIN_KEY, min);

        outState.putDouble(MAX_KEY, max);

        outState.putInt(DAYS_NUMBER_KEY, daysNumber);

        outState.putSerializable(WEIGHT_UNIT_KEY, weightUnit);
    }

    @Override
    public Pair<Double, Double> goalsBounds() {
        return null;
    }

    @Override
    public double dataByDayNumber(int dayNumber) {
        // -1 is also the value returned when there is no data or no entry for the day, e.g. a day
        // missing from chartYData.
        double value = -1;
        if (chartYData != null) {
            // -1 stands for the start point, -2 for the goal point
            if (dayNumber == -1) {
                value = initialWeight;
            } else if (dayNumber == -2) {
                value = goalWeight;
            } else {
                // Auto-unboxing would fail on a missing key, which is why the null check comes
                // before assignment.
                Double val = chartYData.get(dayNumber);
                if (val != null)
                    value = val;
            }
        }
        return value;
    }

    @Override
    public String dateByDayNumber(int dayNumber) {
        String date;
        if (chartXData == null) {
            date = "";
        } else if (dayNumber == -1) {
            date = Utils.formatShortDate(startDate, getApplicationContext());
        } else if (dayNumber == -2) {
            // With a zero rate there is no target date, so the goal point shows the
            // maintain-weight text instead.
            date = (DataUtils.doubleEquals(weekRateWeight, 0.0)) ?
                    getString(R.string.weight_goal_page_maintain_weight_info_cloud_text) :
                    Utils.formatShortDate(goalDate, getApplicationContext());
        } else {
            Date val = chartXData.get(dayNumber);
            date = (val == null) ? "" : Utils.formatShortDate(val, getApplicationContext());
        }

        return date;
    }

    @Override
    public String unitString() {
        // Empty name and zero decimals act as defaults while no unit has been loaded yet.
        return weightUnit == null ? "" : weightUnit.getName();
    }

    @Override
    public int unitDecimals() {
        return weightUnit == null ? 0 : weightUnit.getDecimals();
    }

    @Override
    public Pair<Double, Double> getMinAndMaxValues() {
        return new Pair<>(min, max);
    }

    @Override
    public List<Double> filteredData() {
        return null;
    }

    @Override
    public boolean dataAvailable() {
        return chartXData != null && chartXData.size() > 0;
    }

    @Override
    public CharSequence[] getDataForCloud(String... inputs) {
        // Expects at least two inputs: the value text first and the date text second.
        CharSequence[] ret = new CharSequence[2];

        ret[0] = TextUtils.expandTemplate(getResources().getText(R.string.wlpc_info_cloud_vale), inputs[0], unitString());

        ret[1] = TextUtils.expandTemplate(getResources().getText(R.string.wlpc_info_cloud_date), inputs[1]);

        return ret;
    }

    private void updateData() {
        // Greying everything out here keeps the user from changing settings while a load is
        // running; updateViews undoes this once handleResult runs.
        looseWeightView.setEnabled(false);
        goalLimitView.setEnabled(false);
        speedView.setEnabled(false);
        maintainWeightView.setEnabled(false);
        maintainWeightText.setTextColor(getResources().getColor(R.color.disabled_text));
        looseWeightTitleText.setTextColor(getResources().getColor(R.color.disabled_text));
        goalWeightText.setTextColor(getResources().getColor(R.color.disabled_text));
        goalWeightTitleText.setTextColor(getResources().getColor(R.color.disabled_text));
        speedText.setTextColor(getResources().getColor(R.color.disabled_text));
        speedTitleText.setTextColor(getResources().getColor(R.color.disabled_text));
        startDataLoader();
    }

    private void updateDiagram() {
        // setGoalType gets true for maintain mode (zero rate), matching how the rest of the page
        // reads weekRateWeight.
        if (enableGoal) {
            diagram.enableGoal();
        } else {
            diagram.disableGoal();
        }
        diagram.setDaysNumber(daysNumber);
        diagram.setGoalType(DataUtils.doubleEquals(weekRateWeight, 0.0));
        diagram.forceWidget();
        diagram.invalidate();
    }

    /**
     * Needs a non-null weightUnit, so it runs only after a result or a restored state has set one.
     */
    private void updateViews() {
        looseWeightView.setEnabled(true);
        maintainWeightView.setEnabled(true);
        goalWeightText.setText(String.valueOf(Utils.formatValue(goalWeight, weightUnit.getDecimals())) + " " + weightUnit.getName());
        speedText.setText(String.valueOf(Utils.formatValue(weekRateWeight, weightUnit.getDecimals())) + " " + weightUnit.getName());

        // Removing the listeners stops the setChecked calls below from firing onCheckedChanged,
        // which would write to the database and start another reload.
        looseWeightToggle.setOnCheckedChangeListener(null);
        maintainWeightToggle.setOnCheckedChangeListener(null);

        // With the goal off, both toggles show unchecked and the goal and rate rows cannot be
        // opened.
        if (!enableGoal) {
            looseWeightToggle.setChecked(false);

            maintainWeightToggle.setChecked(false);

            maintainWeightText.setTextColor(getResources().getColor(R.color.disabled_text));
            looseWeightTitleText.setTextColor(getResources().getColor(R.color.disabled_text));
            goalWeightText.setTextColor(getResources().getColor(R.color.disabled_text));
            goalWeightTitleText.setTextColor(getResources().getColor(R.color.disabled_text));
            speedText.setTextColor(getResources().getColor(R.color.disabled_text));
            speedTitleText.setTextColor(getResources().getColor(R.color.disabled_text));

            maintainWeightText.setText(TextUtils.expandTemplate(getString(R.string.weight_goal_page_maintain_weight_title), "-", ""));

            goalLimitView.setEnabled(false);

            speedView.setEnabled(false);
        } else {
            // A zero weekly rate picks maintain mode, so exactly one of the two toggles ends up
            // checked.
            boolean maintainWeight = DataUtils.doubleEquals(weekRateWeight, 0.0);

            looseWeightToggle.setChecked(!maintainWeight);

            maintainWeightToggle.setChecked(maintainWeight);

            maintainWeightText.setTextColor(getResources().getColor(maintainWeight ? R.color.enabled_text : R.color.disabled_text));

            looseWeightTitleText.setTextColor(getResources().getColor(maintainWeight ? R.color.disabled_text : R.color.enabled_text));
            goalWeightText.setTextColor(getResources().getColor(maintainWeight ? R.color.disabled_text : R.color.enabled_text));
            goalWeightTitleText.setTextColor(getResources().getColor(maintainWeight ? R.color.disabled_text : R.color.enabled_text));
            speedText.setTextColor(getResources().getColor(maintainWeight ? R.color.disabled_text : R.color.enabled_text));
            speedTitleText.setTextColor(getResources().getColor(maintainWeight ? R.color.disabled_text : R.color.enabled_text));

            // Only maintain mode shows the kept weight in the title; loss mode fills the template
            // with a dash and an empty unit.
            if (maintainWeight) {
                maintainWeightText.setText(TextUtils.expandTemplate(getString(R.string.weight_goal_page_maintain_weight_title),
                        Utils.formatValue(goalWeight, weightUnit.getDecimals()), weightUnit.getName()));
            } else {
                maintainWeightText.setText(TextUtils.expandTemplate(getString(R.string.weight_goal_page_maintain_weight_title), "-", ""));
            }

            // Goal and rate choices apply only to weight loss, so they are disabled in maintain
            // mode.
            goalLimitView.setEnabled(!maintainWeight);

            speedView.setEnabled(!maintainWeight);
        }

        looseWeightToggle.setOnCheckedChangeListener(this);
        maintainWeightToggle.setOnCheckedChangeListener(this);
    }

    /**
     * Lists whole-number weights in weightUnit's unit, from one kilogram's worth below the current
     * weight down to one kilogram's worth below the valid weight minimum, in descending order.
     * With a current weight of 80.4 kg the first entry is 79 kg, then 78 kg and so on, so entry
     * index i stands for 79 - i.
     */
    private void initGoalLimits() {
        if (weightValues == null) {
            List<CharSequence> list = new ArrayList<>();

            // Range minimum minus one kilogram, converted to the page unit and rounded up, is the
            // lowest entry.
            int lowerLimit = (int) Math.ceil(DataUtils.getValidMeasurementTypeRange(MeasurementType.Weight, weightUnit.getUnit()).getMin() -
                    DataUtils.convertValue(1, Units.Kilogram, weightUnit.getUnit()));

            // The truncating cast makes the list start at a whole number below the current weight.
            int startValue = (int) (currentWeight - DataUtils.convertValue(1, Units.Kilogram, weightUnit.getUnit()));
            for (int i = startValue; i >= lowerLimit; --i) {
                list.add(String.valueOf(Utils.formatValue(i, weightUnit.getDecimals())) + " " + weightUnit.getName());
            }

            weightValues = list.toArray(new CharSequence[0]);
        }
    }

    /**
     * Opens a single-choice list of weightValues with the stored goal preselected.
     */
    private void onWeightGoalLimitClick() {
        initGoalLimits();
        SimpleDialogFragment dialog = SimpleDialogFragment.createListDialog(null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Maps the chosen index back to a weight with the same start value initGoalLimits
                // used, e.g. current 80.4, which 4 gives 79 - 4 = 75, stored in weightUnit's unit.
                PatientDBHelper.getInstance(WeightGoalPage.this.getApplicationContext(), MMMApplication.getConfiguration()).
                        updateOutputGoalValue(MeasurementType.Weight,
                                weightUnit.getUnit(), ((int) (currentWeight - DataUtils.convertValue(1, Units.Kilogram, weightUnit.getUnit()))) - which);
                updateData();
            }
        }, R.string.weight_goal_page_goal_limit_title, SimpleDialogFragment.NO_RESOURCE_ID, R.string.Cancel,
                (int) (currentWeight - DataUtils.convertValue(1, Units.Kilogram, weightUnit.getUnit()) - goalWeight), weightValues);

        dialog.show(getFragmentManager(), null);
    }

    /**
     * Checking sets a goal of one kilogram below the current weight at 0.1 kg per week; unchecking
     * turns the goal off, with a zero rate and the current weight as target. For example, 176 lb
     * converts to about 79.8 kg, so a checked toggle stores about 78.8 kg.
     */
    private void onLooseWeightCheckedChanged(boolean checked) {
        PatientDBHelper db = PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration());
        double speed = checked ? 0.1 : 0.0;
        double goalValue = checked ?
                DataUtils.convertValue(currentWeight, weightUnit.getUnit(), Units.Kilogram) - 1 :
                DataUtils.convertValue(currentWeight, weightUnit.getUnit(), Units.Kilogram);

        // All three values are written in kilograms before the reload, so the loader reads a
        // consistent goal.
        db.updateOutputGoalEnabledStatus(MeasurementType.Weight, checked);
        db.updateOutputGoalRate(MeasurementType.Weight, speed);
        db.updateOutputGoalValue(MeasurementType.Weight, Units.Kilogram, goalValue);

        updateData();
    }

    /**
     * Checking sets the goal to the current weight with a zero rate; unchecking disables the goal,
     * keeps the present rate converted to kilograms and sets a target one kilogram below the
     * current weight.
     */
    private void onMaintainWeightCheckedChanged(boolean checked) {
        PatientDBHelper db = PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration());

        // weekRateWeight is in the page unit, so it is converted to kilograms to match the
        // unit-less rate store.
        double speed = checked ? 0.0 :
                DataUtils.convertValue(weekRateWeight, weightUnit.getUnit(), Units.Kilogram);
        double goalValue = checked ?
                DataUtils.convertValue(currentWeight, weightUnit.getUnit(), Units.Kilogram) :
                DataUtils.convertValue(currentWeight, weightUnit.getUnit(), Units.Kilogram) - 1;

        db.updateOutputGoalEnabledStatus(MeasurementType.Weight, checked);

        db.updateOutputGoalRate(MeasurementType.Weight, speed);
        db.updateOutputGoalValue(MeasurementType.Weight, Units.Kilogram, goalValue);

        updateData();
    }

    /**
     * Opens the rate list; picks 0 to 4 map to 0.1 to 0.5 kg per week, e.g. the third entry (which
     * 2) stores 0.3.
     */
    private void onWeightLossSpeedClicked() {
        initSpeeds();
        SimpleDialogFragment dialog = SimpleDialogFragment.createListDialog(null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PatientDBHelper.getInstance(WeightGoalPage.this.getApplicationContext(), MMMApplication.getConfiguration()).
                        updateOutputGoalRate(MeasurementType.Weight,  (which + 1) / 10.0);
                updateData();
            }
        }, R.string.weight_goal_page_weight_loss_speed_title, SimpleDialogFragment.NO_RESOURCE_ID, R.string.Cancel, speedValues);

        dialog.show(getFragmentManager(), null);
    }

    /**
     * Labels are i/10 kg per week for i from 1 to 5, converted to the page unit, so index i - 1
     * lines up with the rate the speed dialog writes.
     */
    private void initSpeeds() {
        if (speedValues == null) {
            String weekString = getString(R.string.Week);

            speedValues = new CharSequence[5];

            for (int i = 1; i <= 5; i++) {
                speedValues[i - 1] =
                        (String.valueOf(Utils.formatValue(DataUtils.convertValue(i / 10.0, Units.Kilogram, weightUnit.getUnit()), weightUnit.getDecimals())) + " " +
                                weightUnit.getName() + "/" + weekString);
            }
        }
    }

    /**
     * Sends changes to the matching handler by view id; both toggles share this listener, and any
     * other id or a null view is only logged.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
       if (buttonView != null) {
           if (buttonView.getId() == R.id.weight_goal_page_loose_weight_toggle) {
               onLooseWeightCheckedChanged(isChecked);
           } else if (buttonView.getId() == R.id.weight_goal_page_maintain_weight_toggle) {
               onMaintainWeightCheckedChanged(isChecked);
           } else {
               LOG.error("Checked change received, but control id is not valid.");
           }
       } else {
           LOG.error("Checked change received, but control is null.");
       }
    }
}
