/*
 * Routes an expandable list adapter's child check events into the editable-items selection while
 * action mode is active: the listener is attached when action mode starts, and it is detached,
 * with the selection cleared, when action mode ends.
 */
package com.elrora.mmm.action;

import com.elrora.mmm.listener.IEditableExpandableListAdapter;
import com.elrora.mmm.listener.OnChildCheckedChangeListener;

public abstract class ExpandableEditableItemsPage<T, U, V> extends EditableItemsPage<T, U, V> implements OnChildCheckedChangeListener
{
	@Override
	public void onChildCheckedChanged(int groupPosition, int childPosition, boolean checked)
	{
		// A missing adapter or a null child means the event is ignored.
		T item = getItem(groupPosition, childPosition);

		if (item != null)
		{
			onItemSelect(item);
		}
	}

	@Override
	protected void handleCreateActionMode()
	{
		IEditableExpandableListAdapter adapter = getAdapter();

		if (adapter != null)
		{
			adapter.setItemCheckListener(this);
		}
	}

	@Override
	protected void handleDestroyActionMode()
	{
		IEditableExpandableListAdapter adapter = getAdapter();

		if (adapter != null)
		{
			adapter.setItemCheckListener(null);
			adapter.clearSelection();
		}
	}

	@SuppressWarnings("unchecked")
	private T getItem(int groupPosition, int childPosition)
	{
		T item = null;

		IEditableExpandableListAdapter adapter = getAdapter();

		if (adapter != null)
		{
			// Unchecked cast: the adapter's children must be of type T.
			item = (T) adapter.getChild(groupPosition, childPosition);
		}

		return item;
	}

	protected abstract IEditableExpandableListAdapter getAdapter();
}
