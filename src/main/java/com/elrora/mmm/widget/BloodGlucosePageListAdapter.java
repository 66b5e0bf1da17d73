/*
 * Builds a one-group expandable list of blood glucose, insulin and carbohydrate entries.
 * getInstance and update turn the data holders into items whose display strings and out-of-range
 * flag are computed once, in getItemsList. getChildRowViewHolder caches a row's views, and
 * updateChildRow fills them from an item. When checkboxes are shown, each non-carbohydrate row
 * swaps its icon for a checkbox. Clicking that checkbox toggles the adapter's selection for the
 * row and reports the change to the item check listener.
 */
package com.elrora.mmm.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrora.data.MeasurementType;
import com.elrora.data.dataholders.NameDataHolder;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.business.BloodGlucosePageDataHolder;
import com.elrora.mmm.business.BloodGlucosePageDataHolder.Type;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BloodGlucosePageListAdapter extends InputPageListAdapter<BloodGlucosePageListAdapter.BloodGlucosePageListAdapterItem> {
    
    /**
     * Holds the five child views found once per row by getChildRowViewHolder, so binding a row in
     * updateChildRow needs no further findViewById lookups.
     */
    static class ViewHolder {
        public final ImageView typeImage;
        public final TextView valueText;
        public final TextView nameText;
        public final TextView limitsText;
        public final CheckBox checkBox;
        
        public ViewHolder(final ImageView typeImage, final TextView valueText, final TextView nameText, final TextView limitsText, final CheckBox checkBox) {
            this.typeImage = typeImage;
            this.valueText = valueText;
            this.nameText = nameText;
            this.limitsText = limitsText;
            this.checkBox = checkBox;
        }
    }
    
    /**
     * Stores preformatted strings so that binding a row only sets text and colours; every item
     * uses the blood_glucose_list_item layout.
     */
    public static class BloodGlucosePageListAdapterItem extends HeaderListAdapter.InputControlsExpandableListAdapterItem {
        public final BloodGlucosePageDataHolder item;
        public final String nameString;
        public final String amountString;
        public final String limitsString;
        public final boolean outOfRangeValue;
        
        public BloodGlucosePageListAdapterItem(final BloodGlucosePageDataHolder item, final String nameString, final String amountString, final String limitsString, final boolean outOfRangeValue) {
            super(R.layout.blood_glucose_list_item);
            this.item = item;
            this.nameString = nameString;
            this.amountString = amountString;
            this.limitsString = limitsString;
            this.outOfRangeValue = outOfRangeValue;
        }
    }
    
    private static final Logger LOG = LoggerFactory.getLogger(BloodGlucosePageListAdapter.class);
    /**
     * Serves both as the tag of the only group and as its key in the items map; update clears and
     * refills the group through this key.
     */
    private static final String GROUP_TAG_NAME = "GROUP_TAG_NAME";
    
    /**
     * Maps each entry type to its list icon; init fills it for the three types handled in
     * getItemsList.
     */
    private final Map<Type, Drawable> itemDrawable;
    
    private BloodGlucosePageListAdapter(final Context context, final List<NameDataHolder> groups, final Map<String, List<BloodGlucosePageListAdapterItem>> items) {
        super(context, groups, items);
        itemDrawable = new HashMap<Type, Drawable>();
        // Runs after the map is created, since init writes into it.
        init(context);
    }
    
    public static BloodGlucosePageListAdapter getInstance(final Context context, final ArrayList<BloodGlucosePageDataHolder> values) {
        final Map<String, List<BloodGlucosePageListAdapterItem>> items = new HashMap<String, List<BloodGlucosePageListAdapterItem>>();
        final List<NameDataHolder> groups = new ArrayList<NameDataHolder>(1);
        // The list has exactly one group, headed by the localized blood glucose header text, and
        // all items go under it.
        groups.add(new NameDataHolder(context.getString(R.string.blood_glucose_page_list_header_text), GROUP_TAG_NAME));
        items.put(GROUP_TAG_NAME, getItemsList(context, values));
        
        return new BloodGlucosePageListAdapter(context, groups, items);
    }
    
    @Override
    protected Object getChildRowViewHolder(final View childRow, final NameDataHolder groupItem, final BloodGlucosePageListAdapterItem childItem) {
        return new ViewHolder((ImageView)childRow.findViewById(R.id.blood_glucose_list_item_type), (TextView)childRow.findViewById(R.id.blood_glucose_list_item_value), (TextView)childRow.findViewById(R.id.blood_glucose_list_item_text), (TextView)childRow.findViewById(R.id.blood_glucose_list_item_limits), (CheckBox)childRow.findViewById(R.id.blood_glucose_list_item_check_box));
    }
    
    public void update(final ArrayList<BloodGlucosePageDataHolder> values) {
        // The group is cleared first so that the new list replaces the old entries instead of
        // being appended to them.
        clearGroup(GROUP_TAG_NAME);
        addToGroup(GROUP_TAG_NAME, getItemsList(getContext(), values));
        notifyDataSetChanged();
    }
    
    @Override
    protected void updateChildRow(final Object viewHolder, final NameDataHolder groupItem, final BloodGlucosePageListAdapterItem childItem, final int position) {
        final ViewHolder holder = (ViewHolder)viewHolder;
        
        // Only blood glucose entries can be flagged, and a flagged entry gets the warning icon and
        // the out-of-range text colour on all three texts in place of its type icon.
        if(childItem.outOfRangeValue && childItem.item.type == Type.BloodGlucose) { // Out-of-range values
            holder.typeImage.setImageDrawable(warningDrawable);
            holder.nameText.setTextColor(getContext().getResources().getColor(R.color.blood_glucose_page_list_out_of_range_bg_item_text_color));
            holder.limitsText.setTextColor(getContext().getResources().getColor(R.color.blood_glucose_page_list_out_of_range_bg_item_text_color));
            holder.valueText.setTextColor(getContext().getResources().getColor(R.color.blood_glucose_page_list_out_of_range_bg_item_text_color));
        }
        else { // Normal values
            holder.typeImage.setImageDrawable(itemDrawable.get(childItem.item.type));
            // In checkbox mode, carbohydrate rows are greyed out because they get no checkbox and
            // cannot be selected.
            holder.nameText.setTextColor((getShowCheckBoxes() && childItem.item.type == BloodGlucosePageDataHolder.Type.Carbohydrates) ? getContext().getResources().getColor(R.color.disabled_text) : getContext().getResources().getColor(R.color.enabled_text));
            holder.limitsText.setTextColor((getShowCheckBoxes() && childItem.item.type == BloodGlucosePageDataHolder.Type.Carbohydrates) ? getContext().getResources().getColor(R.color.disabled_text) : getContext().getResources().getColor(R.color.enabled_text));
            holder.valueText.setTextColor((getShowCheckBoxes() && childItem.item.type == BloodGlucosePageDataHolder.Type.Carbohydrates) ? getContext().getResources().getColor(R.color.disabled_text) : getContext().getResources().getColor(R.color.enabled_text));
        }
        
        // With checkboxes shown, a blood glucose or insulin row hides its icon and shows a
        // checkbox, while a carbohydrate row keeps its icon and gets no checkbox. With checkboxes
        // hidden, every row shows its icon.
        holder.typeImage.setVisibility((getShowCheckBoxes() && childItem.item.type != BloodGlucosePageDataHolder.Type.Carbohydrates) ? View.GONE : View.VISIBLE);
        holder.checkBox.setVisibility((getShowCheckBoxes() && childItem.item.type != BloodGlucosePageDataHolder.Type.Carbohydrates) ? View.VISIBLE : View.GONE);
        holder.nameText.setText(childItem.nameString);
        // Only blood glucose entries have limits; for the other types the string is empty and the
        // view is hidden.
        holder.limitsText.setVisibility((childItem.item.type == BloodGlucosePageDataHolder.Type.BloodGlucose) ? View.VISIBLE : View.GONE);
        holder.limitsText.setText(childItem.limitsString);
        holder.valueText.setText(childItem.amountString);
        
        // A new listener is attached on every bind so that it captures this bind's position.
        // Because rows are reused, a listener from an earlier bind would report the wrong
        // position.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final boolean isChecked = ((CheckBox)v).isChecked();
                
                LOG.debug("Item @ position {} clicked. Current state is {}.", Integer.valueOf(position), Boolean.valueOf(isChecked));
                
                // The adapter's selection is toggled first, then the listener receives the
                // checkbox's new checked state for the same position.
                BloodGlucosePageListAdapter.this.toggleSelection(position);
                BloodGlucosePageListAdapter.this.triggerItemCheckListener(position, isChecked);
            }
        });
        
        // The checked state is restored from the adapter's selection because a reused row may
        // still show another item's state. setChecked does not trigger the click listener set
        // above.
        holder.checkBox.setChecked(getSelected(position));
    }
    
    private void init(final Context context) {
        final Resources res = context.getResources();
        itemDrawable.put(Type.BloodGlucose, res.getDrawable(R.drawable.bg_symbol_bloodglucose));
        itemDrawable.put(Type.Carbohydrates, res.getDrawable(R.drawable.bg_symbol_carbs));
        itemDrawable.put(Type.Insulin, res.getDrawable(R.drawable.bg_symbol_insulin));
    }
    
    /**
     * Returns false unless the entry is blood glucose with limits and a reading, logging an error
     * for each missing piece. The comparisons are strict, so a reading equal to a limit is in
     * range. For example, with a lower limit of 4.0, a reading of 3.9 is out of range and 4.0 is
     * not. A limit that does not exist is not checked.
     */
    private static boolean isOutOfRangeValue(final BloodGlucosePageDataHolder value) {
        boolean outOfRange = false;
        
        if(value != null) {
            if(value.limits != null) {
                if(value.type == Type.BloodGlucose && value.bgDataHolder != null) {
                    outOfRange = (value.limits.lowerLimitExists() && value.bgDataHolder.value < value.limits.lowerLimit) || (value.limits.upperLimitExists() && value.bgDataHolder.value > value.limits.upperLimit);
                }
                else {
                    LOG.error("Unable to determine if value is out of range. Not a blood glucose item.");
                }
            }
            else {
                LOG.error("Unable to determine if value is out of range. Limits are null.");
            }
        }
        else {
            LOG.error("Unable to determine if value is out of range. Value is null.");
        }
        
        return outOfRange;
    }
    
    /**
     * Builds the items shown by the single group, formatting each entry's name, amount and limits
     * strings up front.
     */
    private static List<BloodGlucosePageListAdapterItem> getItemsList(final Context context, final ArrayList<BloodGlucosePageDataHolder> values) {
        final List<BloodGlucosePageListAdapterItem> itemsList = new ArrayList<BloodGlucosePageListAdapterItem>();
        
        // Walks the input from the end, so the list shows it in reverse order: values [a, b, c]
        // become items c, b, a.
        for(int i = values.size() - 1; i >= 0; i--) {
            // There is no default branch, so an entry of any type other than these three produces
            // no item.
            switch(values.get(i).type) {
                case BloodGlucose:
                    // The name is the measurement type's label plus the time as HH:mm, and the
                    // amount is the reading rounded to the unit's decimals followed by a space and
                    // the unit name. The limits string and the out-of-range check come from the
                    // entry's limits.
                    itemsList.add(new BloodGlucosePageListAdapterItem(values.get(i), context.getString(MeasurementType.getTypeByTagName(values.get(i).bgDataHolder.tagName).getResourceId()) + ", " + Utils.formatDate("HH:mm", values.get(i).bgDataHolder.getDate()), Utils.formatValue(values.get(i).bgDataHolder.value, values.get(i).unitData.getDecimals()) + " " + values.get(i).unitData.getName(), getLimitsString(context, values.get(i).limits, values.get(i).unitData), isOutOfRangeValue(values.get(i))));
                    break;
                case Insulin:
                    // Insulin and carbohydrate items have an empty limits string and are never
                    // flagged as out of range.
                    itemsList.add(new BloodGlucosePageListAdapterItem(values.get(i), values.get(i).nonScheduledInsulinDataHolder.name + ", " + Utils.formatDate("HH:mm", values.get(i).nonScheduledInsulinDataHolder.getMeasureEventTime().getTime()), Utils.formatValue(values.get(i).nonScheduledInsulinDataHolder.getActualRegistrations(), values.get(i).unitData.getDecimals()) + " " + values.get(i).unitData.getName(), "", false));
                    break;
                case Carbohydrates:
                    itemsList.add(new BloodGlucosePageListAdapterItem(values.get(i), context.getString(R.string.carb_long) + ", " + Utils.formatDate("HH:mm", values.get(i).carbohydrates.getDate()), Utils.formatValue(values.get(i).carbohydrates.value, values.get(i).unitData.getDecimals()) + " " + values.get(i).unitData.getName(), "", false));
                    break;
            }
        }
        
        return itemsList;
    }
    
    @Override
    public boolean isEnabled(final int position) {
        // Disables every non-group row while checkboxes are shown, so selection happens only
        // through the checkbox. It also always disables carbohydrate rows. For example, with
        // checkboxes hidden, an insulin row falls through to the base class and a carbohydrate row
        // returns false. Group rows and null items always defer to the base class.
        return (getItemViewType(position) != ITEM_TYPE_GROUP && getItem(position) != null && (getShowCheckBoxes() || ((BloodGlucosePageListAdapterItem)getItem(position)).item.type == BloodGlucosePageDataHolder.Type.Carbohydrates)) ? false : super.isEnabled(position);
    }
}
