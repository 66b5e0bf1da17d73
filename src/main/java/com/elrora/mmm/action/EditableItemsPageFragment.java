/*
 * Provides the fragment form of the editable selection, keyed by list positions rather than items.
 * Adapter check callbacks reach onItemSelect, which toggles a position and starts or finishes the
 * action mode through the hosting activity. Creating the mode registers this fragment as the
 * adapter's check listener; destroying it unregisters the listener and clears the adapter's
 * selection. Menu clicks turn the stored positions into items with getItem and pass a new list to
 * performSelectedActionOnItems.
 */
package com.elrora.mmm.action;

import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.elrora.mmm.R;
import com.elrora.mmm.widget.EditableHeaderListAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class EditableItemsPageFragment<S, T, U> extends DataLoaderFragment<T, U> implements ActionMode.Callback, EditableHeaderListAdapter.ItemCheckListener {

	/**
	 * Selected adapter positions, kept in the order they were checked.
	 */
	private final List<Integer> editItemPosition = new ArrayList<Integer>();
	private ActionMode actionMode = null;
	
	protected abstract EditableItemsPage.EditActions getSupportedEditActions();
	protected abstract void performSelectedActionOnItems(List<S> items, EditableItemsPage.EditActions selectedAction);
	protected abstract void setAdapterItemCheckListener(EditableHeaderListAdapter.ItemCheckListener listener);
	protected abstract void clearAdapterSelection();
	protected abstract S getItem(int position);
	
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		boolean result = false;
		
		final EditableItemsPage.EditActions supportedActions = this.getSupportedEditActions();
		if (supportedActions != null) {
			MenuInflater menuInflater = getActivity().getMenuInflater();
			menuInflater.inflate(R.menu.edit_action_bar_menu, menu);
			menu.findItem(R.id.edit_action_bar_menu_remove).setVisible(supportedActions.canRemove());
			menu.findItem(R.id.edit_action_bar_menu_edit).setVisible(supportedActions.canEdit());
			// Check callbacks are received only while the mode exists.
			this.setAdapterItemCheckListener(this);
			result = true;
		}
		return result;
	}

	/**
	 * The menu is never changed after creation, so edit stays visible however many rows are
	 * checked.
	 */
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// The position list is cleared here as well as the adapter's own check state, so both
		// agree after the mode ends.
		this.editItemPosition.clear();
		this.actionMode = null;
		this.setAdapterItemCheckListener(null);
		this.clearAdapterSelection();
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		boolean result = true;
		final EditableItemsPage.EditActions supportedActions = this.getSupportedEditActions();
		if (supportedActions != null) {
			switch (item.getItemId()) {
			case R.id.edit_action_bar_menu_remove:
				if (supportedActions.canRemove()) {
					// Positions are resolved to items at click time, in selection order, into a
					// new list that the subclass keeps after finish clears editItemPosition.
					final List<S> items = new ArrayList<S>(this.editItemPosition.size());
					for (Integer pos : this.editItemPosition) {
						items.add(this.getItem(pos.intValue()));
					}
					performSelectedActionOnItems(items, EditableItemsPage.EditActions.Remove);
					mode.finish();
				} else
					result = false;
				break;
			case R.id.edit_action_bar_menu_edit:
				if (supportedActions.canEdit()) {
					final List<S> items = new ArrayList<S>(this.editItemPosition.size());
					for (Integer pos : this.editItemPosition) {
						items.add(this.getItem(pos.intValue()));
					}
					performSelectedActionOnItems(items, EditableItemsPage.EditActions.Edit);
					mode.finish();
				} else
					result = false;
				break;
			default:
				result = false;
				break;
			}
		} else
			result = false;

		return result;
	}

	@Override
	public void onItemCheckChanged(int position, boolean value) {
		this.onItemSelect(position);
	}

	protected final void onItemSelect(int position) {
		// Integer.valueOf makes remove take the object overload, so it removes the value rather
		// than the element at that index.
		if (this.editItemPosition.contains(position))
			this.editItemPosition.remove(Integer.valueOf(position));
		else
			this.editItemPosition.add(Integer.valueOf(position));
		
		if (this.editItemPosition.size() > 0 && this.actionMode == null)
			this.actionMode = this.getActivity().startActionMode(EditableItemsPageFragment.this);
		else if (this.editItemPosition.size() < 1 && this.actionMode != null)
			this.actionMode.finish();
		
		if (this.actionMode != null) {
			this.actionMode.setTitle(TextUtils.expandTemplate(getText(R.string.edit_action_bar_menu_title), Integer.toString(this.editItemPosition.size())));
		}
	}
	
	/**
	 * Finishing runs onDestroyActionMode, which clears the selection and adapter state; this does
	 * nothing when no mode is running.
	 */
	protected final void ForceEndEditActionMode() {
		if (this.actionMode != null)
			this.actionMode.finish();
	}
	
	protected final boolean isInEditActionMode() {
		return this.actionMode != null;
	}
}
