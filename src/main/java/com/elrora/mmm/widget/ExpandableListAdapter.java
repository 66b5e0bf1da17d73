/*
 * Serves an Android expandable list from a list of groups and a map from each group's tagName to
 * its child list, so children are found by the group's tag rather than its position. Group rows
 * are inflated from a shared layout, with the title view cached as the row's tag, and ids are
 * plain positions. Subclasses add and remove children through the protected helpers, which edit
 * the map's lists directly, and find groups by tag name.
 */
package com.elrora.mmm.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.elrora.data.dataholders.NameDataHolder;
import com.elrora.mmm.R;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

public abstract class ExpandableListAdapter<S extends NameDataHolder, T extends Comparator<NameDataHolder>>
        extends
        BaseExpandableListAdapter {

    private final Context context;
    private final List<S> groups;
    /**
     * Keyed by group tagName; the constructor keeps the caller's map and lists, and the helpers
     * edit them in place.
     */
    private final Map<String, List<T>> items;

    public ExpandableListAdapter(Context context, List<S> groups,
            Map<String, List<T>> items) {
        this.context = context;
        this.items = items;
        this.groups = groups;
    }

    /**
     * Throws if the group's tag has no entry in the map, whereas getChildrenCount returns 0 in
     * that case.
     */
    public Object getChild(int groupPosition, int childPosition) {
        return items.get(groups.get(groupPosition).tagName).get(childPosition);
    }

    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    public int getChildrenCount(int groupPosition) {
        List<T> children = items.get(groups.get(groupPosition).tagName);
        return children != null ? children.size() : 0;
    }

    /**
     * Reuses convertView when one is given; a freshly inflated row stores its title TextView as
     * its tag, which is read back below.
     */
    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {
        S group = (S) getGroup(groupPosition);

        View groupRow = convertView;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            groupRow = inflater.inflate(R.layout.list_group_item, null);
            groupRow.setTag((TextView) groupRow.findViewById(R.id.list_group_item_text));
        }

        TextView holder = (TextView) groupRow.getTag();
        holder.setText(group.name);

        return groupRow;
    }

    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    public int getGroupCount() {
        return groups.size();
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Ids are positions, so they change whenever groups or children move.
     */
    public boolean hasStableIds() {
        return false;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    protected Context getContext() {
        return context;
    }

    /**
     * Returns false for a null item, for a tag with no child list, or for an item already present
     * by equals. Otherwise it inserts at position, which must lie between 0 and the list size or
     * List.add throws.
     */
    protected boolean addItem(final String groupTagName, final T item,
            final int position) {
        boolean added = false;

        if (item != null) {
            List<T> items = this.items.get(groupTagName);

            if (items != null) {
                for (T currentItem : items) {
                    if (currentItem.equals(item)) {
                        return added;
                    }
                }

                items.add(position, item);
                added = true;
            }
        }

        return added;
    }

    protected void removeItem(final String groupTagName, final T item) {
        // Throws if the tag has no child list; removing an item that isn't there changes nothing.
        this.items.get(groupTagName).remove(item);
    }

    /**
     * Returns the index of the first group whose tagName matches, or -1 when none does.
     */
    protected int getGroupPosition(final String groupTagName) {
        int position = -1;

        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).tagName.equals(groupTagName)) {
                position = i;
                break;
            }
        }

        return position;
    }
}
