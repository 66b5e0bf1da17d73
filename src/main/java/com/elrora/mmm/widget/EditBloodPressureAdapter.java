/*
 * Builds a three-group input list for editing one blood pressure reading: date, time and values,
 * each with a single child row. Every child wraps the same reading object and uses the same base
 * input layout, so the group's tag name alone decides what a row shows. The holder from
 * getChildRowViewHolder caches a row's text views, and updateChildRow then fills them, choosing
 * text size and content per group.
 */
package com.elrora.mmm.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

import com.elrora.data.dataholders.NameDataHolder;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.business.BloodPressurePageDataHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditBloodPressureAdapter extends HeaderListAdapter<NameDataHolder, EditBloodPressureAdapter.EditBloodPressureAdapterItem> {
    public static final String DATE_GROUP_TAG_NAME = "DATE_GROUP_TAG_NAME";
    public static final String TIME_GROUP_TAG_NAME = "TIME_GROUP_TAG_NAME";
    public static final String VALUES_GROUP_TAG_NAME = "VALUES_GROUP_TAG_NAME";
    private static final Logger LOG = LoggerFactory.getLogger(EditBloodPressureAdapter.class);

    /**
     * Each group's tag is also its key in the item map, which is how groups find their children;
     * the list capacities match one child per group.
     */
    public static EditBloodPressureAdapter getInstance(Context context, BloodPressurePageDataHolder item) {
        List<NameDataHolder> groups = new ArrayList<NameDataHolder>(3);
        List<EditBloodPressureAdapterItem> dateItems = new ArrayList<EditBloodPressureAdapterItem>(1);
        List<EditBloodPressureAdapterItem> timeItems = new ArrayList<EditBloodPressureAdapterItem>(1);
        List<EditBloodPressureAdapterItem> valuesItems = new ArrayList<EditBloodPressureAdapterItem>(1);
        Map<String, List<EditBloodPressureAdapterItem>> items = new HashMap<String, List<EditBloodPressureAdapterItem>>();

        // Add groups
        groups.add(new NameDataHolder(context.getString(R.string.edit_blood_pressure_page_date_title),
                DATE_GROUP_TAG_NAME));
        groups.add(new NameDataHolder(context.getString(R.string.edit_blood_pressure_page_time_title),
                TIME_GROUP_TAG_NAME));
        groups.add(new NameDataHolder(context.getString(R.string.edit_blood_pressure_page_value_title),
                VALUES_GROUP_TAG_NAME));

        // Add data to groups
        dateItems.add(new EditBloodPressureAdapterItem(item, R.layout.list_input_control_base));
        // All three children share the one reading, so a change to it shows in every row once the
        // list is redrawn.
        timeItems.add(new EditBloodPressureAdapterItem(item, R.layout.list_input_control_base));
        valuesItems.add(new EditBloodPressureAdapterItem(item, R.layout.list_input_control_base));

        items.put(DATE_GROUP_TAG_NAME, dateItems);
        items.put(TIME_GROUP_TAG_NAME, timeItems);
        items.put(VALUES_GROUP_TAG_NAME, valuesItems);

        return new EditBloodPressureAdapter(context, groups, items);
    }

    private EditBloodPressureAdapter(Context context, List<NameDataHolder> groups, Map<String, List<EditBloodPressureAdapterItem>> items) {
        super(context, groups, items);
    }

    @Override
    protected Object getChildRowViewHolder(View childRow, NameDataHolder groupItem, EditBloodPressureAdapterItem childItem) {
        // The holder caches the row's value and unit text views so updateChildRow does not look
        // them up again.
        return new ViewHolder((TextView) childRow.findViewById(R.id.list_input_control_base_text), (TextView) childRow.findViewById(R.id.list_input_control_base_unit_text));
    }

    @Override
    protected void updateChildRow(Object viewHolder, NameDataHolder groupItem, EditBloodPressureAdapterItem childItem, int position) {
        ViewHolder holder = (ViewHolder) viewHolder;

        // The unit label is hidden for every group.
        holder.unit.setVisibility(View.GONE);

        // Set/modify information specific to the information type
        if (groupItem.tagName.equals(DATE_GROUP_TAG_NAME)) {
            // Date and values rows use the big text size and the time row the max size; the sizes
            // come from dimension resources in pixels, hence COMPLEX_UNIT_PX.
            holder.value.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.list_input_control_base_big_text_size));
            holder.value.setText(Utils.formatDate("MMM dd yyyy", childItem.item.time.getTime()));
        } else if (groupItem.tagName.equals(TIME_GROUP_TAG_NAME)) {
            holder.value.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.list_input_control_base_max_text_size));
            holder.value.setText(Utils.formatDate("HH:mm", childItem.item.time.getTime()));
        } else if (groupItem.tagName.equals(VALUES_GROUP_TAG_NAME)) {
            holder.value.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.list_input_control_base_big_text_size));
            holder.value.setText(getValueString(childItem.item));
        } else {
            // An unknown tag is only logged, and the row's text is left as it was, including any
            // text from a recycled row.
            LOG.error("Unable to update view. Unknown group tag name: '{}'.", groupItem.tagName);
        }
    }

    /**
     * Builds systolic/diastolic, two spaces, then pulse; pressure values use the pressure unit's
     * decimal count and pulse uses its own, so with zero decimals a reading looks like 120/80  72.
     */
    private static String getValueString(BloodPressurePageDataHolder item) {
        return Utils.formatValue(item.systolic.value, item.pressureUnit.getDecimals()) + "/"
                + Utils.formatValue(item.diastolic.value, item.pressureUnit.getDecimals()) + "  "
                + Utils.formatValue(item.pulse.value, item.pulseUnit.getDecimals());
    }

    /**
     * Child item for this list, carrying the reading to show and the layout resource id passed to
     * the parent item.
     */
    public static class EditBloodPressureAdapterItem extends HeaderListAdapter.InputControlsExpandableListAdapterItem {
        public final BloodPressurePageDataHolder item;

        public EditBloodPressureAdapterItem(BloodPressurePageDataHolder item, int layoutResourceId) {
            super(layoutResourceId);
            this.item = item;
        }
    }

    static class ViewHolder {
        public final TextView value;
        public final TextView unit;

        public ViewHolder(TextView value, TextView unit) {
            this.value = value;
            this.unit = unit;
        }
    }
}
