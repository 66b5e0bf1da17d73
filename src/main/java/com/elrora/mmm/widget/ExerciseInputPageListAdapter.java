/*
 * Builds the exercise-input list on top of ExercisePagesListAdapter, with one group for step
 * counting and one for exercises. Row binding adds the step counter figures, a "done" switch for
 * scheduled exercises and, in check-box mode, greyed text for scheduled rows with check boxes only
 * on unscheduled ones. Toggling a switch is passed to an OnItemCheckedListener along with the row
 * position. Step figures are written into the step counter item by updateSteps, which then redraws
 * the list. Exercise rows are only enabled once they have a measure event id.
 */
package com.elrora.mmm.widget;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;

import com.elrora.data.dataholders.NameDataHolder;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.listener.OnItemCheckedListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExerciseInputPageListAdapter
        extends ExercisePagesListAdapter {

    private final OnItemCheckedListener onItemCheckedListener;

    /**
     * Factory that fills the default groups and each group's default child items before calling
     * the private constructor, so callers always get an adapter whose child map holds both the
     * steps and exercise keys.
     */
    public static ExerciseInputPageListAdapter getInstance(
            final Context context,
            OnItemCheckedListener onItemCheckedListener) {

        List<NameDataHolder> groups = getDefaultGroups(context);
        // Child lists are keyed by the same group tag strings that getGroupPosition and the row id
        // checks use later, so these strings must match exactly.
        Map<String, List<ExercisePagesListAdapterItem>> childs = new HashMap<String, List<ExercisePagesListAdapterItem>>();

        childs.put(
                "com.elrora.mmm.widget.ExercisePagesListAdapter.STEPS_GROUP_TAG_NAME",
                getDefaultItems(
                        context,
                        "com.elrora.mmm.widget.ExercisePagesListAdapter.STEPS_GROUP_TAG_NAME",
                        false,
                        true));

        childs.put(
                "com.elrora.mmm.widget.ExercisePagesListAdapter.EXERCISE_GROUP_TAG_NAME",
                getDefaultItems(
                        context,
                        "com.elrora.mmm.widget.ExercisePagesListAdapter.EXERCISE_GROUP_TAG_NAME",
                        false,
                        true));

        return new ExerciseInputPageListAdapter(
                context,
                groups,
                childs,
                onItemCheckedListener);
    }

    /**
     * Private, so instances come only from getInstance with a filled child map; the listener may
     * be null.
     */
    private ExerciseInputPageListAdapter(
            final Context context,
            final List<NameDataHolder> groups,
            final Map<String, List<ExercisePagesListAdapterItem>> childs,
            OnItemCheckedListener onItemCheckedListener) {

        super(
                context,
                groups,
                childs,
                false,
                true);

        this.onItemCheckedListener = onItemCheckedListener;
    }

    @Override
    public int getCount() {

        // In check-box mode the row count grows by one beyond what the base adapter reports.
        return this.getShowCheckBoxes() ? super.getCount() + 1 : super.getCount();
    }

    /**
     * Updates the step counter element with the supplied values
     */
    public void updateSteps(int steps, double kcalFromSteps) {

        // The step counter is read as the row right after the steps group header; the cast fails
        // if that row holds another type.
        ExercisePagesListAdapterItem stepCounterItem = (ExercisePagesListAdapterItem) this.getItem(this.getGroupPosition("com.elrora.mmm.widget.ExercisePagesListAdapter.STEPS_GROUP_TAG_NAME") + 1);

        stepCounterItem.stepCount = steps;
        stepCounterItem.stepsEnergyKcal = kcalFromSteps;

        // The item is changed in place, so the list must be told to rebind its rows to show the
        // new values.
        this.notifyDataSetChanged();
    }

    @Override
    protected void updateChildRow(Object parent, final NameDataHolder group, final ExercisePagesListAdapterItem value, final int position) {

        super.updateChildRow(parent, group, value, position);

        ViewHolder holder = (ViewHolder) parent;

        // The old listener is dropped first because rows are recycled and setChecked below would
        // otherwise fire a callback for another row's position.
        holder.doneSwitch.setOnCheckedChangeListener(null);

        if (value.id.equals("com.elrora.mmm.widget.ExercisePagesListAdapter.STEP_COUNTER_ITEM_ID")) {

            holder.stepsImage.setVisibility(View.VISIBLE);
            holder.stepsText.setVisibility(View.VISIBLE);
            holder.stepsText.setText(Utils.formatInteger(value.stepCount));
            holder.stepsGoalText.setText(Utils.formatInteger(value.stepGoalCount));
        } else if (value.id.equals("com.elrora.mmm.widget.ExercisePagesListAdapter.EXERCISE_ITEM_ID")) {

            // An empty regime id marks an exercise that is not on a schedule; these rows get no
            // switch.
            boolean isNotScheduledExercise = value.metsRegimeItemDataHolder.metsRegimeId.equals("");

            holder.doneSwitch.setVisibility(
                    !isNotScheduledExercise ? View.VISIBLE : View.GONE);

            // The switch shows "done" when a measure event id is set, so an empty id means not yet
            // logged.
            holder.doneSwitch.setChecked(!"".equals(value.metsRegimeItemDataHolder.getMeasureEventId()));

            // In check-box mode the switch is locked and scheduled rows are greyed, leaving only
            // unscheduled rows selectable.
            if (this.getShowCheckBoxes()) {

                holder.doneSwitch.setEnabled(false);

                holder.title.setTextColor(this.getContext().getResources().getColor(isNotScheduledExercise ? R.color.enabled_text : R.color.disabled_text));
                holder.leftIconText.setTextColor(this.getContext().getResources().getColor(isNotScheduledExercise ? R.color.enabled_text : R.color.disabled_text));
                holder.middleIconText.setTextColor(this.getContext().getResources().getColor(isNotScheduledExercise ? R.color.enabled_text : R.color.disabled_text));
                holder.rightIconText.setTextColor(this.getContext().getResources().getColor(isNotScheduledExercise ? R.color.enabled_text : R.color.disabled_text));

                holder.selectedCheckBox.setVisibility(
                        this.getShowCheckBoxes() && isNotScheduledExercise ? View.VISIBLE : View.GONE);
            } else {

                holder.doneSwitch.setEnabled(true);
            }
        }

        holder.doneSwitch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        // The listener removes itself after the first change, so each bind reports
                        // at most one toggle until the row is bound again.
                        buttonView.setOnCheckedChangeListener(null);

                        if (onItemCheckedListener != null) {

                            onItemCheckedListener.onItemCheckedChanged(
                                    ExerciseInputPageListAdapter.this,
                                    position,
                                    isChecked);
                        }
                    }
                });
    }

    @Override
    public boolean isEnabled(int position) {

        // Group headers fall straight through to the base rule.
        if (this.getItemViewType(position) != ITEM_TYPE_GROUP) {

            ExercisePagesListAdapterItem item = (ExercisePagesListAdapterItem) this.getItem(position);
            if (item != null
                    && "com.elrora.mmm.widget.ExercisePagesListAdapter.EXERCISE_ITEM_ID".equals(item.id)) {

                // An exercise row is clickable only when the base adapter allows it and a measure
                // event id exists; with an empty id the row stays disabled.
                return super.isEnabled(position)
                        && !"".equals(item.metsRegimeItemDataHolder.getMeasureEventId());
            }
        }

        return super.isEnabled(position);
    }
}
