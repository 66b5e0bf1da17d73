/*
 * Expandable header-list adapter for editing one ValueDataHolder, where each child item pairs a
 * ValueDataHolder with a row layout resource. getInstance builds three header groups in a fixed
 * order: date, time, then a group titled by the value's measurement type. It registers an empty
 * child list under the date tag only, and as shown it returns null. The row hooks create no view
 * holder and fill nothing.
 */
package com.elrora.mmm.widget;

import android.content.Context;
import android.view.View;

import com.elrora.data.MeasurementType;
import com.elrora.data.dataholders.NameDataHolder;
import com.elrora.data.dataholders.ValueDataHolder;
import com.elrora.mmm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ValueDataHolderAdapter extends HeaderListAdapter<NameDataHolder, ValueDataHolderAdapter.NumberPickerAdapterItem> {

    /**
     * Child item of this adapter; the layout id is handed to the base item, and the wrapped value
     * is final, so it cannot be swapped after construction.
     */
    public static class NumberPickerAdapterItem extends InputControlsExpandableListAdapterItem {
        /** The value. */
        public final ValueDataHolder value;

        /**
         * @param value
         * @param layoutResourceId
         */
        public NumberPickerAdapterItem(ValueDataHolder value, int layoutResourceId) {
            super(layoutResourceId);
            this.value = value;
        }
    }

    /** The Constant DATE_TITLE_TAGNAME. */
    private final static String DATE_TITLE_TAGNAME = "DATE_TITLE_TAGNAME";

    /** The Constant TIME_TITLE_TAGNAME. */
    private final static String TIME_TITLE_TAGNAME = "TIME_TITLE_TAGNAME";

    /**
     * Gets the instance.
     * 
     * @param context
     *            the context
     * @param value
     *            the value
     * @return the instance
     */
    public static ValueDataHolderAdapter getInstance(Context context, ValueDataHolder value) {

        // Setup groups
        List<NameDataHolder> groups = new ArrayList<NameDataHolder>(3);
        // Child lists are keyed by group tag name, the same strings that the NameDataHolder groups
        // carry, so a group and its rows are linked only through matching tags.
        Map<String, List<NumberPickerAdapterItem>> items = new HashMap<String, List<NumberPickerAdapterItem>>();

        NameDataHolder group = new NameDataHolder(context.getString(R.string.set_date_title), DATE_TITLE_TAGNAME);
        groups.add(group);

        group = new NameDataHolder(context.getString(R.string.set_time_title), TIME_TITLE_TAGNAME);
        groups.add(group);

        // The third title comes from the string resource of the measurement type found by the
        // value's tagName, and the group key is that tagName itself; it clashes with the two fixed
        // keys only if the value uses one of those strings.
        group = new NameDataHolder(context.getString(MeasurementType.getTypeByTagName(value.tagName).getResourceId()), value.tagName);
        groups.add(group);

        List<NumberPickerAdapterItem> dateItems = new ArrayList<NumberPickerAdapterItem>();
        items.put(DATE_TITLE_TAGNAME, dateItems);

        return null;
    }

    /**
     * Private, so only getInstance in this class can build an instance.
     */
    private ValueDataHolderAdapter(Context context, List<NameDataHolder> groups, Map<String, List<NumberPickerAdapterItem>> items) {

        super(context, groups, items);
    }

    @Override
    protected Object getChildRowViewHolder(View childRow, NameDataHolder groupItem, NumberPickerAdapterItem childItem) {
        return null;
    }

    @Override
    protected void updateChildRow(Object viewHolder, NameDataHolder groupItem, NumberPickerAdapterItem childItem, int position) {
        
    }
}
