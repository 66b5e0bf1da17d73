/*
 * Shows one weight measurement in an expandable header list with two groups, date and value, each
 * holding a single text row. getInstance reads the weight unit from the patient database into a
 * static field, builds both groups and their rows, and constructs the adapter. update later
 * replaces the two rows for another measurement and asks the list to redraw. The superclass gets a
 * row's text views through getChildRowViewHolder and fills them through updateChildRow, which
 * picks the styling by group tag. The static unit is shared by all instances and read by update
 * and updateChildRow, so getInstance must run before either.
 */
package com.elrora.mmm.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.dataholders.NameDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.business.MeasurementItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class WeightItemsListAdapter.
 */
public class WeightItemsListAdapter extends HeaderListAdapter<NameDataHolder, WeightItemsListAdapter.WeightItemsListAdapterRow> {

    /**
     * Helper object used with the
     * {@link WeightItemsListAdapter#update(MeasurementItem)} method from
     * caller.
     */
    public static class WeightItemsListAdapterRow extends InputControlsExpandableListAdapterItem {

        /** The tag name. */
        public CharSequence tagName;

        /** The name string. */
        public CharSequence nameString;

        /**
         * @param layoutResourceId
         * @param tagName
         * @param name
         */
        public WeightItemsListAdapterRow(int layoutResourceId, String tagName,
                String name) {
            super(layoutResourceId);
            this.tagName = tagName;
            // nameString holds text that is already formatted, a date or a weight value, which
            // updateChildRow puts into the value view as is.
            this.nameString = name;
        }
    }

    /**
     * Holds the value and unit text views that getChildRowViewHolder finds in a child row and that
     * updateChildRow later fills.
     */
    static class ViewHolder {

        /** The value text. */
        public final TextView valueText;

        /** The unit text. */
        public final TextView unitText;

        /**
         * @param value
         * @param unit
         */
        public ViewHolder(TextView value, TextView unit) {
            this.valueText = value;
            this.unitText = unit;
        }
    }

    /** Tag name for weight item */
    public final static String WEIGHT_ITEM_TAG_NAME = "WEIGHT_ITEM_TAG_NAME";

    /** Tag for value group */
    private final static String GROUP_VALUE_TAG_NAME = "GROUP_VALUE_TAG_NAME";

    /**
     * Tag of the date group; updateChildRow compares a group's tag with this and
     * GROUP_VALUE_TAG_NAME to decide how the row is styled.
     */
    private final static String GROUP_DATE_TAG_NAME = "GROUP_DATE_TAG_NAME";

    private final static Logger LOG = LoggerFactory
            .getLogger(WeightItemsListAdapter.class);

    /**
     * Weight unit set only in getInstance; being static, the latest getInstance call sets it for
     * every adapter, and it is null until the first call.
     */
    private static UnitDataHolder unitDataHolder = null;

    /**
     * @param context
     * @param groups
     * @param items
     */
    public WeightItemsListAdapter(Context context,
            List<NameDataHolder> groups,
            Map<String, List<WeightItemsListAdapterRow>> items) {
        super(context, groups, items);

    }

    /**
     * Public hook used by the caller to update the rows in the list.
     * 
     * @param item
     *            the measurement to show
     */
    public void update(MeasurementItem item) {
        // Create a temp list
        List<WeightItemsListAdapterRow> itemList = new ArrayList<WeightItemsListAdapterRow>(
                1);

        // Both groups are cleared before the new rows are added, so rows from the previous
        // measurement are removed.
        clearGroup(GROUP_DATE_TAG_NAME);
        clearGroup(GROUP_VALUE_TAG_NAME);

        // Put a date object in one group and the value in the other
        String date = Utils.formatDate("MMM dd yyyy", item.date);
        // The date row is built with the same pattern as in getInstance, so an updated row looks
        // like the initial one.
        WeightItemsListAdapterRow wi = new WeightItemsListAdapter.WeightItemsListAdapterRow(
                R.layout.list_input_control_base, WEIGHT_ITEM_TAG_NAME, date);
        itemList.add(wi);
        addToGroup(GROUP_DATE_TAG_NAME, itemList);

        // The value is formatted with the decimal count of the static weight unit; no unit
        // conversion is applied to item.getValue() here.
        WeightItemsListAdapterRow wi1 = new WeightItemsListAdapter.WeightItemsListAdapterRow(
                R.layout.list_input_control_base, WEIGHT_ITEM_TAG_NAME,
                Utils.formatValue(item.getValue(), unitDataHolder.getDecimals()));

        // The same list object carries the date row into the first addToGroup call, then is
        // emptied and refilled with the value row for the second call.
        itemList.clear();
        itemList.add(wi1);
        addToGroup(GROUP_VALUE_TAG_NAME, itemList);

        // Tells the attached list that the rows changed so it redraws them.
        notifyDataSetChanged();
    }

    /**
     * Gets the instance.
     * 
     * @param context
     *            the context
     * @param itemMeasure
     *            the measurement to show
     * @return the instance
     */
    public static WeightItemsListAdapter getInstance(Context context,
            MeasurementItem itemMeasure) {

        List<NameDataHolder> groups = new ArrayList<NameDataHolder>(1);
        Map<String, List<WeightItemsListAdapterRow>> items = new HashMap<String, List<WeightItemsListAdapterRow>>();
        List<WeightItemsListAdapterRow> rowsDate = new ArrayList<WeightItemsListAdapterRow>(
                1);
        List<WeightItemsListAdapterRow> rowsVal = new ArrayList<WeightItemsListAdapterRow>(
                1);

        // Looks up the unit configured for weight measurements; it is stored in the static field,
        // and both the value row below and the later calls to update and updateChildRow read it
        // from there.
        PatientDBHelper db = PatientDBHelper.getInstance(context,
                MMMApplication.getConfiguration());
        unitDataHolder = db.getMeasurementTypeUnit(MeasurementType.Weight);

        // Group for date
        groups.add(new NameDataHolder(context
                .getString(R.string.weight_page_edit_weight_date_header_text),
                GROUP_DATE_TAG_NAME));
        // Date row text uses the same pattern that update uses, so the two code paths show dates
        // alike.
        String strDate = Utils.formatDate("MMM dd yyyy", itemMeasure.date);
        rowsDate.add(new WeightItemsListAdapterRow(
                R.layout.list_input_control_base, WEIGHT_ITEM_TAG_NAME, strDate));
        items.put(GROUP_DATE_TAG_NAME, rowsDate);

        // Value group
        groups.add(new NameDataHolder(
                context.getString(R.string.weight_page_edit_weight_value_header_text),
                GROUP_VALUE_TAG_NAME));
        // Value text is formatted with the unit's decimal count; the unit label itself is added
        // only when the row is drawn.
        String strWeightVal = Utils.formatValue(itemMeasure.getValue(),
                unitDataHolder.getDecimals());
        rowsVal.add(new WeightItemsListAdapterRow(
                R.layout.list_input_control_base, WEIGHT_ITEM_TAG_NAME,
                strWeightVal));
        items.put(GROUP_VALUE_TAG_NAME, rowsVal);
        // The groups list is created with capacity one but holds two groups by now; ArrayList
        // grows as needed.
        return new WeightItemsListAdapter(context, groups, items);
    }

    @Override
    protected Object getChildRowViewHolder(View childRow,
            NameDataHolder groupItem,
            WeightItemsListAdapterRow childItem) {
        return new ViewHolder(
                (TextView) childRow
                        .findViewById(R.id.list_input_control_base_text),
                (TextView) childRow
                        .findViewById(R.id.list_input_control_base_unit_text));
    }

    @Override
    protected void updateChildRow(Object viewHolder,
            NameDataHolder groupItem,
            WeightItemsListAdapterRow childItem,
            int position) {

        ViewHolder actualViewHolder = (ViewHolder) viewHolder;

        // Every row built in this class carries WEIGHT_ITEM_TAG_NAME, so only a row with an empty
        // tag reaches the error branch; the group tag, not the row tag, chooses the styling.
        if (childItem.tagName.length() > 0) {
                // Date rows hide the unit view and show the formatted date at the big text size.
                if (GROUP_DATE_TAG_NAME.equals(groupItem.tagName)) {
                    actualViewHolder.unitText.setVisibility(View.GONE);
                    actualViewHolder.valueText.setTextSize(
                            TypedValue.COMPLEX_UNIT_PX, getContext()
                                    .getResources().getDimension(
                                            R.dimen.list_input_control_base_big_text_size));
                    actualViewHolder.valueText.setText(childItem.nameString);
                } if (GROUP_VALUE_TAG_NAME.equals(groupItem.tagName)) {
                        // Visibility is set in both branches, so each branch leaves the unit view
                        // in a known state whatever it showed before.
                        actualViewHolder.unitText.setVisibility(View.VISIBLE);
                        actualViewHolder.unitText.setTextSize(
                                TypedValue.COMPLEX_UNIT_PX, getContext()
                                        .getResources().getDimension(
                                                R.dimen.list_input_control_base_small_text_size));
                         
                        // The unit label comes from the string resource of the static weight unit,
                        // not from the row item.
                        actualViewHolder.unitText.setText(getContext().getResources().getString(unitDataHolder.getUnit().getResourceId())); 
                        actualViewHolder.valueText.setVisibility(View.VISIBLE);
                        actualViewHolder.valueText.setText(childItem.nameString);
                        // The value text gets the largest size of the three dimensions used here,
                        // so it stands out from the small unit label.
                        actualViewHolder.valueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext()
                                        .getResources().getDimension(
                                                R.dimen.list_input_control_base_max_text_size));
                }
        } else {
            // A row with an empty tag is logged and its views are left as they were.
            LOG.error("Unable to update child row. Unknown tag name: '{}'.",
                    childItem.tagName);
        }
    }
}
