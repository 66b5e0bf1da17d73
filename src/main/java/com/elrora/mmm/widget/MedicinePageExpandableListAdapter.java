/*
 * Builds and draws an expandable list of medicine regime items, grouped by the tag name of their
 * day definition. getInstance collects the items into lists per tag, then drops any day definition
 * that has no items from both the map and the caller's list. getRestrictedUserInstance instead
 * fills every day definition with one generated sample item, passes no listener and sets
 * restrictedUser, which shows the upgrade text in every group header. The constructor calls init,
 * which preloads the day icons and asset fonts that getGroupView and getChildView use. Check box
 * clicks on child rows are passed to the OnChildCheckedChangeListener with their group and child
 * positions.
 */
package com.elrora.mmm.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrora.data.DayDefinitions;
import com.elrora.data.MedicineItemClasses;
import com.elrora.data.dataholders.DayDefinitionDataHolder;
import com.elrora.data.dataholders.RegimeMedicineItemDataHolder;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.listener.OnChildCheckedChangeListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MedicinePageExpandableListAdapter extends ExpandableListAdapter<DayDefinitionDataHolder, RegimeMedicineItemDataHolder> {

    private static final Logger LOG = LoggerFactory.getLogger(MedicinePageExpandableListAdapter.class);

    /**
     * True only for the adapter made by getRestrictedUserInstance; getGroupView uses it to show or
     * hide the upgrade text.
     */
    private final boolean restrictedUser;

    /**
     * Filled in init for five day definitions; a day definition with no entry gets its group icon
     * hidden.
     */
    private final Map<DayDefinitions, Drawable> dayDefinitionDrawables = new HashMap<DayDefinitions, Drawable>();
    /**
     * Null for the restricted-user adapter; the click handler in getChildView checks for null
     * before calling it.
     */
    private final OnChildCheckedChangeListener onChildCheckedChangeListener;
    /**
     * These fonts stay null if loading them in init throws; getChildView sets a font only when
     * both of its pair are non-null.
     */
    private Typeface lightItalicTypeface;
    private Typeface lightTypeface;
    private Typeface boldItalicTypeface;
    private Typeface boldTypeface;

    static class GroupViewHolder {
        public final TextView textView;
        public final ImageView imageView;
        public final TextView upgradeTextView;

        public GroupViewHolder(TextView textView, ImageView imageView,
                               TextView upgradeTextView) {
            this.textView = textView;
            this.imageView = imageView;
            this.upgradeTextView = upgradeTextView;
        }
    }

    static class ViewHolder {
        public final TextView nameTextView;
        public final TextView timeTextView;
        public final Circle imageView;
        public final CheckBox checkBox;

        public ViewHolder(TextView nameTextView, TextView timeTextView, Circle imageView,
                          CheckBox checkBox) {
            this.nameTextView = nameTextView;
            this.timeTextView = timeTextView;
            this.imageView = imageView;
            this.checkBox = checkBox;
        }
    }

    public static MedicinePageExpandableListAdapter getInstance(Context context,
            List<DayDefinitionDataHolder> dayDefinitions, List<RegimeMedicineItemDataHolder> medicineItems,
            OnChildCheckedChangeListener onChildCheckedChangeListener) {
        Map<String, List<RegimeMedicineItemDataHolder>> medicineRegimeItems = new HashMap<String, List<RegimeMedicineItemDataHolder>>();

        // Creates each tag's list on first use, so items keep their input order within a tag.
        for (RegimeMedicineItemDataHolder medicineItem : medicineItems) {
            if (medicineRegimeItems.get(medicineItem.getDayDefinitionTagname()) == null) {
                medicineRegimeItems.put(medicineItem.getDayDefinitionTagname(),
                    new ArrayList<RegimeMedicineItemDataHolder>());
            }

            medicineRegimeItems.get(medicineItem.getDayDefinitionTagname()).add(medicineItem);
        }

        // Day definitions without medicines are removed from the groups.
        List<DayDefinitionDataHolder> emptyDayDefinitions = new ArrayList<DayDefinitionDataHolder>();
        // Gives every day definition at least an empty list, then collects the ones whose list is
        // still empty.
        for (DayDefinitionDataHolder definition : dayDefinitions) {
            if (medicineRegimeItems.get(definition.tagName) == null) {
                medicineRegimeItems.put(definition.tagName, new ArrayList<RegimeMedicineItemDataHolder>());
            }

            if (medicineRegimeItems.get(definition.tagName).size() < 1) {
                emptyDayDefinitions.add(definition);
            }
        }

        // Removal happens in a second loop because removing from dayDefinitions while the loop
        // above iterates it would throw ConcurrentModificationException. The caller's list is
        // changed in place.
        for (DayDefinitionDataHolder dayDefinition : emptyDayDefinitions) {
            medicineRegimeItems.remove(dayDefinition.tagName);

            dayDefinitions.remove(dayDefinition);
        }

        return new MedicinePageExpandableListAdapter(context, dayDefinitions, medicineRegimeItems, onChildCheckedChangeListener, false);
    }

    // Fills every day definition with a sample medicine for restricted users.
    public static MedicinePageExpandableListAdapter getRestrictedUserInstance(Context context,
            List<DayDefinitionDataHolder> dayDefinitions) {
        Map<String, List<RegimeMedicineItemDataHolder>> medicineItems = new HashMap<String, List<RegimeMedicineItemDataHolder>>();

        // The counter picks the sample values: i % 2 switches between two names and two colours,
        // and i % 3 + 1 cycles 1, 2, 3. For example, the third day definition (i = 2) gets the
        // first name, the green colour and 3.
        int i = 0;
        for (DayDefinitionDataHolder definition : dayDefinitions) {
            medicineItems.put(definition.tagName, new ArrayList<RegimeMedicineItemDataHolder>());

            medicineItems.get(definition.tagName).add(new RegimeMedicineItemDataHolder(definition.tagName,
                    i % 2 == 0 ? "Glucophage" : "Captopril Actavis", i % 2 == 0 ? Color.argb(255, 0, 160, 74) :
                    Color.argb(255, 145, 181, 214), i % 3 + 1,
                    definition.tagName, 10, 0, 0, "", false, MedicineItemClasses.Normal, false));

            i++;
        }

        // No listener is passed, so check box clicks in the restricted list notify nobody.
        return new MedicinePageExpandableListAdapter(context, dayDefinitions, medicineItems, null, true);
    }

    private MedicinePageExpandableListAdapter(Context context, List<DayDefinitionDataHolder> groups,
                                                Map<String, List<RegimeMedicineItemDataHolder>> items, OnChildCheckedChangeListener onChildCheckedChangeListener,
                                                boolean restrictedUser) {
        super(context, groups, items);
        init(context);
        this.onChildCheckedChangeListener = onChildCheckedChangeListener;
        this.restrictedUser = restrictedUser;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        DayDefinitionDataHolder group = (DayDefinitionDataHolder) getGroup(groupPosition);

        View groupRow = convertView;

        if (groupRow == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            groupRow = inflater.inflate(R.layout.medicine_list_group_item, null);
            GroupViewHolder viewHolder = new GroupViewHolder((TextView) groupRow.findViewById(R.id.
                    list_group_item_ex_text), (ImageView) groupRow.findViewById(R.id.list_group_item_ex_icon),
                    (TextView) groupRow.findViewById(R.id.medicine_list_group_item_triabetes_plus_text));
            groupRow.setTag(viewHolder);
        }

        GroupViewHolder holder = (GroupViewHolder) groupRow.getTag();

        // The group's tag name is mapped to the enum, which selects both the header text and the
        // icon.
        DayDefinitions dayDefinitionType = DayDefinitions.getTypeByTagName(group.tagName);

        Drawable dayDefinitionDrawable = dayDefinitionDrawables.get(dayDefinitionType);
        int dayDefinitionNameResourceId = getDayDefinitionNameResourceId(dayDefinitionType);

        // -1 from getDayDefinitionNameResourceId means no known name, so the header text is
        // cleared instead of keeping a recycled row's text.
        if (dayDefinitionNameResourceId == -1) {
            holder.textView.setText(null);
        }
        else {
            holder.textView.setText(getContext().getText(dayDefinitionNameResourceId));
        }

        // INVISIBLE keeps the icon's space in the layout, so header text stays aligned when a day
        // definition has no icon.
        if (dayDefinitionDrawable == null) {
            holder.imageView.setVisibility(View.INVISIBLE);
        }
        else {
            holder.imageView.setVisibility(View.VISIBLE);
            holder.imageView.setImageDrawable(dayDefinitionDrawable);
        }

        // The upgrade text appears only in the restricted-user list and is removed from the layout
        // otherwise.
        holder.upgradeTextView.setVisibility(restrictedUser ? View.VISIBLE : View.GONE);

        return groupRow;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
        final RegimeMedicineItemDataHolder item = (RegimeMedicineItemDataHolder) getChild(groupPosition, childPosition);
        View childRow = convertView;

        if (childRow == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            childRow = inflater.inflate(R.layout.medicine_list_item, null);

            ViewHolder viewHolderItem = new ViewHolder((TextView) childRow.findViewById(R.id.medicine_list_item_name),
                    (TextView) childRow.findViewById(R.id.medicine_list_item_time),
                    (Circle) childRow.findViewById(R.id.medicine_list_item_circle),
                    (CheckBox) childRow.findViewById(R.id.medicine_list_item_check_box));

            childRow.setTag(viewHolderItem);
        }

        ViewHolder holder = (ViewHolder) childRow.getTag();

        // Builds "<count> <plural>, <time>". The count is cast to int to choose the plural form,
        // and "--:--" stands in for the time when the medicine is not registered. For example, 2
        // registrations made at 08:05 give "2 <plural for 2>, 08:05".
        String timeText = Utils.formatValue(item.getActualRegistrations(), 0) + " " +
                getContext().getResources().getQuantityString(R.plurals.medicine_page_pills,
                        (int) item.getActualRegistrations()) + ", " + (item.getIsMedicineRegistered() ?
                        Utils.formatDate("HH:mm", item.getMeasureEventTime().getTime()) : "--:--");

        // Visibility is reset on every bind because recycled rows are reused.
        holder.imageView.setVisibility(View.VISIBLE);
        holder.timeTextView.setVisibility(View.VISIBLE);
        holder.checkBox.setVisibility(View.VISIBLE);

        holder.nameTextView.setTextColor(getContext().getResources().getColor(R.color.enabled_text));

        // Items of a deleted regime are shown in italic variants of the light and bold fonts.
        if (lightItalicTypeface != null && lightTypeface != null) {
            holder.nameTextView.setTypeface(item.deletedRegime ? lightItalicTypeface : lightTypeface);
        }

        holder.imageView.setColor(item.getMedicineColor());

        holder.timeTextView.setText(timeText);

        if (boldItalicTypeface != null && boldTypeface != null) {
            holder.timeTextView.setTypeface(item.deletedRegime ? boldItalicTypeface : boldTypeface);
        }

        // setChecked is called before the listener is set. The click listener forwards the box's
        // new state after the click has toggled it.
        holder.checkBox.setChecked(item.getIsMedicineRegistered());

        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = ((CheckBox) v).isChecked();

                if (onChildCheckedChangeListener != null) {
                    onChildCheckedChangeListener.onChildCheckedChanged(groupPosition, childPosition, isChecked);
                }
            }
        });

        holder.nameTextView.setText(item.name);

        return childRow;
    }

    private void init(Context context) {
        Resources resources = context.getResources();

        dayDefinitionDrawables.put(DayDefinitions.Breakfast, resources.getDrawable(R.drawable.general_symbol_list_breakfast));
        dayDefinitionDrawables.put(DayDefinitions.Lunch, resources.getDrawable(R.drawable.general_symbol_list_lunch));
        dayDefinitionDrawables.put(DayDefinitions.Snack, resources.getDrawable(R.drawable.general_symbol_list_snack));
        dayDefinitionDrawables.put(DayDefinitions.Dinner, resources.getDrawable(R.drawable.general_symbol_list_dinner));
        dayDefinitionDrawables.put(DayDefinitions.Night, resources.getDrawable(R.drawable.general_symbol_list_night));

        try {
            lightTypeface = Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");
            lightItalicTypeface = Typeface.createFromAsset(context.getAssets(), "Roboto-LightItalic.ttf");
            boldTypeface = Typeface.createFromAsset(context.getAssets(), "Roboto-Bold.ttf");
            boldItalicTypeface = Typeface.createFromAsset(context.getAssets(), "Roboto-BoldItalic.ttf");
        } catch (Exception ex) {
            LOG.error("Unable to load roboto typefaces.", ex);
        }
    }

    /**
     * Maps the five known day definitions to their name strings and returns -1 for any other
     * value, which getGroupView treats as having no name.
     */
    private static int getDayDefinitionNameResourceId(DayDefinitions dayDefinition) {
        int nameResourceId;

        switch (dayDefinition) {
            case Breakfast:
                nameResourceId = R.string.breakfast;
                break;
            case Lunch:
                nameResourceId = R.string.lunch;
                break;
            case Dinner:
                nameResourceId = R.string.dinner;
                break;
            case Snack:
                nameResourceId = R.string.snack;
                break;
            case Night:
                nameResourceId = R.string.night;
                break;
            default:
                nameResourceId = -1;
                break;
        }

        return nameResourceId;
    }

    /**
     * A child is selectable only when its medicine is registered; if getChild returns null, the
     * decision falls back to the superclass.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        RegimeMedicineItemDataHolder item = (RegimeMedicineItemDataHolder) getChild(groupPosition, childPosition);

        return item != null ? item.getIsMedicineRegistered() : super.isChildSelectable(groupPosition, childPosition);
    }
}
