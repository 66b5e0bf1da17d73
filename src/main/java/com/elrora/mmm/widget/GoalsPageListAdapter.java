/*
 * Builds a list with one header and three goal rows (weight, blood glucose and exercise), and
 * rewrites the rows' texts whenever new goal values arrive. getInstance creates the group and its
 * rows with placeholder "-" texts. The constructor loads one icon per row tag into a map keyed by
 * that tag. update finds the three rows by tag, sets their top and bottom strings and enabled
 * flags from the passed values, then notifies the list. When the list redraws, updateChildRow
 * copies those fields into each row's views through the ViewHolder built by getChildRowViewHolder.
 */
package com.elrora.mmm.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrora.data.DataUtils;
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

public class GoalsPageListAdapter extends HeaderListAdapter<NameDataHolder, GoalsPageListAdapter.GoalsPageListAdapterItem> {

	private static final Logger LOG = LoggerFactory.getLogger(GoalsPageListAdapter.class);

	public static final String WEIGHT_GOAL_TAG_NAME = "WEIGHT_GOAL_TAG_NAME";
	public static final String BG_GOAL_TAG_NAME = "BG_GOAL_TAG_NAME";
	public static final String EXERCISE_PLAN_TAG_NAME = "EXERCISE_PLAN_TAG_NAME";
	private static final String GROUP_TAG_NAME = "GROUP_TAG_NAME";

	/**
	 * The rows are stored under GROUP_TAG_NAME, the same tag given to the group, because the base
	 * class fetches each group's children with items.get(group.tagName). A different key would
	 * pass null to addAll, which throws a NullPointerException.
	 */
	public static GoalsPageListAdapter getInstance(Context context) {
		final List<NameDataHolder> groups = new ArrayList<NameDataHolder>(1);
		final Map<String, List<GoalsPageListAdapterItem>> items = new HashMap<String, List<GoalsPageListAdapterItem>>();

		final List<GoalsPageListAdapterItem> rows = new ArrayList<GoalsPageListAdapterItem>(3);
		groups.add(new NameDataHolder(context.getString(R.string.goals_page_title), GROUP_TAG_NAME));

		// Every row starts disabled, with "-" put into each template so the list shows text before
		// the first update call.
		rows.add(new GoalsPageListAdapterItem(R.layout.goals_page_list_item, WEIGHT_GOAL_TAG_NAME, TextUtils.expandTemplate(context.getString(R.string.wlp_weight_goal), "-"), TextUtils
				.expandTemplate(context.getText(R.string.wlp_week_weight), "-"), false));
		// The blood glucose control template takes two values, a value and a unit, so it gets "-"
		// and an empty unit here.
		rows.add(new GoalsPageListAdapterItem(R.layout.goals_page_list_item, BG_GOAL_TAG_NAME, context.getText(R.string.wlp_my_blood_glucose), TextUtils.expandTemplate(context
				.getText(R.string.wlp_goal_control), "-", ""), false));
		rows.add(new GoalsPageListAdapterItem(R.layout.goals_page_list_item, EXERCISE_PLAN_TAG_NAME, TextUtils.expandTemplate(context.getText(R.string.wlp_exercises), "-"),
				TextUtils.expandTemplate(context.getText(R.string.wlp_stepcounter), "-"), false));
		items.put(GROUP_TAG_NAME, rows);
		return new GoalsPageListAdapter(context, groups, items);
	}

	/**
	 * Icons are keyed by row tag, filled once by loadDrawables and read in updateChildRow.
	 */
	private Map<String, Drawable> icons;

	private GoalsPageListAdapter(Context context, List<NameDataHolder> groups, Map<String, List<GoalsPageListAdapterItem>> items) {
		super(context, groups, items);
		icons = new HashMap<String, Drawable>();
		// loadDrawables writes into icons, so it must run after the map is created on the line
		// above.
		loadDrawables(context);
	}

	/**
	 * Changes the row items in place and then redraws. All three tagged rows must be in the list,
	 * because their fields are set below without any null check. The weight values use the
	 * decimals and name of weightUnit, and bgControlGoal uses those of percentUnit.
	 */
	public void update(UnitDataHolder weightUnit, UnitDataHolder percentUnit, double goalWeight, double weekRateWeight, double exercisesCount, double stepCounterCount, double bgControlGoal,
			boolean weightGoalEnabled, boolean bgControlGoalEnabled) {

		GoalsPageListAdapterItem weightItem = null;
		GoalsPageListAdapterItem bgItem = null;
		GoalsPageListAdapterItem exerciseItem = null;

		// Only child positions are checked, so the group header, which is a NameDataHolder and not
		// a row item, is never cast.
		for (int i = 0; i < this.getCount(); i++) {
			if (this.getItemViewType(i) == HeaderListAdapter.ITEM_TYPE_CHILD) {
				GoalsPageListAdapterItem item = (GoalsPageListAdapterItem) this.getItem(i);
				if (item.tagName.equals(WEIGHT_GOAL_TAG_NAME)) {
					weightItem = item;
				} else if (item.tagName.equals(BG_GOAL_TAG_NAME)) {
					bgItem = item;
				} else if (item.tagName.equals(EXERCISE_PLAN_TAG_NAME)) {
					exerciseItem = item;
				}
			}
		}

		weightItem.enabled = weightGoalEnabled;
		if (weightGoalEnabled) {
			// A weekly rate of zero (tested with DataUtils.doubleEquals, not ==) selects the
			// maintain-weight text. Any other rate shows the goal on top and the weekly rate
			// below, each formatted with the unit's decimals, then a space and the unit name.
			if (DataUtils.doubleEquals(weekRateWeight, 0.0)) {
				weightItem.topString = TextUtils.expandTemplate(this.getContext().getString(R.string.wlp_maintain_weight),
						Utils.formatValue(goalWeight, weightUnit.getDecimals()) + " " + weightUnit.getName());
				// A null bottom string makes updateChildRow hide the bottom line.
				weightItem.bottomString = null;
			} else {
				weightItem.topString = TextUtils.expandTemplate(this.getContext().getString(R.string.wlp_weight_goal),
						Utils.formatValue(goalWeight, weightUnit.getDecimals()) + " " + weightUnit.getName());
				weightItem.bottomString = TextUtils.expandTemplate(this.getContext().getText(R.string.wlp_week_weight),
						Utils.formatValue(weekRateWeight, weightUnit.getDecimals()) + " " + weightUnit.getName());
			}
		} else {
			// When the weight goal is disabled, the "disabled" text takes the place of the goal
			// value in the same template.
			weightItem.topString = TextUtils.expandTemplate(this.getContext().getText(R.string.wlp_weight_goal), this.getContext().getText(R.string.disabled));
			weightItem.bottomString = null;
		}

		bgItem.enabled = bgControlGoalEnabled;
		if (bgControlGoalEnabled) {
			bgItem.topString = this.getContext().getText(R.string.wlp_my_blood_glucose);
			bgItem.bottomString = TextUtils.expandTemplate(this.getContext().getText(R.string.wlp_goal_control), Utils.formatValue(bgControlGoal, percentUnit.getDecimals()),
					percentUnit.getName());
		} else {
			bgItem.topString = this.getContext().getText(R.string.wlp_my_blood_glucose);
			// The empty second value leaves out the unit after the "disabled" text.
			bgItem.bottomString = TextUtils.expandTemplate(this.getContext().getText(R.string.wlp_goal_control), this.getContext().getText(R.string.disabled), "");
		}

		// The exercise row is always enabled. The int casts cut off any fraction, so 3.9 exercises
		// shows as 3.
		exerciseItem.enabled = true;
		exerciseItem.topString = TextUtils.expandTemplate(this.getContext().getText(R.string.wlp_exercises), Utils.formatInteger((int) exercisesCount));
		exerciseItem.bottomString = TextUtils.expandTemplate(this.getContext().getText(R.string.wlp_stepcounter), Utils.formatInteger((int) stepCounterCount));

		// Makes the list call getView again so the changed strings reach the row views.
		this.notifyDataSetChanged();
	}

	/**
	 * Runs once for each inflated child row. The base getView stores the result as the view's tag
	 * and passes it back to updateChildRow when it reuses the view.
	 */
	@Override
	protected Object getChildRowViewHolder(View iconTextRow, NameDataHolder groupItem, GoalsPageListAdapterItem item) {
		return new ViewHolder((ImageView) iconTextRow.findViewById(R.id.goals_page_list_item_icon), (TextView) iconTextRow.findViewById(R.id.goals_page_list_item_top_text),
				(TextView) iconTextRow.findViewById(R.id.goals_page_list_item_bottom_text));
	}

	@Override
	protected void updateChildRow(Object viewHolder, NameDataHolder groupItem, GoalsPageListAdapterItem item, int position) {
		final ViewHolder holder = (ViewHolder) viewHolder;

		// Only the three known tags are drawn. For any other tag the error is logged and the row
		// view keeps whatever it last showed.
		if (item.tagName.equals(WEIGHT_GOAL_TAG_NAME) || item.tagName.equals(BG_GOAL_TAG_NAME) || item.tagName.equals(EXERCISE_PLAN_TAG_NAME)) {
			holder.icon.setImageDrawable(icons.get(item.tagName));
			holder.topText.setText(item.topString);
			// The bottom text is set back to VISIBLE in the else branch because a reused view may
			// have been hidden for an earlier row.
			if (item.bottomString == null)
				holder.bottomText.setVisibility(View.GONE);
			else {
				holder.bottomText.setVisibility(View.VISIBLE);
				holder.bottomText.setText(item.bottomString);
			}

			// Both lines share one color, chosen by the item's enabled flag.
			holder.topText.setTextColor(this.getContext().getResources().getColor(item.enabled ? R.color.enabled_text : R.color.disabled_text));
			holder.bottomText.setTextColor(this.getContext().getResources().getColor(item.enabled ? R.color.enabled_text : R.color.disabled_text));

		} else {
			LOG.error("Unable to update child row. Unknown tag name: '{}'.", item.tagName);
		}
	}

	private void loadDrawables(Context context) {
		final Resources res = context.getResources();

		icons.put(WEIGHT_GOAL_TAG_NAME, res.getDrawable(R.drawable.goals_symbol_weight));
		icons.put(BG_GOAL_TAG_NAME, res.getDrawable(R.drawable.goals_symbol_bg));
		icons.put(EXERCISE_PLAN_TAG_NAME, res.getDrawable(R.drawable.goals_symbol_exercise));
	}

	/**
	 * Holds the row's views so each redraw skips findViewById.
	 */
	static class ViewHolder {
		public final ImageView icon;
		public final TextView topText;
		public final TextView bottomText;

		public ViewHolder(ImageView icon, TextView topText, TextView bottomText) {
			this.icon = icon;
			this.topText = topText;
			this.bottomText = bottomText;
		}
	}

	/**
	 * tagName picks both the icon and the branch taken in update. The fields are public and
	 * mutable so update can change them in place before notifying the list.
	 */
	public static class GoalsPageListAdapterItem extends HeaderListAdapter.InputControlsExpandableListAdapterItem {

		public CharSequence tagName;
		public CharSequence topString;
		public CharSequence bottomString;
		public boolean enabled;

		public GoalsPageListAdapterItem(int layoutResourceId, String tagName, CharSequence topString, CharSequence bottomString, boolean enabled) {
			super(layoutResourceId);
			this.tagName = tagName;
			this.topString = topString;
			this.bottomString = bottomString;
			this.enabled = enabled;
		}
	}
}
