/*
 * Feeds an Android list of headed groups for entering or editing one blood glucose reading and its
 * insulin doses. Two static factories build the group headers and a map from group tag name to
 * child items. One wraps an existing record for editing. The other starts an empty form that
 * addInsulin later fills with scheduled and bolus insulin rows. updateChildRow draws every row
 * kind from one shared row layout, writes user choices back into the child items and reports them
 * through OnEditItemChangeListener. getNewValues then reads the first child of each group, found
 * at its header position plus one, to build the records to save.
 */
package com.elrora.mmm.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.elrora.configuration.SystemConfigurations;
import com.elrora.data.DataUtils;
import com.elrora.data.DayDefinitions;
import com.elrora.data.MeasurementType;
import com.elrora.data.dataholders.NameDataHolder;
import com.elrora.data.dataholders.NonRegimeMedicineItemDataHolder;
import com.elrora.data.dataholders.RegimeMedicineItemDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.data.dataholders.ValueDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.business.BloodGlucosePageDataHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Groups are NameDataHolder headers whose tagName keys the child lists. Throughout the class the
 * row directly after a group's header is treated as that group's only or first child, so every
 * group built here has at least one child unless it is removed.
 */
public class BloodGlucosePageDataHolderAdapter extends HeaderListAdapter<NameDataHolder, BloodGlucosePageDataHolderAdapter.BloodGlucosePageDataHolderAdapterItem> {
    /**
     * Edit-mode factory: builds groups for an existing reading or insulin record and keeps it as
     * editItem, so updateChildRow and isEnabled show edit-state rows. Restricted access is always
     * off and requiresInsulin is always on, so the register-insulin group never appears and
     * getCount never truncates.
     */
    public static BloodGlucosePageDataHolderAdapter getInstance(Context context, BloodGlucosePageDataHolder item, OnEditItemChangeListener onEditItemChangeListener) {
        List<NameDataHolder> groups = new ArrayList<NameDataHolder>(3);

        Map<String, List<BloodGlucosePageDataHolderAdapterItem>> items = new HashMap<String, List<BloodGlucosePageDataHolderAdapterItem>>();

        // A single list holds the one child, and it is put under several group keys. All those
        // groups therefore share the same child object, and a change made in one row is seen by
        // the others.
        List<BloodGlucosePageDataHolderAdapterItem> listItem = new ArrayList<BloodGlucosePageDataHolderAdapterItem>();

        switch (item.type) {
            case BloodGlucose:
                groups.add(new NameDataHolder(context.getString(R.string.edit_blood_glucose_list_header_type), BG_TYPE_GROUP_TAG_NAME));
                groups.add(new NameDataHolder(context.getString(R.string.edit_blood_glucose_list_header_time), TIME_GROUP_TAG_NAME));
                groups.add(new NameDataHolder(context.getString(R.string.edit_blood_glucose_list_header_bg), BG_VALUE_GROUP_TAG_NAME));

                // One child carries the time, the measurement type looked up from the stored tag
                // name, the value and the unit. The type, time and value rows all read their own
                // field from it.
                listItem.add(new BloodGlucosePageDataHolderAdapterItem(item.bgDataHolder.getCalendar(), MeasurementType.getTypeByTagName(item.bgDataHolder.tagName), item.bgDataHolder.value, item.unitData, null, null, false, null));
                items.put(BG_TYPE_GROUP_TAG_NAME, listItem);
                // Time and value reuse the same list as the type group, so the bgType written by a
                // radio button and the value shown in the value row live on one object.
                items.put(TIME_GROUP_TAG_NAME, listItem);
                items.put(BG_VALUE_GROUP_TAG_NAME, listItem);
                break;
            case Insulin:
                groups.add(new NameDataHolder(context.getString(R.string.edit_blood_glucose_list_header_time), TIME_GROUP_TAG_NAME));

                // A scheduled (regime) record arrives in the nonScheduledInsulinDataHolder field.
                // The instanceof check selects the scheduled header plus a day-definition label
                // and taken flag. Any other record gets the bolus header with no label and taken
                // false.
                if (item.nonScheduledInsulinDataHolder instanceof RegimeMedicineItemDataHolder) {
                    final RegimeMedicineItemDataHolder scheduledItem = (RegimeMedicineItemDataHolder)item.nonScheduledInsulinDataHolder;
                    groups.add(new NameDataHolder(context.getString(R.string.edit_blood_glucose_list_header_scheduled_insulin), SCHEDULED_INSULIN_GROUP_TAG_NAME));
                    // The bolusInsulin argument is null here. In edit mode updateChildRow and the
                    // checkbox callback take the record from
                    // editItem.nonScheduledInsulinDataHolder instead.
                    listItem.add(new BloodGlucosePageDataHolderAdapterItem(scheduledItem.getMeasureEventTime(), MeasurementType.Insulin, scheduledItem.getActualRegistrations(), item.unitData, scheduledItem.name, context.getString(getDayDefinitionNameResourceId(DayDefinitions.getTypeByTagName(scheduledItem.getDayDefinitionTagname()))), scheduledItem.getIsMedicineRegistered(), null));
                    items.put(SCHEDULED_INSULIN_GROUP_TAG_NAME, listItem);
                }
                else {
                    groups.add(new NameDataHolder(context.getString(R.string.edit_blood_glucose_list_header_bolus_insulin), BOLUS_INSULIN_GROUP_TAG_NAME));
                    listItem.add(new BloodGlucosePageDataHolderAdapterItem(item.nonScheduledInsulinDataHolder.getMeasureEventTime(), MeasurementType.Insulin, item.nonScheduledInsulinDataHolder.getActualRegistrations(), item.unitData, item.nonScheduledInsulinDataHolder.name, null, false, null));
                    items.put(BOLUS_INSULIN_GROUP_TAG_NAME, listItem);
                }

                // The time group shares the insulin child, so its time row shows the insulin's
                // measure event time.
                items.put(TIME_GROUP_TAG_NAME, listItem);
                break;
            // Only BloodGlucose and Insulin pages can be edited. Any other type is logged and
            // rejected with IllegalStateException before an adapter is created.
            default:
                LOG.error("Can not edit the bg page data type '{}'.", item.type);
                throw new IllegalStateException();
        }

        // The arguments are editItem set, restrictedUser false and requiresInsulin true.
        return new BloodGlucosePageDataHolderAdapter(context, groups, items, item, onEditItemChangeListener, false, true);
    }

    /**
     * New-entry factory: lays out type, time and value groups, an optional register-insulin group,
     * then empty bolus and scheduled groups for addInsulin to fill. editItem stays null, which
     * switches updateChildRow, isEnabled and getCount into new-entry behaviour.
     */
    public static BloodGlucosePageDataHolderAdapter getInstance(Context context, UnitDataHolder bgUnit, OnEditItemChangeListener onEditItemChangeListener, boolean restrictedUser, boolean requiresInsulin, Calendar currentDate) {
        List<NameDataHolder> groups = new ArrayList<NameDataHolder>(5);

        Map<String, List<BloodGlucosePageDataHolderAdapterItem>> items = new HashMap<String, List<BloodGlucosePageDataHolderAdapterItem>>();

        List<BloodGlucosePageDataHolderAdapterItem> listItem = new ArrayList<BloodGlucosePageDataHolderAdapterItem>();

        groups.add(new NameDataHolder(context.getString(R.string.edit_blood_glucose_list_header_type), BG_TYPE_GROUP_TAG_NAME));
        groups.add(new NameDataHolder(context.getString(R.string.edit_blood_glucose_list_header_time), TIME_GROUP_TAG_NAME));
        groups.add(new NameDataHolder(context.getString(R.string.edit_blood_glucose_list_header_bg), BG_VALUE_GROUP_TAG_NAME));
        // The register-insulin header has an empty name. It sits after the value group and before
        // both insulin groups, which is the order getCount relies on when it cuts the list short.
        if (!requiresInsulin)
            groups.add(new NameDataHolder("", REGISTER_INSULIN_GROUP_TAG_NAME));

        groups.add(new NameDataHolder(context.getString(R.string.edit_blood_glucose_list_header_bolus_insulin), BOLUS_INSULIN_GROUP_TAG_NAME));
        groups.add(new NameDataHolder(context.getString(R.string.edit_blood_glucose_list_header_scheduled_insulin), SCHEDULED_INSULIN_GROUP_TAG_NAME));

        // The type row starts on FastingBG. Its unit and time stay null because the type row only
        // reads bgType.
        listItem.add(new BloodGlucosePageDataHolderAdapterItem(null, MeasurementType.FastingBG, 0, null, null, null, false, null));
        items.put(BG_TYPE_GROUP_TAG_NAME, listItem);

        List<BloodGlucosePageDataHolderAdapterItem> timeItems = new ArrayList<BloodGlucosePageDataHolderAdapterItem>();
        // The time row gets a clone, so changing the form's time never changes the caller's
        // currentDate.
        timeItems.add(new BloodGlucosePageDataHolderAdapterItem((Calendar)currentDate.clone(), null, 0, null, null, null, false, null));
        items.put(TIME_GROUP_TAG_NAME, timeItems);

        List<BloodGlucosePageDataHolderAdapterItem> bgValueItems = new ArrayList<BloodGlucosePageDataHolderAdapterItem>();
        // The value starts at 0. getNewValues skips a zero reading, so leaving the field unedited
        // produces no glucose record. The unit is kept here because the value row formats with
        // unit.getDecimals().
        bgValueItems.add(new BloodGlucosePageDataHolderAdapterItem(null, MeasurementType.FastingBG, 0, bgUnit, null, null, false, null));
        items.put(BG_VALUE_GROUP_TAG_NAME, bgValueItems);

        // Only when insulin is not yet required does the form get a child whose name is the
        // settings title text. updateChildRow shows that name next to an unchecked checkbox.
        if (!requiresInsulin) {
            List<BloodGlucosePageDataHolderAdapterItem> registerItems = new ArrayList<BloodGlucosePageDataHolderAdapterItem>();
            registerItems.add(new BloodGlucosePageDataHolderAdapterItem(null, null, 0, null, context.getString(R.string.settings_page_reguires_insulin_title), null, false, null));
            items.put(REGISTER_INSULIN_GROUP_TAG_NAME, registerItems);
        }

        // Both insulin groups start with empty child lists. addInsulin appends rows to them, or
        // removes a group in the clinical-study setup.
        List<BloodGlucosePageDataHolderAdapterItem> bolusItems = new ArrayList<BloodGlucosePageDataHolderAdapterItem>();
        items.put(BOLUS_INSULIN_GROUP_TAG_NAME, bolusItems);

        List<BloodGlucosePageDataHolderAdapterItem> scheduledItems = new ArrayList<BloodGlucosePageDataHolderAdapterItem>();
        items.put(SCHEDULED_INSULIN_GROUP_TAG_NAME, scheduledItems);

        return new BloodGlucosePageDataHolderAdapter(context, groups, items, null, onEditItemChangeListener, restrictedUser, requiresInsulin);
    }

    /**
     * Row count shown to the list. In new-entry mode while insulin is not required, the count ends
     * just after the register group's single child, which hides the bolus and scheduled groups
     * below it. Example: with headers at 0, 2, 4 and 6 and one child each,
     * getGroupPosition(REGISTER_INSULIN_GROUP_TAG_NAME) is 6, so the count is 8 and rows 0 to 7
     * are shown.
     */
    @Override
    public int getCount() {
        int count = super.getCount();
        if (editItem == null && !requiresInsulin) {
            count = getGroupPosition(REGISTER_INSULIN_GROUP_TAG_NAME) + 2;
        }
        return count;
    }

    /**
     * Fills the two insulin groups of a new-entry form and refreshes the list. Each real row
     * copies the Calendar from the time group's first child and keeps the source record in
     * bolusInsulin, so getNewValues and the checkbox callback can write back to it. insulinUnit is
     * set on every row because updateChildRow formats insulin values with it.
     */
    public void addInsulin(Context context, List<RegimeMedicineItemDataHolder> scheduledInsulin, List<NonRegimeMedicineItemDataHolder> bolusInsulin, UnitDataHolder insulinUnit, boolean restrictedUser) {
        List<BloodGlucosePageDataHolderAdapterItem> listItem = new ArrayList<BloodGlucosePageDataHolderAdapterItem>();

        // In the clinical-study system configuration, empty lists remove their group entirely, and
        // restrictedUser is not consulted.
        if(MMMApplication.getConfiguration().getSystemConfiguration().equals(SystemConfigurations.ClinicalStudy)) {
            if (scheduledInsulin.size() >= 1) {
                for (RegimeMedicineItemDataHolder insulin : scheduledInsulin) {
                    // The scheduled record is stored in the bolusInsulin field. updateChildRow and
                    // the taken callback cast it back to RegimeMedicineItemDataHolder.
                    listItem.add(new BloodGlucosePageDataHolderAdapterItem(((BloodGlucosePageDataHolderAdapterItem) getItem(getGroupPosition(TIME_GROUP_TAG_NAME) + 1)).time, MeasurementType.Insulin, insulin.getActualRegistrations(), insulinUnit, insulin.name, context.getString(getDayDefinitionNameResourceId(DayDefinitions.getTypeByTagName(insulin.getDayDefinitionTagname()))), insulin.getIsMedicineRegistered(), insulin));
                }
                addToGroup(SCHEDULED_INSULIN_GROUP_TAG_NAME, listItem);
            } else {
                // With no scheduled insulin the whole group and its header are dropped, so no
                // empty-state row is shown.
                removeGroup(SCHEDULED_INSULIN_GROUP_TAG_NAME);
            }

            if (bolusInsulin.size() >= 1) {
                listItem = new ArrayList<BloodGlucosePageDataHolderAdapterItem>();
                for (NonRegimeMedicineItemDataHolder insulin : bolusInsulin) {
                    // Bolus rows start at 0 units whatever the record holds. Only values the user
                    // edits to non-zero are collected by getNewValues.
                    listItem.add(new BloodGlucosePageDataHolderAdapterItem(((BloodGlucosePageDataHolderAdapterItem) getItem(getGroupPosition(TIME_GROUP_TAG_NAME) + 1)).time, MeasurementType.Insulin, 0, insulinUnit, insulin.name, null, false, insulin));
                }
                addToGroup(BOLUS_INSULIN_GROUP_TAG_NAME, listItem);
            } else {
                removeGroup(BOLUS_INSULIN_GROUP_TAG_NAME);
            }
        }
        else {
            listItem = new ArrayList<BloodGlucosePageDataHolderAdapterItem>();
            // Outside clinical study, a restricted user or an empty list gets a single placeholder
            // row instead of real records.
            if (!restrictedUser && scheduledInsulin.size() >= 1) {
                for (RegimeMedicineItemDataHolder insulin : scheduledInsulin) {
                    listItem.add(new BloodGlucosePageDataHolderAdapterItem(((BloodGlucosePageDataHolderAdapterItem) getItem(getGroupPosition(TIME_GROUP_TAG_NAME) + 1)).time, MeasurementType.Insulin, insulin.getActualRegistrations(), insulinUnit, insulin.name, context.getString(getDayDefinitionNameResourceId(DayDefinitions.getTypeByTagName(insulin.getDayDefinitionTagname()))), insulin.getIsMedicineRegistered(), insulin));
                }
            } else {
                // The placeholder has a null time and null bolusInsulin, with a fixed name and the
                // Breakfast label. For a restricted user it is drawn under the upgrade overlay.
                // Otherwise the null bolusInsulin makes updateChildRow show the no-items view, and
                // isEnabled keeps the row from being tapped.
                listItem.add(new BloodGlucosePageDataHolderAdapterItem(null, MeasurementType.Insulin, 0, insulinUnit, context.getString(R.string.edit_blood_glucose_list_restricted_scheduled_insulin_name), context.getString(getDayDefinitionNameResourceId(DayDefinitions.Breakfast)), false, null));
            }
            // addToGroup appends, so calling addInsulin again adds a second set of rows rather
            // than replacing the first.
            addToGroup(SCHEDULED_INSULIN_GROUP_TAG_NAME, listItem);

            listItem = new ArrayList<BloodGlucosePageDataHolderAdapterItem>();
            if (!restrictedUser && bolusInsulin.size() >= 1) {
                for (NonRegimeMedicineItemDataHolder insulin : bolusInsulin) {
                    listItem.add(new BloodGlucosePageDataHolderAdapterItem(((BloodGlucosePageDataHolderAdapterItem) getItem(getGroupPosition(TIME_GROUP_TAG_NAME) + 1)).time, MeasurementType.Insulin, 0, insulinUnit, insulin.name, null, false, insulin));
                }
            } else {
                listItem.add(new BloodGlucosePageDataHolderAdapterItem(null, MeasurementType.Insulin, 0, insulinUnit, context.getString(R.string.edit_blood_glucose_list_restricted_bolus_insulin_name), null, false, null));
            }
            addToGroup(BOLUS_INSULIN_GROUP_TAG_NAME, listItem);
        }
        // Refreshes the list so the new groups and rows are drawn.
        notifyDataSetChanged();
    }

    /**
     * Builds the records to save from the current form state. At most one glucose record is built,
     * only when its value is non-zero, followed by one record per bolus row with a non-zero value.
     * Scheduled rows are not collected; their taken changes go out through
     * OnScheduledInsulinTakenChanged. Example: a value of 5.6 and bolus rows of 4 and 0 units give
     * two entries, the reading and the 4-unit bolus.
     */
    public ArrayList<BloodGlucosePageDataHolder> getNewValues() {
        ArrayList<BloodGlucosePageDataHolder> newItems = new ArrayList<BloodGlucosePageDataHolder>();

        // Type and time come from the first child after their group headers. In edit mode for a
        // reading, both are the same shared child.
        BloodGlucosePageDataHolderAdapterItem bgTypeItem = (BloodGlucosePageDataHolderAdapterItem) getItem(getGroupPosition(BG_TYPE_GROUP_TAG_NAME) + 1);
        MeasurementType bgType = bgTypeItem.bgType;

        BloodGlucosePageDataHolderAdapterItem timeItem = (BloodGlucosePageDataHolderAdapterItem) getItem(getGroupPosition(TIME_GROUP_TAG_NAME) + 1);
        Calendar time = timeItem.time;
        double bgValue = 0;
        List<NonRegimeMedicineItemDataHolder> bolusInsulin = new ArrayList<NonRegimeMedicineItemDataHolder>();
        UnitDataHolder bgUnit = null, insulinUnit = null;

        // getCount is the truncated count while the register group is showing, so bolus rows below
        // it are ignored until insulin has been required.
        int count = getCount();
        for (int i = 0; i < count; i++) {
            // Header rows are skipped; only child rows carry data.
            if (getItemViewType(i) != ITEM_TYPE_CHILD) {
                continue;
            }

            BloodGlucosePageDataHolderAdapterItem item = (BloodGlucosePageDataHolderAdapterItem) getItem(i);

            NameDataHolder group = getChildGroup(i);
            if (group == null) {
                LOG.error("Unexpected result when building new values list. Group is null @ child position {}.", i);
                continue;
            }

            // The value and unit are read from the value group's first child. The group holds a
            // single child, so this is the same row as item.
            if (BG_VALUE_GROUP_TAG_NAME.equals(group.tagName)) {
                bgValue = ((BloodGlucosePageDataHolderAdapterItem) getItem(getGroupPosition(BG_VALUE_GROUP_TAG_NAME) + 1)).value;
                bgUnit = ((BloodGlucosePageDataHolderAdapterItem) getItem(getGroupPosition(BG_VALUE_GROUP_TAG_NAME) + 1)).unit;
            }
            else if (BOLUS_INSULIN_GROUP_TAG_NAME.equals(group.tagName)) {
                double insulinValue = ((BloodGlucosePageDataHolderAdapterItem) getItem(i)).value;
                // Zero bolus values are skipped, so placeholder rows and untouched rows add
                // nothing.
                if (!DataUtils.doubleEquals(0, insulinValue)) {
                    // The record kept on the row is updated in place with the entered dose and the
                    // form's time before it is collected.
                    item.bolusInsulin.setActualRegistrations(insulinValue);
                    item.bolusInsulin.setMeasureEventTime(time);
                    bolusInsulin.add(item.bolusInsulin);
                    // One unit is used for every bolus record. When several rows count, the last
                    // one's unit wins.
                    insulinUnit = item.unit;
                }
            }
        }

        // A zero reading is treated as not entered. The ValueDataHolder gets an empty first
        // argument, the type's tag name, the form time, the value and the unit's unit string.
        if (!DataUtils.doubleEquals(0, bgValue)) {
            newItems.add(new BloodGlucosePageDataHolder(new ValueDataHolder("", bgType.getTagName(), time, bgValue, bgUnit.getUnit()), bgUnit, null));
        }

        for (NonRegimeMedicineItemDataHolder bolus : bolusInsulin) {
            newItems.add(new BloodGlucosePageDataHolder(bolus, insulinUnit));
        }

        return newItems;
    }

    /**
     * Decides which rows accept taps. The register row is always off, because its checkbox handles
     * the action. Insulin rows are off for restricted users. Otherwise they are on only when bound
     * to a real record or in edit mode, which keeps placeholder and no-items rows inert. Every
     * other row, including headers, defers to the base class.
     */
    @Override
    public boolean isEnabled(int position) {
        if (getItemViewType(position) != 0) {
            NameDataHolder groupItem = getChildGroup(position);
            if (groupItem != null) {
                if (groupItem.tagName.equals(REGISTER_INSULIN_GROUP_TAG_NAME)) {
                    return false;
                } else if (groupItem.tagName.equals(SCHEDULED_INSULIN_GROUP_TAG_NAME) || groupItem.tagName.equals(BOLUS_INSULIN_GROUP_TAG_NAME)) {
                    // Restricted users see insulin rows under an upgrade overlay, so those rows
                    // are never enabled.
                    if (restrictedUser)
                        return false;
                    BloodGlucosePageDataHolderAdapterItem childItem = (BloodGlucosePageDataHolderAdapterItem) getItem(position);
                    if (childItem != null) {
                        // A null child falls through to the base class result.
                        return (childItem.bolusInsulin != null || editItem != null);
                    }
                }
            }
        }
        return super.isEnabled(position);
    }

    /**
     * Only the factories call this. Fields are set before Init, and editItem and restrictedUser
     * stay fixed for the adapter's life.
     */
    private BloodGlucosePageDataHolderAdapter(Context context, List<NameDataHolder> groups, Map<String, List<BloodGlucosePageDataHolderAdapterItem>> items, BloodGlucosePageDataHolder editItem, OnEditItemChangeListener onEditItemChangeListener, boolean restrictedUser, boolean requiresInsulin) {
        super(context, groups, items);
        this.editItem = editItem;
        this.onEditItemChangeListener = onEditItemChangeListener;
        this.restrictedUser = restrictedUser;
        this.requiresInsulin = requiresInsulin;
        Init(context);
    }

    /**
     * Loads the two Roboto Light typefaces from assets, used for insulin names in updateChildRow.
     * If loading fails the error is logged and both fields stay null.
     */
    private void Init(Context context) {
        try {
            lightTypeface = Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");
            lightItalicTypeface = Typeface.createFromAsset(context.getAssets(), "Roboto-LightItalic.ttf");
        }
        catch (Exception ex) {
            LOG.error("Unable to load roboto typefaces.", ex);
        }
    }

    /**
     * Maps a meal slot to its label string resource. Any other slot returns -1, and callers pass
     * the result straight to Context.getString.
     */
    private static int getDayDefinitionNameResourceId(DayDefinitions dayDefinition) {
        switch (dayDefinition) {
            case Breakfast:
                return R.string.breakfast;
            case Lunch:
                return R.string.lunch;
            case Dinner:
                return R.string.dinner;
            case Snack:
                return R.string.snack;
            case Night:
                return R.string.night;
            default:
                return -1;
        }
    }

    /**
     * These tag names key both the groups list and the items map, and updateChildRow, isEnabled
     * and getNewValues compare against them.
     */
    public static final String SCHEDULED_INSULIN_GROUP_TAG_NAME = "SCHEDULED_INSULIN_GROUP_TAG_NAME";
    public static final String BOLUS_INSULIN_GROUP_TAG_NAME = "BOLUS_INSULIN_GROUP_TAG_NAME";
    public static final String REGISTER_INSULIN_GROUP_TAG_NAME = "REGISTER_INSULIN_GROUP_TAG_NAME";
    public static final String BG_TYPE_GROUP_TAG_NAME = "BG_TYPE_GROUP_TAG_NAME";
    public static final String BG_VALUE_GROUP_TAG_NAME = "BG_VALUE_GROUP_TAG_NAME";
    public static final String TIME_GROUP_TAG_NAME = "TIME_GROUP_TAG_NAME";

    private static final Logger LOG = LoggerFactory.getLogger(BloodGlucosePageDataHolderAdapter.class);

    private Typeface lightTypeface;
    private Typeface lightItalicTypeface;
    /**
     * Null for a new entry. When set, insulin rows count as populated, their typeface and taken
     * callbacks use its record, and bg type callbacks receive it.
     */
    private final BloodGlucosePageDataHolder editItem;
    private final OnEditItemChangeListener onEditItemChangeListener;
    private final boolean restrictedUser;
    /**
     * Not final because checking the register-insulin box sets it to true, which stops getCount
     * from truncating the list.
     */
    private boolean requiresInsulin;

    @Override
    protected int getGroupLayoutId() {
        return R.layout.header_list_header_item_ex;
    }

    @Override
    protected Object getGroupRowViewHolder(View groupView) {
        return new GroupViewHolder((TextView)groupView.findViewById(R.id.input_controls_list_group_item_text),
                                   (TextView)groupView.findViewById(R.id.input_controls_list_group_item_text_ex));
    }

    /**
     * Shows the second header text only for restricted users on the scheduled and bolus insulin
     * headers, and hides it on every other header. Visibility is set both ways because header
     * views are recycled.
     */
    @Override
    protected void updateGroupRow(Object viewHolder, NameDataHolder groupItem, int position) {
        final GroupViewHolder holder = (GroupViewHolder)viewHolder;
        holder.textView.setText(groupItem.name);
        holder.onlyTriabetesPlus.setVisibility(restrictedUser &&
                (SCHEDULED_INSULIN_GROUP_TAG_NAME.equals(groupItem.tagName) ||
                 BOLUS_INSULIN_GROUP_TAG_NAME.equals(groupItem.tagName)) ? View.VISIBLE : View.GONE);
    }

    /**
     * Adds the second header text view, shown by updateGroupRow on insulin headers for restricted
     * users.
     */
    static class GroupViewHolder extends HeaderListAdapter.GroupViewHolder {
        public final TextView onlyTriabetesPlus;

        public GroupViewHolder(TextView textView, TextView onlyTriabetesPlus) {
            super(textView);
            this.onlyTriabetesPlus = onlyTriabetesPlus;
        }
    }

    /**
     * One mutable row model serves every group, and each group reads only the fields it needs. The
     * type row uses bgType, the time row uses time, and the value and insulin rows use value and
     * unit. The insulin rows also use name, dayDefinition, taken and bolusInsulin. Callbacks write
     * back into these public fields, and getNewValues reads them.
     */
    public static class BloodGlucosePageDataHolderAdapterItem extends HeaderListAdapter.InputControlsExpandableListAdapterItem {

        public BloodGlucosePageDataHolderAdapterItem(Calendar time, MeasurementType bgType, double value, UnitDataHolder unit, String name, String dayDefinition, boolean taken, NonRegimeMedicineItemDataHolder bolusInsulin) {
            super(R.layout.measurement_item_row);
            this.time = time;
            this.bgType = bgType;
            this.value = value;
            this.unit = unit;
            this.name = name;
            this.dayDefinition = dayDefinition;
            this.taken = taken;
            this.bolusInsulin = bolusInsulin;
        }

        public Calendar time;
        public MeasurementType bgType;
        public double value;
        public UnitDataHolder unit;
        public String name;
        public String dayDefinition;
        public boolean taken;
        /**
         * Holds the bolus record, or for scheduled rows the regime record. It stays null for
         * placeholders and for edit-mode children, and that null is what marks a row as having no
         * real insulin.
         */
        public NonRegimeMedicineItemDataHolder bolusInsulin;
    }

    /**
     * Collects every view of the shared row layout once per row view. The ViewHolder constructor
     * is positional: the top-left, bottom-left, top-right and bottom-right radio buttons become
     * fasting, postprandial, preprandial and nonspecified. The plus overlay image becomes
     * upgradeOverlayBanner.
     */
    @Override
    protected Object getChildRowViewHolder(View childRow, NameDataHolder groupItem, final BloodGlucosePageDataHolderAdapterItem childItem) {
        return new ViewHolder((TextView)childRow.findViewById(R.id.weight_page_list_item_header_text),
                              (TextView)childRow.findViewById(R.id.weight_page_list_item_subheader_text),
                              (CheckBox)childRow.findViewById(R.id.weight_page_list_item_checkbox),
                              (ImageView)childRow.findViewById(R.id.weight_page_list_item_icon_pen),
                              (TextView)childRow.findViewById(R.id.weight_page_list_item_text),
                              (TextView)childRow.findViewById(R.id.weight_page_list_item_unit_text),
                              (RadioButton)childRow.findViewById(R.id.measurement_item_row_radio_button_top_left),
                              (RadioButton)childRow.findViewById(R.id.measurement_item_row_radio_button_bottom_left),
                              (RadioButton)childRow.findViewById(R.id.measurement_item_row_radio_button_top_right),
                              (RadioButton)childRow.findViewById(R.id.measurement_item_row_radio_button_bottom_right),
                              childRow.findViewById(R.id.measurement_item_row_radio_buttons),
                              (TextView)childRow.findViewById(R.id.measurement_item_row_show_insulin),
                              (ImageView)childRow.findViewById(R.id.measurement_item_row_triabetes_plus_overlay),
                              childRow.findViewById(R.id.measurement_item_row_upgrade_overlay),
                              (Button)childRow.findViewById(R.id.measurement_item_row_upgrade_overlay_button),
                              childRow.findViewById(R.id.measurement_item_row_upgrade_overlay_divider),
                              childRow.findViewById(R.id.measurement_item_row_no_items),
                              (TextView)childRow.findViewById(R.id.measurement_item_row_no_items_text));
    }

    /**
     * Binds one child row by group tag. Each branch sets the visibility of every view it owns,
     * because row views are recycled and would otherwise keep the previous group's state.
     * Listeners are attached after the checked states are set, and they update the same child item
     * that getNewValues later reads.
     */
    @Override
    protected void updateChildRow(Object viewHolder, NameDataHolder groupItem, final BloodGlucosePageDataHolderAdapterItem childItem, final int position) {
        final ViewHolder holder = (ViewHolder)viewHolder;

        // Old listeners are removed first so the setChecked calls below do not fire callbacks
        // bound to a different child item from an earlier use of this row view.
        holder.fastingBg.setOnCheckedChangeListener(null);
        holder.nonspecefiedBg.setOnCheckedChangeListener(null);
        holder.postprandialBg.setOnCheckedChangeListener(null);
        holder.preprandialBg.setOnCheckedChangeListener(null);
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.learnMoreButton.setOnClickListener(null);

        if (groupItem.tagName.equals(BG_TYPE_GROUP_TAG_NAME)) {
            holder.radioButtons.setVisibility(View.VISIBLE);
            // Exactly one of the four buttons is set checked. Any type other than the three named
            // ones, including nonspecified, checks the nonspecified button.
            switch (childItem.bgType) {
                case FastingBG:
                     holder.fastingBg.setChecked(true);
                     holder.nonspecefiedBg.setChecked(false);
                     holder.postprandialBg.setChecked(false);
                     holder.preprandialBg.setChecked(false);
                    break;
                case PreprandialBG:
                     holder.preprandialBg.setChecked(true);
                     holder.nonspecefiedBg.setChecked(false);
                     holder.postprandialBg.setChecked(false);
                     holder.fastingBg.setChecked(false);
                    break;
                case PostprandialBG:
                     holder.postprandialBg.setChecked(true);
                     holder.nonspecefiedBg.setChecked(false);
                     holder.preprandialBg.setChecked(false);
                     holder.fastingBg.setChecked(false);
                    break;
                default:
                     holder.nonspecefiedBg.setChecked(true);
                     holder.postprandialBg.setChecked(false);
                     holder.preprandialBg.setChecked(false);
                     holder.fastingBg.setChecked(false);
                    break;
            }
            holder.headerText.setVisibility(View.GONE);
            holder.subheaderText.setVisibility(View.GONE);
            // INVISIBLE rather than GONE keeps the checkbox's space, so values stay aligned with
            // insulin rows that do show it.
            holder.checkBox.setVisibility(View.INVISIBLE);
            holder.editIcon.setVisibility(View.GONE);
            holder.valueText.setVisibility(View.GONE);
            holder.unitText.setVisibility(View.GONE);
            holder.showInsulinText.setVisibility(View.GONE);
            holder.upgradeOverlay.setVisibility(View.GONE);
            holder.upgradeOverlayBanner.setVisibility(View.GONE);
            holder.upgradeOverlayDivider.setVisibility(View.GONE);
            holder.noItemsView.setVisibility(View.GONE);
        }
        else if (groupItem.tagName.equals(TIME_GROUP_TAG_NAME)) {
            holder.radioButtons.setVisibility(View.GONE);
            holder.headerText.setVisibility(View.GONE);
            holder.subheaderText.setVisibility(View.GONE);
            holder.checkBox.setVisibility(View.INVISIBLE);
            holder.editIcon.setVisibility(View.VISIBLE);
            holder.valueText.setVisibility(View.VISIBLE);
            // Shows only hours and minutes of the row's Calendar. The date itself is not editable
            // here.
            holder.valueText.setText(Utils.formatDate("HH:mm", childItem.time.getTime()));
            holder.valueText.setTextColor(getContext().getResources().getColor(R.color.list_item_text_color));
            holder.unitText.setVisibility(View.GONE);
            holder.showInsulinText.setVisibility(View.GONE);
            holder.upgradeOverlay.setVisibility(View.GONE);
            holder.upgradeOverlayBanner.setVisibility(View.GONE);
            holder.upgradeOverlayDivider.setVisibility(View.GONE);
            holder.noItemsView.setVisibility(View.GONE);

        }
        else if (groupItem.tagName.equals(BG_VALUE_GROUP_TAG_NAME)) {
            holder.radioButtons.setVisibility(View.GONE);
            holder.headerText.setVisibility(View.GONE);
            holder.subheaderText.setVisibility(View.GONE);
            holder.checkBox.setVisibility(View.INVISIBLE);
            holder.editIcon.setVisibility(View.VISIBLE);
            holder.valueText.setVisibility(View.VISIBLE);
            // The value is formatted with the unit's decimal count and drawn in the disabled
            // colour while it is still 0, the not-entered state.
            holder.valueText.setText(Utils.formatValue(childItem.value, childItem.unit.getDecimals()));
            holder.valueText.setTextColor(getContext().getResources().getColor(DataUtils.doubleEquals(0, childItem.value) ? R.color.disabled_text : R.color.list_item_text_color));
            holder.unitText.setVisibility(View.VISIBLE);
            holder.unitText.setText(childItem.unit.getName());
            holder.unitText.setTextColor(getContext().getResources().getColor(DataUtils.doubleEquals(0, childItem.value) ? R.color.disabled_text : R.color.list_item_text_color));
            holder.showInsulinText.setVisibility(View.GONE);
            holder.upgradeOverlay.setVisibility(View.GONE);
            holder.upgradeOverlayBanner.setVisibility(View.GONE);
            holder.upgradeOverlayDivider.setVisibility(View.GONE);
            holder.noItemsView.setVisibility(View.GONE);
        }
        else if (groupItem.tagName.equals(SCHEDULED_INSULIN_GROUP_TAG_NAME)) {
            holder.radioButtons.setVisibility(View.GONE);
            // The same test, restricted or real record or edit mode, recurs across this branch.
            // When it fails the row is an empty group, so the content views are hidden and the
            // no-items view is shown.
            holder.headerText.setVisibility((restrictedUser || childItem.bolusInsulin != null || editItem != null) ? View.VISIBLE : View.GONE);
            holder.headerText.setText(childItem.dayDefinition);
            holder.subheaderText.setVisibility((restrictedUser || childItem.bolusInsulin != null || editItem != null) ? View.VISIBLE : View.GONE);
            holder.subheaderText.setText(childItem.name);
            // A scheduled record whose deletedRegime flag is set is named in light italic; others
            // use light. The record comes from the row, or in edit mode from editItem.
            if (!restrictedUser) {
                if (childItem.bolusInsulin != null)
                    holder.subheaderText.setTypeface(((RegimeMedicineItemDataHolder) childItem.bolusInsulin).deletedRegime ? lightItalicTypeface : lightTypeface);
                else if (editItem != null) {
                    holder.subheaderText.setTypeface(((RegimeMedicineItemDataHolder) editItem.nonScheduledInsulinDataHolder).deletedRegime ? lightItalicTypeface : lightTypeface);
                }
                else
                    holder.subheaderText.setTypeface(lightTypeface);
            }
            else {
                holder.subheaderText.setTypeface(lightTypeface);
            }
            holder.checkBox.setVisibility((restrictedUser || childItem.bolusInsulin != null || editItem != null) ? View.VISIBLE : View.GONE);
            holder.checkBox.setChecked(childItem.taken);
            if (!restrictedUser) {
                holder.checkBox.setEnabled(true);
                // Checking records taken on the child and passes the listener the regime record,
                // taken from editItem in edit mode or from the row otherwise, together with the
                // child.
                holder.checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        childItem.taken = isChecked;
                        if (onEditItemChangeListener != null)
                            onEditItemChangeListener.OnScheduledInsulinTakenChanged(editItem != null ? (RegimeMedicineItemDataHolder) editItem.nonScheduledInsulinDataHolder : (RegimeMedicineItemDataHolder) childItem.bolusInsulin, isChecked, childItem);
                    }
                });
            }
            else {
                holder.checkBox.setEnabled(false);
            }
            // Visible rows show the edit pen only once the dose is marked taken. INVISIBLE keeps
            // its space, so the layout does not jump.
            holder.editIcon.setVisibility((restrictedUser || childItem.bolusInsulin != null || editItem != null) ? childItem.taken ? View.VISIBLE : View.INVISIBLE : View.GONE);
            holder.valueText.setVisibility((restrictedUser || childItem.bolusInsulin != null || editItem != null) ? View.VISIBLE : View.GONE);
            holder.valueText.setText(Utils.formatValue(childItem.value, childItem.unit.getDecimals()));
            holder.valueText.setTextColor(getContext().getResources().getColor(childItem.taken ? R.color.list_item_text_color : R.color.disabled_text));
            holder.unitText.setVisibility((restrictedUser || childItem.bolusInsulin != null || editItem != null) ? View.VISIBLE : View.GONE);
            holder.unitText.setText(childItem.unit.getName());
            holder.unitText.setTextColor(getContext().getResources().getColor(childItem.taken ? R.color.list_item_text_color : R.color.disabled_text));
            holder.showInsulinText.setVisibility(View.GONE);
            // For restricted users the upgrade overlay, banner and divider cover the row, and its
            // learn-more button forwards to onLearnMoreClicked.
            holder.upgradeOverlay.setVisibility(restrictedUser ? View.VISIBLE : View.GONE);
            if (restrictedUser) {
                holder.learnMoreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onEditItemChangeListener != null) {
                            onEditItemChangeListener.onLearnMoreClicked();
                        }
                    }
                });
            }
            holder.upgradeOverlayBanner.setVisibility(restrictedUser ? View.VISIBLE : View.GONE);
            holder.upgradeOverlayDivider.setVisibility(restrictedUser ? View.VISIBLE : View.GONE);
            // The no-items view and the content views are exact opposites under the same test.
            holder.noItemsView.setVisibility((restrictedUser || childItem.bolusInsulin != null || editItem != null) ? View.GONE : View.VISIBLE);
            holder.noItemsText.setText(R.string.edit_blood_glucose_no_scheduled_insulin_text);
        }
        else if (groupItem.tagName.equals(BOLUS_INSULIN_GROUP_TAG_NAME)) {
            holder.radioButtons.setVisibility(View.GONE);
            holder.headerText.setVisibility(View.GONE);
            holder.subheaderText.setVisibility((restrictedUser || childItem.bolusInsulin != null || editItem != null) ? View.VISIBLE : View.GONE);
            holder.subheaderText.setText(childItem.name);
            holder.subheaderText.setTypeface(lightTypeface);
            // The checkbox takes space but is never shown for bolus rows, so bolus values line up
            // with scheduled rows.
            holder.checkBox.setVisibility((restrictedUser || childItem.bolusInsulin != null || editItem != null) ? View.INVISIBLE : View.GONE);
            holder.editIcon.setVisibility((restrictedUser || childItem.bolusInsulin != null || editItem != null) ? View.VISIBLE : View.GONE);
            holder.valueText.setVisibility((restrictedUser || childItem.bolusInsulin != null || editItem != null) ? View.VISIBLE : View.GONE);
            holder.valueText.setText(Utils.formatValue(childItem.value, childItem.unit.getDecimals()));
            holder.valueText.setTextColor(getContext().getResources().getColor(DataUtils.doubleEquals(0, childItem.value) ? R.color.disabled_text : R.color.list_item_text_color));
            holder.unitText.setVisibility((restrictedUser || childItem.bolusInsulin != null || editItem != null) ? View.VISIBLE : View.GONE);
            holder.unitText.setText(childItem.unit.getName());
            holder.unitText.setTextColor(getContext().getResources().getColor(DataUtils.doubleEquals(0, childItem.value) ? R.color.disabled_text : R.color.list_item_text_color));
            holder.showInsulinText.setVisibility(View.GONE);
            holder.upgradeOverlay.setVisibility(View.GONE);
            // Only the banner image is shown for restricted users here. The full overlay and
            // learn-more button appear on the scheduled group only.
            holder.upgradeOverlayBanner.setVisibility(restrictedUser ? View.VISIBLE : View.GONE);
            holder.upgradeOverlayDivider.setVisibility(View.GONE);
            holder.noItemsView.setVisibility((restrictedUser || childItem.bolusInsulin != null || editItem != null) ? View.GONE : View.VISIBLE);
            holder.noItemsText.setText(R.string.edit_blood_glucose_no_bolus_insulin_text);
        }
        else if (groupItem.tagName.equals(REGISTER_INSULIN_GROUP_TAG_NAME)) {
            holder.radioButtons.setVisibility(View.GONE);
            holder.headerText.setVisibility(View.GONE);
            holder.subheaderText.setVisibility(View.GONE);
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(false);
            holder.checkBox.setEnabled(true);
            // The box is always drawn unchecked, so the first change is the user checking it.
            holder.checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Setting requiresInsulin and removing the register group makes getCount
                    // return the full count, so the bolus and scheduled groups below appear on
                    // refresh. The listener is told afterwards.
                    requiresInsulin = true;
                    removeGroup(REGISTER_INSULIN_GROUP_TAG_NAME);
                    notifyDataSetChanged();

                    if (onEditItemChangeListener != null)
                        onEditItemChangeListener.onRequiresInsulinChecked();
                }
            });
            holder.editIcon.setVisibility(View.INVISIBLE);
            holder.valueText.setVisibility(View.GONE);
            holder.unitText.setVisibility(View.GONE);
            holder.showInsulinText.setVisibility(View.VISIBLE);
            holder.showInsulinText.setText(childItem.name);
            holder.upgradeOverlay.setVisibility(View.GONE);
            holder.upgradeOverlayBanner.setVisibility(View.GONE);
            holder.upgradeOverlayDivider.setVisibility(View.GONE);
            holder.noItemsView.setVisibility(View.GONE);
        }
        else {
            LOG.error("Unable to update view. Unknown group tag name: '{}'.", groupItem.tagName);
        }

        // These four listeners are attached on every row, but the radio buttons are shown only in
        // the type row. Each sets the child's bgType and reports editItem (null for a new entry).
        // It then unchecks the other three by hand, and those uncheck events are ignored because
        // isChecked is false.
        holder.fastingBg.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    childItem.bgType = MeasurementType.FastingBG;
                    if (onEditItemChangeListener != null)
                        onEditItemChangeListener.OnBgTypeChanged(editItem, MeasurementType.FastingBG, childItem);
                    // Unchecking the siblings keeps exactly one type selected, since the code
                    // itself keeps the four buttons exclusive.
                    holder.nonspecefiedBg.setChecked(false);
                    holder.postprandialBg.setChecked(false);
                    holder.preprandialBg.setChecked(false);
                }
            }
        });

        holder.nonspecefiedBg.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    childItem.bgType = MeasurementType.NonspecifiedBG;
                    if (onEditItemChangeListener != null)
                        onEditItemChangeListener.OnBgTypeChanged(editItem, MeasurementType.NonspecifiedBG, childItem);
                    holder.fastingBg.setChecked(false);
                    holder.postprandialBg.setChecked(false);
                    holder.preprandialBg.setChecked(false);
                }
            }
        });

        holder.postprandialBg.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    childItem.bgType = MeasurementType.PostprandialBG;
                    if (onEditItemChangeListener != null)
                        onEditItemChangeListener.OnBgTypeChanged(editItem, MeasurementType.PostprandialBG, childItem);
                    holder.nonspecefiedBg.setChecked(false);
                    holder.fastingBg.setChecked(false);
                    holder.preprandialBg.setChecked(false);
                }
            }
        });

        holder.preprandialBg.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    childItem.bgType = MeasurementType.PreprandialBG;
                    if (onEditItemChangeListener != null)
                        onEditItemChangeListener.OnBgTypeChanged(editItem, MeasurementType.PreprandialBG, childItem);
                    holder.nonspecefiedBg.setChecked(false);
                    holder.fastingBg.setChecked(false);
                    holder.postprandialBg.setChecked(false);
                }
            }
        });
    }

    /**
     * Callbacks to the hosting screen. Each is invoked only when a listener was supplied to the
     * factory.
     */
    public interface OnEditItemChangeListener {
        public void onLearnMoreClicked();

        /**
         * Fired when a type radio button becomes checked. editItem is null for a new entry, and
         * child is the row model already updated.
         */
        public void OnBgTypeChanged(BloodGlucosePageDataHolder editItem, MeasurementType type, BloodGlucosePageDataHolderAdapterItem child);

        /**
         * Fired when a scheduled insulin taken box changes. In edit mode it passes the edit item's
         * record; otherwise it passes the row's record, which is null for placeholder rows.
         */
        public void OnScheduledInsulinTakenChanged(RegimeMedicineItemDataHolder insulin, boolean taken, BloodGlucosePageDataHolderAdapterItem child);

        /**
         * Fired after the register-insulin box is checked, once the adapter has removed that group
         * and refreshed.
         */
        public void onRequiresInsulinChecked();
    }

    /**
     * Caches every view of the shared child row layout, so binding does not look views up on each
     * update.
     */
    static class ViewHolder {
        public final TextView headerText, subheaderText, valueText, unitText, showInsulinText, noItemsText;
        public final CheckBox checkBox;
        public final ImageView editIcon, upgradeOverlayBanner;
        public final RadioButton fastingBg, postprandialBg, preprandialBg, nonspecefiedBg;
        public final View radioButtons, upgradeOverlay, upgradeOverlayDivider, noItemsView;
        public final Button learnMoreButton;

        public ViewHolder(TextView headerText, TextView subheaderText, CheckBox checkBox, ImageView editIcon, TextView valueText, TextView unitText, RadioButton fastingBg, RadioButton postprandialBg, RadioButton preprandialBg, RadioButton nonspecefiedBg, View radioButtons, TextView showInsulinText, ImageView upgradeOverlayBanner, View upgradeOverlay, Button learnMoreButton, View upgradeOverlayDivider, View noItemsView, TextView noItemsText) {
            this.headerText = headerText;
            this.subheaderText = subheaderText;
            this.checkBox = checkBox;
            this.editIcon = editIcon;
            this.valueText = valueText;
            this.unitText = unitText;
            this.fastingBg = fastingBg;
            this.postprandialBg = postprandialBg;
            this.preprandialBg = preprandialBg;
            this.nonspecefiedBg = nonspecefiedBg;
            this.radioButtons = radioButtons;
            this.showInsulinText = showInsulinText;
            this.upgradeOverlayBanner = upgradeOverlayBanner;
            this.upgradeOverlay = upgradeOverlay;
            this.learnMoreButton = learnMoreButton;
            this.upgradeOverlayDivider = upgradeOverlayDivider;
            this.noItemsView = noItemsView;
            this.noItemsText = noItemsText;
        }
    }
}
