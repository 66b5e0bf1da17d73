/*
 * Ties item selection in an editable list to the page: while an action mode is active the page
 * listens for checked changes on its adapter and hands each checked item to onItemSelect, and when
 * the action mode ends the listener is removed and the selection cleared.
 */
package com.elrora.mmm.action;

import android.widget.BaseAdapter;

import com.elrora.mmm.listener.IEditableSimpleListAdapter;
import com.elrora.mmm.listener.OnItemCheckedListener;

public abstract class SimpleEditableItemsPage<T, U, V> extends EditableItemsPage<T, U, V> implements OnItemCheckedListener {

	@Override
	protected void handleCreateActionMode() {
		final IEditableSimpleListAdapter adapter = getAdapter();
		if (adapter != null) {
			adapter.setItemCheckListener(this);
		}
	}

	@Override
	protected void handleDestroyActionMode() {
		final IEditableSimpleListAdapter adapter = getAdapter();
		if (adapter != null) {
			adapter.setItemCheckListener(null);
			adapter.clearSelection();
		}
	}

	@Override
	public void onItemCheckedChanged(final BaseAdapter adapter, final int position, final boolean selected) {
		// Runs for both checking and unchecking, since the selected flag is not consulted.
		final T item = getItem(position);
		if (item != null) {
			onItemSelect(item);
		}
	}

	protected abstract IEditableSimpleListAdapter getAdapter();

	private T getItem(final int position) {
		final IEditableSimpleListAdapter adapter = getAdapter();
		return adapter != null ? (T) adapter.getItem(position) : null;
	}
}
