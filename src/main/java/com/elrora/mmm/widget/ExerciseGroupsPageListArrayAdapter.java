/*
 * Builds a two-section list adapter: most-used exercise items and exercise groups, each under its
 * own header. getInstance wraps both inputs in one item type and maps them by the headers' tag
 * names before calling the private constructor. updateChildRow then styles each row by the header
 * it belongs to, and isEnabled keeps the placeholder row from being selectable.
 */
package com.elrora.mmm.widget;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrora.data.dataholders.MetsItemDataDataHolder;
import com.elrora.data.dataholders.NameDataHolder;
import com.elrora.data.dataholders.PrimaryKeyDataHolder;
import com.elrora.mmm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExerciseGroupsPageListArrayAdapter  extends HeaderListAdapter<NameDataHolder, ExerciseGroupsPageListArrayAdapter.ExerciseGroupsPageListArrayAdapterItem> {
	// Public Constants
	// -----------------------------------------------------------------------------------------------------------------
	public static final String MOST_USED_ITEMS_GROUP_TAG_NAME = "com.elrora.mmm.widget.ExerciseGroupsPageListArrayAdapter.MOST_USED_ITEMS_GROUP_TAG_NAME";
	/**
	 * These tag names tie headers to their child lists and mark the placeholder row;
	 * updateChildRow and isEnabled compare against them.
	 */
	public static final String GROUPS_GROUP_TAG_NAME = "com.elrora.mmm.widget.ExerciseGroupsPageListArrayAdapter.GROUPS_GROUP_TAG_NAME";
	public static final String NO_EXERCISES_ITEM_TAG_NAME = "com.elrora.mmm.widget.ExerciseGroupsPageListArrayAdapter.NO_EXERCISES_ITEM_TAG_NAME";

	// Public Methods
	// -----------------------------------------------------------------------------------------------------------------
	public static ExerciseGroupsPageListArrayAdapter getInstance(Context context, 
			List<PrimaryKeyDataHolder> exerciseGroups, List<MetsItemDataDataHolder> mostUsedMetsItems) {
		final List<NameDataHolder> groups = new ArrayList<NameDataHolder>(2);
		final Map<String, List<ExerciseGroupsPageListArrayAdapterItem>> items = new HashMap<String, List<ExerciseGroupsPageListArrayAdapterItem>>(2);
		final List<ExerciseGroupsPageListArrayAdapterItem> mostUsedItems = new ArrayList<ExerciseGroupsPageListArrayAdapterItem>();
		final List<ExerciseGroupsPageListArrayAdapterItem> groupsItems = new ArrayList<ExerciseGroupsPageListArrayAdapterItem>();
		
		groups.add(new NameDataHolder(context.getString(R.string.met_most_used_used), MOST_USED_ITEMS_GROUP_TAG_NAME));
		groups.add(new NameDataHolder(context.getString(R.string.exercise_groups_page_group_title), GROUPS_GROUP_TAG_NAME));
		
		// Add the most-used exercises.
		if (mostUsedMetsItems != null && mostUsedMetsItems.size() >= 1) {
			for (MetsItemDataDataHolder mi : mostUsedMetsItems) {
				mostUsedItems.add(new ExerciseGroupsPageListArrayAdapterItem(mi));
			}
		}
		else {
			// A null or empty most-used list gets one placeholder row with an empty id, a
			// no-exercises text and the placeholder tag, so this section is never empty.
			mostUsedItems.add(new ExerciseGroupsPageListArrayAdapterItem(
					new MetsItemDataDataHolder("", context.getString(R.string.exercise_groups_page_no_exercises_text), NO_EXERCISES_ITEM_TAG_NAME)));
		}
		
		// Add exercise groups.	
		if (exerciseGroups != null && exerciseGroups.size() > 0) {
			// Each group becomes the same item type as the exercises, copying id, name and tag. A
			// null or empty group list leaves this section with no rows.
			for (PrimaryKeyDataHolder mg : exerciseGroups) {
				groupsItems.add(new ExerciseGroupsPageListArrayAdapterItem(
						new MetsItemDataDataHolder(mg.id, mg.name, mg.tagName)));
			}
		}
		
		// The keys match the header tag names added above, which is how each child list is tied to
		// its header.
		items.put(MOST_USED_ITEMS_GROUP_TAG_NAME, mostUsedItems);
		items.put(GROUPS_GROUP_TAG_NAME, groupsItems);
		
		return new ExerciseGroupsPageListArrayAdapter(context, groups, items);
	}
	
	public static class ExerciseGroupsPageListArrayAdapterItem extends HeaderListAdapter.InputControlsExpandableListAdapterItem{
		public final MetsItemDataDataHolder item;
		
		public ExerciseGroupsPageListArrayAdapterItem(MetsItemDataDataHolder item) {
			// Every item uses the same row layout, so both sections share one view holder type.
			super(R.layout.mets_list_item);
			this.item = item;
		}
	}
	
	// Overrides and Interface Implementations
	// -----------------------------------------------------------------------------------------------------------------
	private ExerciseGroupsPageListArrayAdapter(Context context, List<NameDataHolder> parentItems, Map<String, List<ExerciseGroupsPageListArrayAdapterItem>> childItems) {
		super(context, parentItems, childItems);
	}
	
	@Override
	protected Object getChildRowViewHolder(View childRowView, NameDataHolder parentItem, ExerciseGroupsPageListArrayAdapterItem childItem) {
		// Looks up the text view and both image views once so that updateChildRow can reuse them.
		return new ViewHolder((TextView) childRowView.findViewById(R.id.mets_list_item_text),
				(ImageView) childRowView.findViewById(R.id.mets_list_item_select),
				(ImageView) childRowView.findViewById(R.id.mets_list_item_energy));
	}
	
	@Override
	protected void updateChildRow(Object viewHolder, NameDataHolder parentItem, ExerciseGroupsPageListArrayAdapterItem childItem, int childPos) {
		final ViewHolder holder = (ViewHolder) viewHolder;
		
		// Most-used rows hide the select image and show the circle image, except the placeholder,
		// which hides the circle and uses its own text colour. Group rows show the select image
		// and hide the circle. Each branch sets both images and the colour, so the result never
		// depends on what the row showed before.
		if (MOST_USED_ITEMS_GROUP_TAG_NAME.equals(parentItem.tagName)) {
			holder.selectImageView.setVisibility(View.GONE);
			
			if (childItem.item.tagName.equals(NO_EXERCISES_ITEM_TAG_NAME)) {
				holder.circleImageView.setVisibility(View.GONE);
				holder.nameTextView.setTextColor(getContext().getResources().getColor(R.color.no_exercises_item_text_color));
			}
			else {
				holder.circleImageView.setVisibility(View.VISIBLE);
				holder.nameTextView.setTextColor(getContext().getResources().getColor(R.color.exercise_list_item_text_color));
			}
		}
		else {
			holder.selectImageView.setVisibility(View.VISIBLE);
			holder.circleImageView.setVisibility(View.GONE);
			holder.nameTextView.setTextColor(getContext().getResources().getColor(R.color.exercise_list_item_text_color));
		}
		
		holder.nameTextView.setText(childItem.item.name);
	}

	@Override
	public boolean isEnabled(int position) {
		// Headers keep the base behaviour; only the placeholder child is disabled, so it cannot be
		// clicked like a real exercise.
		final int itemType = getItemViewType(position);
		if (itemType == ITEM_TYPE_GROUP) {
			// Group views use the default behaviour.
			return super.isEnabled(position);
		}
		else {
			final ExerciseGroupsPageListArrayAdapterItem item = (ExerciseGroupsPageListArrayAdapterItem) getItem(position);
			// A null item falls through to the base behaviour.
			if (item != null && NO_EXERCISES_ITEM_TAG_NAME.equals(item.item.tagName)) {
				return false;
			}
		}
		
		return super.isEnabled(position);
	}
	
	// ViewHolder.
	// -----------------------------------------------------------------------------------------------------------------
	static class ViewHolder {
		public final TextView nameTextView;
		public final ImageView selectImageView;
		public final ImageView circleImageView;
		
		public ViewHolder(TextView nameTextView, ImageView selectImageView, ImageView circleImageView) {
			this.nameTextView = nameTextView;
			this.selectImageView = selectImageView;
			this.circleImageView = circleImageView;
		}
	}
}
