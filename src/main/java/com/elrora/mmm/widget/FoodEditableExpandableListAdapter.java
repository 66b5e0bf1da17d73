package com.elrora.mmm.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.elrora.data.dataholders.FoodItemDishMealDataHolder;
import com.elrora.data.dataholders.NameDataHolder;
import com.elrora.mmm.R;
import com.elrora.mmm.listener.IEditableExpandableListAdapter;
import com.elrora.mmm.listener.OnChildCheckedChangeListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Food expandable list adapter that allows for multiple selection of
 * children.
 */
public abstract class FoodEditableExpandableListAdapter<T extends NameDataHolder>
		extends FoodExpandableListAdapter<T> implements
		IEditableExpandableListAdapter {
	/**
	 * Kept equal to "at least one child is selected"; only selectView and clearSelection change
	 * it.
	 */
	private boolean showCheckBoxes = false;
	/**
	 * Keys are packed child positions from ExpandableListView, not items. Only selected children
	 * are stored, each with the value true, so a missing key means unselected.
	 */
	private final Map<Long, Boolean> selectedPackedPositions = new HashMap<Long, Boolean>();
	private OnChildCheckedChangeListener itemCheckListener = null;

	/**
	 * Class constructor
	 * 
	 * @param context
	 * @param groups
	 * @param items
	 */
	protected FoodEditableExpandableListAdapter(Context context,
			List<T> groups,
			Map<String, List<FoodItemDishMealDataHolder>> items) {
		super(context, groups, items);
	}

	@Override
	public void setItemCheckListener(OnChildCheckedChangeListener l) {
		this.itemCheckListener = l;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {

		T group = (T) getGroup(groupPosition);

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);

			// Inflated without a parent. The tag set below holds the TextView itself rather than a
			// holder object.
			convertView = inflater.inflate(R.layout.non_expandable_list_group_item,
					null);

			TextView tv = (TextView)convertView.findViewById(R.id.non_expandable_list_group_item_text);

			convertView.setTag(tv);
		}

		TextView holder = (TextView)convertView.getTag();

		holder.setText(group.name);

		return convertView;
	}

	/**
	 * Toggles the selection of the child at the inputted packed position.
	 * 
	 * @param packedPosition
	 */
	public final void toggleSelection(long packedPosition) {
		// A missing entry counts as unselected, so the first toggle of a child selects it.
		Boolean selected = selectedPackedPositions.get(packedPosition);
		selectView(packedPosition, selected == null || !selected);
	}

	@Override
	public void clearSelection() {
		selectedPackedPositions.clear();
		// Emptying the map ends selection mode, so the check boxes are hidden as well.
		this.showCheckBoxes = false;
		notifyDataSetChanged();
	}

	/**
	 * Return true if check boxes are to be shown, which is the case while at
	 * least one item is selected. Otherwise the UI is in normal mode.
	 * 
	 * @return
	 */
	protected final boolean getShowCheckBoxes() {
		return this.showCheckBoxes;
	}

	/**
	 * Selects or deselects a child View
	 * 
	 * @param packedPosition
	 * @param selected
	 */
	private void selectView(long packedPosition, boolean selected) {

		if (selected) {
			selectedPackedPositions.put(packedPosition, selected);
		}
		else {
			selectedPackedPositions.remove(packedPosition);
		}

		// Check boxes stay visible while any child is selected and disappear when the last one is
		// deselected.
		this.showCheckBoxes = selectedPackedPositions.size() > 0;
		// Redraws so rows pick up the new check state and check box visibility.
		notifyDataSetChanged();
	}

	/**
	 * Triggers the item check listener of this adapter.
	 */
	protected final void triggerItemCheckListener(int groupPosition, int childPosition,
			boolean isChecked) {
		if (this.itemCheckListener != null) {
			this.itemCheckListener.onChildCheckedChanged(groupPosition, childPosition,
					isChecked);
		}
	}

	/**
	 * Returns true if the child at the inputted position is selected.
	 */
	protected boolean getSelected(int groupPosition, int childPosition) {
		long packedPosition = ExpandableListView.getPackedPositionForChild(groupPosition,
				childPosition);

		Boolean selected = selectedPackedPositions.get(packedPosition);

		// Presence alone means selected, since deselected children are removed rather than stored
		// as false.
		return !(selected == null);
	}
}
