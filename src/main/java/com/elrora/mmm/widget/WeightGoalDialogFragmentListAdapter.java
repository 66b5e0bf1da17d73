package com.elrora.mmm.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.elrora.data.DataUtils;
import com.elrora.data.Units;
import com.elrora.data.dataholders.NameDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter for the weight goal dialog. It has a goal-value group and a speed group, each with one
 * spinner row.
 */
public class WeightGoalDialogFragmentListAdapter extends HeaderListAdapter<NameDataHolder, WeightGoalDialogFragmentListAdapter.WeightGoalDialogFragmentListAdapterItem> {

    public static class WeightGoalDialogFragmentListAdapterItem extends InputControlsExpandableListAdapterItem {

        /** The tag name string. */
        public final String tagName;

        /**
         * @param tagName
         * @param layoutResourceId
         */
        public WeightGoalDialogFragmentListAdapterItem(String tagName, int layoutResourceId) {
            super(layoutResourceId);
            this.tagName = tagName;
        }
    }

    /**
     * ArrayAdapter shows an item's toString(), so this text is what appears in the spinner.
     */
    public static class SpinnerItem {

        public final double value;

        public final UnitDataHolder unit;

        /**
         * @param value
         * @param unit
         */
        public SpinnerItem(double value, UnitDataHolder unit) {
            this.value = value;
            this.unit = unit;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            // Formats with the unit's own decimal count, then appends the unit name after a space.
            return Utils.formatValue(value, unit.getDecimals()) + " " + unit.getName();
        }
    }

    public static class SpinnerItemSpeed extends SpinnerItem {

        /** The week string. */
        private final String weekString; 
        
        /**
         * @param value
         * @param unit
         * @param weekString
         */
        public SpinnerItemSpeed(double value, UnitDataHolder unit, String weekString) {
            super(value, unit);

            this.weekString = weekString;
        }

        /**
         * @see com.elrora.mmm.widget.WeightGoalDialogFragmentListAdapter.SpinnerItem#toString()
         */
        @Override
        public String toString() {
            // Same as the base text, with "/" and the localized week string appended.
            return Utils.formatValue(value, unit.getDecimals()) + " " + unit.getName() + "/" + weekString;
        }
    }

    static class ViewHolder {

        /** The spinner. */
        public final Spinner spinner;

        /**
         * @param spinner
         */
        public ViewHolder(Spinner spinner) {
            super();
            this.spinner = spinner;
        }
    }

    /** The Constant SPEED_TITLE_TAG_NAME. */
    private final static String SPEED_TITLE_TAG_NAME = "SPEED_TITLE_TAG_NAME";

    /** The Constant VALUE_TITLE_TAG_NAME. */
    private final static String VALUE_TITLE_TAG_NAME = "VALUE_TITLE_TAG_NAME";

    /**
     * Gets the instance.
     * 
     * @param context
     *            the context
     * @param weightUnit
     *            the weight unit
     * @param initialWeight
     *            the initial weight
     * @param speedItemSelectedListener
     *            the speed item selected listener
     * @param valueItemSelectedListener
     *            the value item selected listener
     * @return the instance
     */
    public static WeightGoalDialogFragmentListAdapter getInstance(Context context, UnitDataHolder weightUnit, double initialWeight, AdapterView.OnItemSelectedListener speedItemSelectedListener, AdapterView.OnItemSelectedListener valueItemSelectedListener) {
        // Setup groups
        List<NameDataHolder> groups = new ArrayList<NameDataHolder>(2);
        NameDataHolder goalValueGroup = null;
        NameDataHolder speedValueGroup = null;

        // Speed group
        String weightUnitString = weightUnit.getName();
        // expandTemplate fills the ^1 placeholder in the title resource with the unit name.
        CharSequence speedTitle = TextUtils.expandTemplate(context.getText(R.string.configuration_wizard_weight_goal_speed_title), weightUnitString);
        speedValueGroup = new NameDataHolder(speedTitle.toString(), SPEED_TITLE_TAG_NAME);

        // Value group
        CharSequence valueTitle = context.getString(R.string.configuration_wizard_weight_goal_goal_title);
        goalValueGroup = new NameDataHolder(valueTitle.toString(), VALUE_TITLE_TAG_NAME);

        // Setup children
        Map<String, List<WeightGoalDialogFragmentListAdapterItem>> items = new HashMap<String, List<WeightGoalDialogFragmentListAdapterItem>>();
        List<WeightGoalDialogFragmentListAdapterItem> item = null;

        // Speed group
        item = new ArrayList<WeightGoalDialogFragmentListAdapterItem>(1);
        // The goal group is added before the speed group, so it is listed first even though the
        // speed group is built first.
        groups.add(goalValueGroup);
        groups.add(speedValueGroup);
        item.add(new WeightGoalDialogFragmentListAdapterItem(SPEED_TITLE_TAG_NAME, R.layout.configuration_wizard_weight_goal_dialog_fragment_item));
        // The child's tagName must match a constant checked in updateChildRow, or the row's
        // spinner is never bound.
        items.put(speedValueGroup.tagName, item);

        // Value group
        item = new ArrayList<WeightGoalDialogFragmentListAdapterItem>(1);
        item.add(new WeightGoalDialogFragmentListAdapterItem(VALUE_TITLE_TAG_NAME, R.layout.configuration_wizard_weight_goal_dialog_fragment_item));
        items.put(goalValueGroup.tagName, item);

        return new WeightGoalDialogFragmentListAdapter(context, groups, items, weightUnit, initialWeight, speedItemSelectedListener, valueItemSelectedListener);
    }

    /** The speed item selected listener. */
    private final AdapterView.OnItemSelectedListener speedItemSelectedListener;

    /** The value item selected listener. */
    private final AdapterView.OnItemSelectedListener valueItemSelectedListener;

    /** The value adapter. */
    private final ArrayAdapter<SpinnerItem> valueAdapter;

    /** The speed adapter. */
    private final ArrayAdapter<SpinnerItemSpeed> speedAdapter;

    /** The selected position of the value spinner. */
    private int valueSelection;

    /** The selected position of the speed spinner. */
    private int speedSelection;

    /**
     * Instantiates a new weight goal dialog fragment list adapter.
     * 
     * @param context
     *            the context
     * @param groups
     *            the groups
     * @param items
     *            the items
     * @param weightUnit
     *            the weight unit
     * @param initialWeight
     *            the initial weight
     * @param speedItemSelectedListener
     *            the speed item selected listener
     * @param valueItemSelectedListener
     *            the value item selected listener
     */
    private WeightGoalDialogFragmentListAdapter(Context context, List<NameDataHolder> groups, Map<String, List<WeightGoalDialogFragmentListAdapterItem>> items, UnitDataHolder weightUnit, double initialWeight, AdapterView.OnItemSelectedListener speedItemSelectedListener,
            AdapterView.OnItemSelectedListener valueItemSelectedListener) {

        super(context, groups, items);

        // Both spinner lists are built once here and stay fixed for the adapter's lifetime.
        valueAdapter = new ArrayAdapter<SpinnerItem>(context, android.R.layout.simple_spinner_dropdown_item, getGoalWeighList(weightUnit, initialWeight));
        speedAdapter = new ArrayAdapter<SpinnerItemSpeed>(context, android.R.layout.simple_spinner_dropdown_item, getWeighLossSpeedList(weightUnit, context.getString(R.string.Week)));

        valueAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        speedAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        this.speedItemSelectedListener = speedItemSelectedListener;
        this.valueItemSelectedListener = valueItemSelectedListener;
    }

    @Override
    protected Object getChildRowViewHolder(View childRow, NameDataHolder groupItem, WeightGoalDialogFragmentListAdapterItem childItem) {
        // Assumes the row layout contains this spinner id; the cast fails otherwise.
        return new ViewHolder((Spinner) childRow.findViewById(R.id.configuration_wizard_weight_goal_dialog_fragment_item_spinner));
    }

    @Override
    protected void updateChildRow(Object viewHolder, NameDataHolder groupItem, WeightGoalDialogFragmentListAdapterItem childItem, int position) {

        ViewHolder actualViewHolder = (ViewHolder) viewHolder;

        // A null child leaves the recycled row as it was.
        if (childItem != null) {
            // Distinguish between different views by using a tag in the unique item object
            if (VALUE_TITLE_TAG_NAME.equals(childItem.tagName)) {
                actualViewHolder.spinner.setAdapter(valueAdapter);
                actualViewHolder.spinner.setSelection(valueSelection);
                actualViewHolder.spinner.setOnItemSelectedListener(rememberSelection(valueItemSelectedListener, true));
            } else if (SPEED_TITLE_TAG_NAME.equals(childItem.tagName)) {
                actualViewHolder.spinner.setAdapter(speedAdapter);
                actualViewHolder.spinner.setSelection(speedSelection);
                actualViewHolder.spinner.setOnItemSelectedListener(rememberSelection(speedItemSelectedListener, false));
            }
        }
    }

    private AdapterView.OnItemSelectedListener rememberSelection(final AdapterView.OnItemSelectedListener listener, final boolean isValue) {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (isValue) {
                    valueSelection = position;
                } else {
                    speedSelection = position;
                }
                if (listener != null) {
                    listener.onItemSelected(parent, view, position, id);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                if (listener != null) {
                    listener.onNothingSelected(parent);
                }
            }
        };
    }

    /**
     * Gets the goal weigh list.
     * 
     * @param weightUnit
     *            the weight unit
     * @param initialWeight
     *            the initial weight
     * @return the goal weigh list
     */
    private List<SpinnerItem> getGoalWeighList(UnitDataHolder weightUnit, double initialWeight) {

        List<SpinnerItem> spinnerList = new ArrayList<SpinnerItem>();

        // Only the whole part of this value sets where the list starts.
        double initialWeightKg = DataUtils.convertValue(initialWeight, weightUnit.getUnit(), Units.Kilogram);

        // Counts down one whole unit at a time from just below the initial value to 45 inclusive.
        // For example, 80.6 truncates to 80, which gives 79 down to 45, or 35 entries. A value of
        // 46 or less gives an empty list.
        for (int i = (int) initialWeightKg - 1; i >= 45; i--) {
            spinnerList.add(new SpinnerItem(DataUtils.convertValue(i, Units.Kilogram, weightUnit.getUnit()), weightUnit));
        }

        return spinnerList;
    }

    /**
     * Gets the weigh loss speed list.
     * 
     * @param weightUnit
     *            the weight unit
     * @param weekString
     *            the week string
     * @return the weigh loss speed list
     */
    private List<SpinnerItemSpeed> getWeighLossSpeedList(UnitDataHolder weightUnit, String weekString) {

        List<SpinnerItemSpeed> spinnerList = new ArrayList<SpinnerItemSpeed>();

        for (int i = 1; i <= 5; i++) {
            // i / 10.0 yields 0.1, 0.2, 0.3, 0.4 and 0.5, five entries in ascending order. Each is
            // converted with the same units as the goal list.
            spinnerList.add(new SpinnerItemSpeed(DataUtils.convertValue(i / 10.0, Units.Kilogram, weightUnit.getUnit()), weightUnit, weekString));
        }

        return spinnerList;
    }
}
