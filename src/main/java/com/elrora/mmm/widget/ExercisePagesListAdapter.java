/*
 * Drives a two-group list screen: a steps group holding a single step counter row, and an exercise
 * group holding one row per planned exercise plus optional add and no-planned-exercises
 * placeholder rows. getInstance builds the default groups and children. After that, update
 * rewrites the step counter item in place, replaces the exercise group's children and asks the
 * list to redraw. Each child row is bound by updateChildRow, which picks a layout variant from the
 * item's id and shows or hides the shared row views to match. The energy unit set by update is
 * kept in a field and read on every later exercise and step counter bind, and check-box mode
 * changes the row count, enabled state and text colours.
 */
package com.elrora.mmm.widget;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrora.data.DataUtils;
import com.elrora.data.Units;
import com.elrora.data.dataholders.MetsRegimeItemDataHolder;
import com.elrora.data.dataholders.NameDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Groups are NameDataHolder entries matched to their children by tag name; children are
 * ExercisePagesListAdapterItem rows whose id string decides how they are drawn and whether they
 * are enabled.
 */
public class ExercisePagesListAdapter extends
        EditableHeaderListAdapter<NameDataHolder, ExercisePagesListAdapter.ExercisePagesListAdapterItem> {

    /**
     * Tag names that key both the group entries and the child map; update and getDefaultItems
     * compare against them with equals.
     */
    public static final String STEPS_GROUP_TAG_NAME = "com.elrora.mmm.widget.ExercisePagesListAdapter.STEPS_GROUP_TAG_NAME";
    public static final String EXERCISE_GROUP_TAG_NAME = "com.elrora.mmm.widget.ExercisePagesListAdapter.EXERCISE_GROUP_TAG_NAME";

    /**
     * Child ids that updateChildRow and isEnabled branch on; an item with any other id is logged
     * and left unbound.
     */
    public static final String STEP_COUNTER_ITEM_ID = "com.elrora.mmm.widget.ExercisePagesListAdapter.STEP_COUNTER_ITEM_ID";
    public static final String EXERCISE_ITEM_ID = "com.elrora.mmm.widget.ExercisePagesListAdapter.EXERCISE_ITEM_ID";
    public static final String ADD_ITEM_ID = "com.elrora.mmm.widget.ExercisePagesListAdapter.ADD_ITEM_ID";
    public static final String NO_PLANNED_EXERCISES_ITEM_ID = "com.elrora.mmm.widget.ExercisePagesListAdapter.NO_PLANNED_EXERCISES_ITEM_ID";

    private static final Logger LOG = LoggerFactory.getLogger(ExercisePagesListAdapter.class);

    /**
     * Single static instances shared by every adapter in the process, so the same object can sit
     * in several exercise lists; for these two rows only the id is ever read.
     */
    private static final ExercisePagesListAdapterItem addExerciseItem = new ExercisePagesListAdapterItem(
            ADD_ITEM_ID, null, 0, 0, 0);
    private static final ExercisePagesListAdapterItem noPlannedExercisesItem = new ExercisePagesListAdapterItem(
            NO_PLANNED_EXERCISES_ITEM_ID, null, 0, 0, 0);

    /**
     * Localised minute label, read once in the constructor and appended to exercise durations.
     */
    private final String minute;
    /**
     * Fixed at construction; these decide which placeholder rows update appends after the
     * exercises.
     */
    private final boolean showAddExerciseItem;
    private final boolean showNoPlannedExercisesItem;
    /**
     * Last non-null unit passed to update, and null until then; while it is null, energies are
     * shown as plain kilocalorie numbers with no decimals and no unit name.
     */
    private UnitDataHolder energyUnit;

    /**
     * Builds the standard adapter with the add row shown and the no-planned row hidden, so the
     * exercise group starts with only the add row and the steps group with one zeroed step counter
     * row.
     */
    public static ExercisePagesListAdapter getInstance(Context context) {
        List<NameDataHolder> groups = getDefaultGroups(context);
        Map<String, List<ExercisePagesListAdapterItem>> items = new HashMap<String, List<ExercisePagesListAdapterItem>>();
        items.put(STEPS_GROUP_TAG_NAME,
                getDefaultItems(context, STEPS_GROUP_TAG_NAME, true, false));
        items.put(EXERCISE_GROUP_TAG_NAME,
                getDefaultItems(context, EXERCISE_GROUP_TAG_NAME, true, false));
        return new ExercisePagesListAdapter(context, groups, items, true, false);
    }

    /**
     * Protected so subclasses can pass other groups, children or placeholder flags; the context
     * must be able to resolve the minute string.
     */
    protected ExercisePagesListAdapter(Context context, List<NameDataHolder> groups,
            Map<String, List<ExercisePagesListAdapterItem>> items,
            boolean showAddExerciseItem, boolean showNoPlannedExercisesItem) {
        super(context, groups, items);
        minute = context.getString(R.string.minute);
        this.showAddExerciseItem = showAddExerciseItem;
        this.showNoPlannedExercisesItem = showNoPlannedExercisesItem;
    }

    /**
     * Only call this once the steps group holds its step counter item, since that item is read
     * back and mutated; exercises must not be null.
     */
    public void update(List<MetsRegimeItemDataHolder> exercises, int stepCount,
            double stepsEnergyKcal, int stepCountGoal, UnitDataHolder energyUnit) {

        // A null unit keeps whatever unit an earlier call set rather than clearing it.
        if (energyUnit != null) {
            this.energyUnit = energyUnit;
        }

        // Takes the flat row directly after the steps group's header position and casts it, so the
        // step counter must stay the first child of the steps group.
        ExercisePagesListAdapterItem stepCounterItem = (ExercisePagesListAdapterItem) getItem(
                getGroupPosition(STEPS_GROUP_TAG_NAME) + 1);
        // The existing item is changed in place, so the steps group itself is never rebuilt.
        stepCounterItem.stepCount = stepCount;
        stepCounterItem.stepsEnergyKcal = stepsEnergyKcal;
        stepCounterItem.stepGoalCount = stepCountGoal;

        // Fresh exercise items are made on every call; nothing carries over from earlier calls
        // except the shared placeholder objects.
        List<ExercisePagesListAdapterItem> exerciseItems = new ArrayList<ExercisePagesListAdapter.ExercisePagesListAdapterItem>(
                exercises.size());
        for (MetsRegimeItemDataHolder exercise : exercises) {
            exerciseItems.add(new ExercisePagesListAdapterItem(EXERCISE_ITEM_ID, exercise, 0, 0, 0));
        }
        if (showAddExerciseItem) {
            exerciseItems.add(addExerciseItem);
        }
        // The placeholder goes in only when nothing else was added. With two exercises it is
        // skipped, and when the add row is shown the list already holds one entry, so it is
        // skipped then too.
        if (showNoPlannedExercisesItem && exerciseItems.size() < 1) {
            exerciseItems.add(noPlannedExercisesItem);
        }

        // Clearing before adding replaces the whole group; notifyDataSetChanged then redraws both
        // the new exercises and the updated step counter.
        clearGroup(EXERCISE_GROUP_TAG_NAME);
        addToGroup(EXERCISE_GROUP_TAG_NAME, exerciseItems);

        notifyDataSetChanged();
    }

    /**
     * Looks up every view the exercise_list_item layout can need once per inflated row;
     * updateChildRow later shows or hides them for each item kind.
     */
    @Override
    protected Object getChildRowViewHolder(View childRow, NameDataHolder groupItem,
            ExercisePagesListAdapterItem childItem) {
        TextView topItem = (TextView) childRow.findViewById(R.id.exercise_list_item_top_item);
        View bottomItem = childRow.findViewById(R.id.exercise_list_item_bottom_item);

        ImageView leftIcon = (ImageView) childRow.findViewById(R.id.exercise_list_item_left_icon);
        TextView leftIconText = (TextView) childRow
                .findViewById(R.id.exercise_list_item_left_icon_text);
        ImageView middleIcon = (ImageView) childRow.findViewById(R.id.exercise_list_item_middle_icon);
        TextView middleIconText = (TextView) childRow
                .findViewById(R.id.exercise_list_item_middle_icon_text);
        ImageView rightIcon = (ImageView) childRow.findViewById(R.id.exercise_list_item_right_icon);
        TextView rightIconText = (TextView) childRow
                .findViewById(R.id.exercise_list_item_right_icon_text);

        ImageView addIcon = (ImageView) childRow.findViewById(R.id.exercise_list_item_add_icon);
        TextView addIconText = (TextView) childRow.findViewById(R.id.exercise_list_item_add_text);

        TextView stepsText = (TextView) childRow
                .findViewById(R.id.exercise_list_item_right_item_right_text);
        ImageView stepsImage = (ImageView) childRow
                .findViewById(R.id.exercise_list_item_right_item_right_icon);
        TextView stepsGoalText = (TextView) childRow
                .findViewById(R.id.exercise_list_item_right_item_left_text);
        ImageView stepsGoalImage = (ImageView) childRow
                .findViewById(R.id.exercise_list_item_right_item_left_icon);

        CheckBox selectedCheckBox = (CheckBox) childRow
                .findViewById(R.id.exercise_list_item_check_box);
        CheckBox doneSwitch = (CheckBox) childRow
                .findViewById(R.id.exercise_list_item_done_switch);

        // The top item becomes the holder's title, and the right-item views become the steps
        // fields.
        return new ViewHolder(topItem, bottomItem, leftIcon, leftIconText, middleIcon,
                middleIconText, rightIcon, rightIconText, addIcon, addIconText, stepsText,
                stepsImage, stepsGoalText, stepsGoalImage, selectedCheckBox, doneSwitch);
    }

    @Override
    protected void updateChildRow(Object viewHolder, NameDataHolder groupItem,
            ExercisePagesListAdapterItem childItem,
            final int position) {
        // Each branch sets visibility for the views it uses, since the same row can be bound to a
        // different kind of item than before.
        ViewHolder holder = (ViewHolder) viewHolder;

        // These two are hidden for every kind of item, including unknown ids.
        holder.stepsText.setVisibility(View.GONE);
        holder.stepsImage.setVisibility(View.GONE);

        // Add row: only the add icon and its text are visible.
        if (childItem.id.equals(ADD_ITEM_ID)) {
            holder.bottomItem.setVisibility(View.GONE);
            holder.title.setVisibility(View.GONE);
            holder.addIcon.setVisibility(View.VISIBLE);
            holder.addIconText.setVisibility(View.VISIBLE);
            holder.addIconText.setText(R.string.exercise_plan_add_exercise_text);
            holder.addIconText.setTextColor(getContext().getResources().getColor(R.color.add_item_text_color));
            holder.stepsGoalText.setVisibility(View.GONE);
            holder.stepsGoalImage.setVisibility(View.GONE);
            holder.selectedCheckBox.setVisibility(View.GONE);
            holder.doneSwitch.setVisibility(View.GONE);
        } else if (childItem.id.equals(NO_PLANNED_EXERCISES_ITEM_ID)) {
            holder.bottomItem.setVisibility(View.GONE);
            holder.title.setVisibility(View.GONE);
            holder.addIcon.setVisibility(View.GONE);
            holder.addIconText.setVisibility(View.VISIBLE);
            holder.addIconText.setText(R.string.exercise_input_page_no_scheduled_exercise_text);
            holder.addIconText.setTextColor(getContext().getResources().getColor(R.color.disabled_text));
            holder.stepsGoalText.setVisibility(View.GONE);
            holder.stepsGoalImage.setVisibility(View.GONE);
            holder.selectedCheckBox.setVisibility(View.GONE);
            holder.doneSwitch.setVisibility(View.GONE);
        } else if (childItem.id.equals(EXERCISE_ITEM_ID)) {
            holder.bottomItem.setVisibility(View.VISIBLE);
            holder.title.setVisibility(View.VISIBLE);
            holder.addIcon.setVisibility(View.GONE);
            holder.addIconText.setVisibility(View.GONE);
            holder.stepsGoalText.setVisibility(View.GONE);
            holder.stepsGoalImage.setVisibility(View.GONE);
            holder.leftIcon.setVisibility(View.VISIBLE);
            holder.middleIcon.setVisibility(View.VISIBLE);
            holder.rightIcon.setVisibility(View.VISIBLE);
            holder.leftIconText.setVisibility(View.VISIBLE);
            holder.middleIconText.setVisibility(View.VISIBLE);
            holder.rightIconText.setVisibility(View.VISIBLE);
            holder.selectedCheckBox.setVisibility(getShowCheckBoxes() ? View.VISIBLE : View.GONE);
            // The title is the name plus the start time, so a name of Run at 07:30 gives "Run,
            // 07:30"; String.valueOf turns a null name into "null".
            holder.title.setText(new StringBuilder(String.valueOf(childItem.metsRegimeItemDataHolder.name)).append(", ")
                    .append(Utils.formatDate("HH:mm", childItem.metsRegimeItemDataHolder.getDate())).toString());
            // The duration is followed by a space and the minute label; 30 with a label of min
            // gives "30 min".
            holder.leftIconText.setText(new StringBuilder(String.valueOf(Utils.formatInteger(childItem.metsRegimeItemDataHolder.duration))).append(" ")
                    .append(minute).toString());
            // Energy is held in kilocalories and converted to the chosen unit, rounded to that
            // unit's decimal count, then followed by the unit's name.
            if (energyUnit != null) {
                holder.middleIconText.setText(new StringBuilder(String.valueOf(Utils.formatValue(DataUtils.convertValue(childItem.metsRegimeItemDataHolder.energyExpenditure, Units.KiloCalorie, energyUnit.getUnit()), energyUnit.getDecimals())))
                        .append(" ").append(energyUnit.getName())
                        .toString());
            } else {
                holder.middleIconText.setText(Utils.formatValue(childItem.metsRegimeItemDataHolder.energyExpenditure, 0));
            }
            holder.stepsText.setTextColor(getContext().getResources().getColor(R.color.enabled_text));
            holder.title.setTextColor(getContext().getResources().getColor(R.color.enabled_text));
            holder.leftIconText.setTextColor(getContext().getResources().getColor(R.color.enabled_text));
            holder.middleIconText.setTextColor(getContext().getResources().getColor(R.color.enabled_text));
            holder.rightIconText.setTextColor(getContext().getResources().getColor(R.color.enabled_text));
            holder.rightIconText.setText(childItem.metsRegimeItemDataHolder.getEnergyIntensityName());
            holder.doneSwitch.setVisibility(View.GONE);
        } else if (childItem.id.equals(STEP_COUNTER_ITEM_ID)) {
            holder.bottomItem.setVisibility(View.VISIBLE);
            holder.title.setVisibility(View.GONE);
            holder.addIcon.setVisibility(View.GONE);
            holder.addIconText.setVisibility(View.GONE);
            holder.stepsGoalText.setVisibility(View.VISIBLE);
            holder.stepsGoalImage.setVisibility(View.VISIBLE);
            holder.leftIcon.setVisibility(View.GONE);
            holder.middleIcon.setVisibility(View.VISIBLE);
            holder.rightIcon.setVisibility(View.GONE);
            holder.leftIconText.setVisibility(View.GONE);
            holder.middleIconText.setVisibility(View.VISIBLE);
            holder.rightIconText.setVisibility(View.GONE);
            holder.selectedCheckBox.setVisibility(View.GONE);
            holder.doneSwitch.setVisibility(View.GONE);
            if (energyUnit != null) {
                holder.middleIconText.setText(new StringBuilder(String.valueOf(Utils.formatValue(DataUtils.convertValue(childItem.stepsEnergyKcal, Units.KiloCalorie, energyUnit.getUnit()), energyUnit.getDecimals()))).append(" ")
                        .append(energyUnit.getName()).toString());
            } else {
                holder.middleIconText.setText(Utils.formatValue(childItem.stepsEnergyKcal, 0));
            }
            // In check-box mode this row's check box is hidden, and its texts switch to the
            // disabled colour to match.
            holder.middleIconText.setTextColor(getContext().getResources()
                    .getColor(getShowCheckBoxes() ? R.color.disabled_text : R.color.enabled_text));
            holder.stepsText.setTextColor(getContext().getResources()
                    .getColor(getShowCheckBoxes() ? R.color.disabled_text : R.color.enabled_text));
            holder.stepsGoalText.setTextColor(getContext().getResources()
                    .getColor(getShowCheckBoxes() ? R.color.disabled_text : R.color.enabled_text));
            holder.stepsGoalText.setText(Utils.formatInteger(childItem.stepCount));
        } else {
            // Unknown ids return before the click listener and checked state are set, so those
            // keep whatever the previous bind left.
            LOG.error("Unable to update child row. Unknown id: '{}'.", childItem.id);
            return;
        }

        // A new listener is set on each bind and captures this row's flat position. A CheckBox has
        // already toggled when onClick runs, so isChecked is the new state passed on to listeners.
        holder.selectedCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = ((CheckBox) v).isChecked();

                LOG.debug("Item @ position {} clicked. Current state is {}.", position,
                        isChecked);

                // The adapter's own selection record is toggled before the item check listeners
                // are notified.
                toggleSelection(position);
                triggerItemCheckListener(position, isChecked);
            }
        });

        // Update the checkbox to reflect the current selection
        holder.selectedCheckBox.setChecked(getSelected(position));
    }

    /**
     * While check boxes are shown, one row fewer than the base count is reported, so the last flat
     * row is not displayed; under the default setup the add row comes last.
     */
    @Override
    public int getCount() {
        return getShowCheckBoxes() ? super.getCount() - 1 : super.getCount();
    }

    /**
     * The steps group comes first and the exercise group second, which fixes their display order.
     */
    protected static List<NameDataHolder> getDefaultGroups(Context context) {
        List<NameDataHolder> groups = new ArrayList<NameDataHolder>(2);
        groups.add(new NameDataHolder(
                context.getString(R.string.exercise_plan_page_step_counter_group_title),
                STEPS_GROUP_TAG_NAME));
        groups.add(new NameDataHolder(
                context.getString(R.string.exercise_plan_page_exercise_group_title),
                EXERCISE_GROUP_TAG_NAME));

        return groups;
    }

    /**
     * Logs and returns an empty list for a null or unknown group, so callers always get a new
     * mutable list.
     */
    protected static List<ExercisePagesListAdapterItem> getDefaultItems(Context context,
            String group, boolean showAddExerciseItem, boolean showNoPlannedExercisesItem) {
        List<ExercisePagesListAdapterItem> items = new ArrayList<ExercisePagesListAdapterItem>();

        if (group != null) {
            if (group.equals(STEPS_GROUP_TAG_NAME)) {
                // The step counter starts at zero steps, zero energy and a zero goal until update
                // fills it in.
                items.add(new ExercisePagesListAdapterItem(STEP_COUNTER_ITEM_ID, null, 0, 0, 0));
            } else if (group.equals(EXERCISE_GROUP_TAG_NAME)) {
                if (showAddExerciseItem) {
                    items.add(addExerciseItem);
                }
                if (showNoPlannedExercisesItem) {
                    items.add(noPlannedExercisesItem);
                }
            } else {
                LOG.error("Unable to create default children. Unknown group: '{}'.", group);
            }
        } else {
            LOG.error("Unable to create default children. Group is null.");
        }

        return items;
    }

    /**
     * Group rows defer to the base adapter. Child rows are disabled in check-box mode, and the
     * no-planned placeholder is never enabled.
     */
    @Override
    public boolean isEnabled(int position) {
        boolean enabled = false;
        if (getItemViewType(position) == ITEM_TYPE_GROUP) {
            enabled = super.isEnabled(position);
        } else {
            ExercisePagesListAdapterItem item = (ExercisePagesListAdapterItem) getItem(position);
            // A null item follows the check-box rule but skips the placeholder check.
            if (item != null) {
                enabled = !getShowCheckBoxes() && !item.id.equals(NO_PLANNED_EXERCISES_ITEM_ID);
            } else {
                enabled = !getShowCheckBoxes();
            }
        }

        return enabled;
    }

    /**
     * Holds a row's views so that binding doesn't repeat the id lookups; every field is final and
     * set once.
     */
    static class ViewHolder {
        public final TextView title;
        public final View bottomItem;
        public final TextView leftIconText;
        public final TextView middleIconText;
        public final TextView rightIconText;
        public final ImageView leftIcon;
        public final ImageView middleIcon;
        public final ImageView rightIcon;
        public final ImageView addIcon;
        public final TextView addIconText;
        public final TextView stepsText;
        public final ImageView stepsImage;
        public final TextView stepsGoalText;
        public final ImageView stepsGoalImage;
        public final CheckBox selectedCheckBox;
        public final CheckBox doneSwitch;

        public ViewHolder(TextView title, View bottomItem, ImageView leftIcon,
                TextView leftIconText, ImageView middleIcon, TextView middleIconText,
                ImageView rightIcon, TextView rightIconText, ImageView addIcon,
                TextView addIconText, TextView stepsText,
                ImageView stepsImage, TextView stepsGoalText, ImageView stepsGoalImage,
                CheckBox selectedCheckBox, CheckBox doneSwitch) {
            this.title = title;
            this.bottomItem = bottomItem;
            this.leftIconText = leftIconText;
            this.middleIconText = middleIconText;
            this.rightIconText = rightIconText;
            this.leftIcon = leftIcon;
            this.middleIcon = middleIcon;
            this.rightIcon = rightIcon;
            this.addIcon = addIcon;
            this.addIconText = addIconText;
            this.stepsText = stepsText;
            this.stepsImage = stepsImage;
            this.stepsGoalText = stepsGoalText;
            this.stepsGoalImage = stepsGoalImage;
            this.selectedCheckBox = selectedCheckBox;
            this.doneSwitch = doneSwitch;
        }
    }

    /**
     * One child row: the id picks the row kind, and every item passes the exercise_list_item
     * layout to its base.
     */
    public static class ExercisePagesListAdapterItem extends HeaderListAdapter.InputControlsExpandableListAdapterItem {
        public final String id;
        /**
         * Set only on exercise rows and null on the step counter and placeholder rows, so only the
         * exercise branch reads it.
         */
        public MetsRegimeItemDataHolder metsRegimeItemDataHolder;
        /**
         * The step fields matter only on the step counter item, and update overwrites them in
         * place.
         */
        public int stepCount;
        public double stepsEnergyKcal;
        public int stepGoalCount;

        public ExercisePagesListAdapterItem(String id, MetsRegimeItemDataHolder metsRegimeItemDataHolder,
                int stepCount, double stepsEnergyKcal, int stepGoalCount) {
            super(R.layout.exercise_list_item);
            this.id = id;
            this.metsRegimeItemDataHolder = metsRegimeItemDataHolder;
            this.stepCount = stepCount;
            this.stepsEnergyKcal = stepsEnergyKcal;
            this.stepGoalCount = stepGoalCount;
        }
    }
}
