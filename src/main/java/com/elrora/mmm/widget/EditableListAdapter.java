/*
 * Tracks which list positions are checked and whether check boxes should show. toggleSelection
 * flips a position through selectView, which stores only checked positions, recomputes the
 * check-box flag and notifies the list. clearSelection empties everything at once.
 */
package com.elrora.mmm.widget;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class EditableListAdapter<T> extends ArrayAdapter<T> {
	public static interface ItemCheckListener {
		void onItemCheckChanged(int position, boolean checked);
	}
	
	/**
	 * Optional; triggerItemCheckListener does nothing while it is null.
	 */
	private ItemCheckListener itemCheckListener = null;
	public void setItemCheckListener(ItemCheckListener itemCheckListener) {
		this.itemCheckListener = itemCheckListener;
	}
	
	private static final Logger LOG = LoggerFactory.getLogger(EditableListAdapter.class);
	/**
	 * Holds only checked positions, because unchecking deletes the entry, so its size is the
	 * checked count.
	 */
	private final SparseBooleanArray selectedPositions;
	private boolean showCheckBoxes = false;
	
	protected EditableListAdapter(Context context, int textViewResourceId, List<T> items) {
		super(context, textViewResourceId, items);
		this.selectedPositions = new SparseBooleanArray();
	}
	
	public final void toggleSelection(int position) {
		// SparseBooleanArray.get returns false for a position never stored, so the first toggle
		// checks it.
		Boolean isChecked = selectedPositions.get(position);
		selectView(position, isChecked == null || !isChecked);
    }
	
	public final void clearSelection() {
		selectedPositions.clear();
		showCheckBoxes = false;
		notifyDataSetChanged();
	}

	protected final boolean getShowCheckBoxes() {
		return showCheckBoxes;
	}
	
	protected final void triggerItemCheckListener(int position, boolean checked) {
		if (itemCheckListener != null) {
			itemCheckListener.onItemCheckChanged(position, checked);
		}
	}

	protected boolean getSelected(int position) {
		Boolean isSelected = selectedPositions.get(position);
		if (isSelected != null)
			return isSelected;
		// Default value.
		return true;
	}
	
	private void selectView(int position, boolean value) {
		LOG.debug("Setting item @ position {} to {}.", position, value ? "checked" : "unchecked");
		
		if (value) {
			selectedPositions.put(position, value);
		} else {
			selectedPositions.delete(position);
		}
		
		// Check boxes stay visible while at least one position is checked and hide when the last
		// one is cleared.
		showCheckBoxes = selectedPositions.size() > 0;
		
		notifyDataSetChanged();
	}
}
