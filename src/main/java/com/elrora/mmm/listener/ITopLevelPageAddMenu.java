/*
 * Add-menu contract: a click handler, plus a getter and setters for the menu's list adapter and
 * its item click listener.
 */
package com.elrora.mmm.listener;

import android.widget.AdapterView;
import android.widget.ListAdapter;

public interface ITopLevelPageAddMenu {
    void onAddMenuClick();
    void setAddMenuListAdapter(ListAdapter adapter);
    void setAddMenuItemClickListener(AdapterView.OnItemClickListener listener);
    ListAdapter getAddMenuListAdapter();
}
