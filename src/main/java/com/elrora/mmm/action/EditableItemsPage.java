/*
 * Keeps a selection of page items and runs an Android contextual action mode from it. onItemSelect
 * toggles an item in the shared editItems list, starts the mode when the first item is added and
 * finishes it when the last one is removed. The ActionMode callbacks build the remove/edit menu
 * from getSupportedEditActions. A menu click passes the selection to performSelectedActionOnItems
 * and then finishes the mode. onDestroyActionMode resets the selection and actionMode, so the next
 * selection starts a new mode.
 */
package com.elrora.mmm.action;

import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.elrora.mmm.R;

import java.util.ArrayList;
import java.util.List;

public abstract class EditableItemsPage<T, U, V> extends DataLoaderPage<U, V> implements ActionMode.Callback {

	/**
	 * Bit flags: Remove is 1, Edit is 2, and EditRemove is 3, which holds both bits. For example,
	 * EditRemove gives 3 & 1 = 1, so it can remove, and 3 & 2 = 2, so it can edit.
	 */
	public enum EditActions {
		Remove(0x01), Edit(0x02), EditRemove(0x03);

		private final int value;
		
		private EditActions(int value) {
			this.value = value;
		}
		
		public boolean canRemove() {
			return (this.value & Remove.value) != 0;
		}
		
		public boolean canEdit() {
			return (this.value & Edit.value) != 0;
		}
	}
	
	/**
	 * Selected items in the order they were picked; contains and remove compare by equals, so
	 * equal items count as one selection.
	 */
	private final List<T> editItems = new ArrayList<T>();
	/**
	 * Non-null only while the mode is running; isInEditActionMode reports this.
	 */
	private ActionMode actionMode = null;
	
	protected abstract EditActions getSupportedEditActions();
	protected abstract void handleCreateActionMode();
	protected abstract void handleDestroyActionMode();
	protected abstract void performSelectedActionOnItems(List<T> items, EditActions selectedAction);
	
	/**
	 * Returning false when no actions are supported tells Android not to start the mode.
	 */
	@Override
	public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
		boolean result = false;
		final EditActions supportedActions = this.getSupportedEditActions();
		if (supportedActions != null) {
			MenuInflater menuInflater = getMenuInflater();
			menuInflater.inflate(R.menu.edit_action_bar_menu, menu);
			menu.findItem(R.id.edit_action_bar_menu_remove).setVisible(supportedActions.canRemove());
			menu.findItem(R.id.edit_action_bar_menu_edit).setVisible(supportedActions.canEdit());
			handleCreateActionMode();
			result = true;
		}
		return result;
	}

	/**
	 * Edit applies to one item only: with two or more selected it is hidden, and with one the
	 * subclass canEditItem decides. Returns true only when edit is supported, meaning the menu may
	 * have changed.
	 */
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		boolean result = false;
		
		final EditActions supportedActions = this.getSupportedEditActions();
		if (supportedActions != null && supportedActions.canEdit()) {
			if (this.editItems.size() > 1) {
				menu.findItem(R.id.edit_action_bar_menu_edit).setVisible(false);
			}
			else
				menu.findItem(R.id.edit_action_bar_menu_edit).setVisible(canEditItem(this.editItems.get(0)));
			result = true;
		}

		return result;
	}

	@Override
	public final void onDestroyActionMode(ActionMode mode) {
		// Reset before the subclass hook, so handleDestroyActionMode already sees
		// isInEditActionMode as false.
		this.editItems.clear();
		this.actionMode = null;
		handleDestroyActionMode();
	}

	/**
	 * Unsupported or unknown actions return false (not handled). Handled actions pass the live
	 * editItems list, and mode.finish then clears it through onDestroyActionMode, so the subclass
	 * must finish using the list before it returns.
	 */
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		boolean result = true;
		final EditActions supportedActions = this.getSupportedEditActions();
		if (supportedActions != null) {
			switch (item.getItemId()) {
			case R.id.edit_action_bar_menu_remove:
				if (supportedActions.canRemove()) {
					performSelectedActionOnItems(this.editItems, EditActions.Remove);
					mode.finish();
				} else
					result = false;
				break;
			case R.id.edit_action_bar_menu_edit:
				if (supportedActions.canEdit()) {
					performSelectedActionOnItems(this.editItems, EditActions.Edit);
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

	protected final void onItemSelect(T item) {
		// Checked before the toggle so that going from 2 items to 1 still invalidates the menu and
		// edit can reappear.
		final boolean doInvalidate = this.editItems.size() > 1;
		if (this.editItems.contains(item))
			this.editItems.remove(item);
		else
			this.editItems.add(item);
		
		if (this.editItems.size() > 0 && this.actionMode == null)
			this.actionMode = this.startActionMode(EditableItemsPage.this);
		else if (this.editItems.size() < 1 && this.actionMode != null)
			this.actionMode.finish();
		
		if (this.actionMode != null) {
			// The title template gets the current count, e.g. "3" when three items are selected.
			this.actionMode.setTitle(TextUtils.expandTemplate(getText(R.string.edit_action_bar_menu_title), Integer.toString(this.editItems.size())));
			// invalidate reruns onPrepareActionMode, but only when the count is or was above 1,
			// e.g. 1→2 or 2→1, and edit is supported.
			if (doInvalidate || this.editItems.size() > 1) {
				final EditActions supportedActions = this.getSupportedEditActions();
				if (supportedActions != null && supportedActions.canEdit()) 
					this.actionMode.invalidate();
			}
		}
	}
	
	protected final boolean isInEditActionMode() {
		return this.actionMode != null;
	}
	
	/**
	 * Default lets any single item be edited; subclasses override to refuse some items.
	 */
	protected boolean canEditItem(T item) { return true; }
}
