/*
 * Merges groups and their children into one flat list and serves it to a list view as two view
 * types: group headers and child rows. A position counts as a header when its entry is a
 * NameDataHolder, and as a child otherwise. getView inflates a new row or reuses an old one,
 * stores a subclass-built holder as the view's tag, and hands each child the nearest header above
 * it. Protected helpers find a group by its tag and add or remove the children that follow it.
 */
package com.elrora.mmm.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elrora.data.dataholders.NameDataHolder;
import com.elrora.mmm.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class HeaderListAdapter<S extends NameDataHolder, T extends HeaderListAdapter.InputControlsExpandableListAdapterItem> extends BaseAdapter {

	public static final int ITEM_TYPE_GROUP = 0;
	public static final int ITEM_TYPE_CHILD = 1;
	private static final int ITEM_TYPE_COUNT = 2;

	private final Context context;

	/**
	 * Holds headers and child items together. A group's children are the run of entries after its
	 * header, up to the next header or the end of the list.
	 */
	private final List<Object> items;

	public HeaderListAdapter(Context context, List<S> groups, Map<String, List<T>> items) {
		super();
		this.items = new ArrayList<Object>();
		this.context = context;
		update(groups, items);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return ITEM_TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		return items.get(position) instanceof NameDataHolder ? ITEM_TYPE_GROUP : ITEM_TYPE_CHILD;
	}

	@Override
	public boolean isEnabled(int position) {
		// Headers cannot be clicked. Child rows can.
		return getItemViewType(position) != ITEM_TYPE_GROUP;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final int type = getItemViewType(position);
		final View view;

		S group = null;

		// A view is inflated when nothing is recycled, or when a recycled child row was inflated
		// from another layout. Because there are two view types, a recycled view always matches
		// the header or child kind.
		if (convertView == null || (type == ITEM_TYPE_CHILD && !Integer.valueOf(((T) getItem(position)).layoutResourceId)
				.equals(convertView.getTag(R.id.input_controls_list_group_item_text)))) {
			// Reached when there is no view to reuse, or when a reused child view was inflated
			// from a different layout than this item's.
			LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (type == ITEM_TYPE_CHILD) {
				T item = (T) getItem(position);
				group = getChildGroup(position);
				view = inflater.inflate(item.layoutResourceId, null);
				// The holder goes in the plain tag, and the layout id goes in the keyed tag that
				// the check above compares. Header views get no keyed tag, since the check only
				// applies to children.
				view.setTag(getChildRowViewHolder(view, group, item));
				view.setTag(R.id.input_controls_list_group_item_text, item.layoutResourceId);
			} else {
				view = inflater.inflate(getGroupLayoutId(), null);
				view.setTag(getGroupRowViewHolder(view));
			}
		} else {
			view = convertView;
			if (type == ITEM_TYPE_CHILD) {
				group = getChildGroup(position);
			}
		}

		if (type == ITEM_TYPE_CHILD) {
			updateChildRow(view.getTag(), group, (T) getItem(position), position);
		} else {
			updateGroupRow(view.getTag(), (S) getItem(position), position);
		}

		return view;
	}

	protected int getGroupLayoutId() {
		return R.layout.header_list_header_item;
	}

	protected Object getGroupRowViewHolder(View groupView) {
		return new GroupViewHolder((TextView) groupView.findViewById(R.id.input_controls_list_group_item_text));
	}

	protected void updateGroupRow(Object viewHolder, S groupItem, int position) {
		final GroupViewHolder holder = (GroupViewHolder) viewHolder;
		// Reads the header from position, which holds the same object as groupItem.
		holder.textView.setText(((NameDataHolder) getItem(position)).name);
	}

	protected abstract Object getChildRowViewHolder(View childRow, S groupItem, T childItem);

	protected abstract void updateChildRow(Object viewHolder, S groupItem, T childItem, int position);

	protected Context getContext() {
		return this.context;
	}

	/**
	 * Returns the first header whose tag matches, or -1 when none does.
	 */
	protected int getGroupPosition(String tagName) {
		for (int i = 0; i < items.size(); i++) {
			if (getItemViewType(i) == ITEM_TYPE_GROUP) {
				if (((NameDataHolder) items.get(i)).tagName.equals(tagName)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Rebuilds the flat list as each header followed by its children from the map. Every group tag
	 * needs an entry in the map, or addAll gets null and throws. This does not notify the list.
	 */
	protected void update(List<S> groups, Map<String, List<T>> items) {
		this.items.clear();
		for (S group : groups) {
			this.items.add(group);
			this.items.addAll(items.get(group.tagName));
		}
	}

	protected void clearGroup(String tagName) {
		int groupPosition = getGroupPosition(tagName);
		if (groupPosition > -1) {
			clearGroup(groupPosition);
		}
	}

	protected void removeGroup(String tagName) {
		int groupPosition = getGroupPosition(tagName);
		if (groupPosition > -1) {
			clearGroup(groupPosition);
			// The children are removed first, while the header is still at groupPosition, and then
			// the header itself.
			items.remove(groupPosition);
		}
	}

	protected void addToGroup(String tagName, List<T> items) {
		int groupPosition = getGroupPosition(tagName);
		if (groupPosition > -1) {
			// New children go straight after the header, so they come before the group's existing
			// children. An unknown tag is ignored.
			this.items.addAll(groupPosition + 1, items);
		}
	}

	/**
	 * @param childPosition
	 *            The position of the child
	 * @return The group that contains this child.
	 */
	@SuppressWarnings("unchecked")
	public S getChildGroup(int childPosition) {
		// Walks backward to the nearest header. Returns null when no header comes before the
		// position, as in a list that starts with a child.
		for (int i = childPosition; i >= 0; i--) {
			if (getItemViewType(i) == ITEM_TYPE_GROUP) {
				return (S) getItem(i);
			}
		}
		return null;
	}

	private void clearGroup(int groupPosition) {
		for (int i = groupPosition + 1; i < items.size(); i++) {
			if (getItemViewType(i) == ITEM_TYPE_GROUP) {
				return;
			}
			// The i-- keeps the index on the entry that moved into the removed slot. For example,
			// with a header at 0 and children at 1 and 2, index 1 is removed twice, and then the
			// loop stops at the next header or the end of the list.
			items.remove(i--);
		}
	}

	public static class InputControlsExpandableListAdapterItem implements Comparable<InputControlsExpandableListAdapterItem> {

		public final int layoutResourceId;

		public InputControlsExpandableListAdapterItem(int layoutResourceId) {
			this.layoutResourceId = layoutResourceId;
		}

		@Override
		public int compareTo(InputControlsExpandableListAdapterItem another) {
			// Orders items by layout resource id, using subtraction.
			return this.layoutResourceId - another.layoutResourceId;
		}

	}

	static class GroupViewHolder {
		public final TextView textView;

		public GroupViewHolder(TextView textView) {
			this.textView = textView;
		}
	}
}
