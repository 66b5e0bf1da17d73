/*
 * Callback for an item's checked state changing, given with its adapter and index.
 */
package com.elrora.mmm.listener;

import android.widget.BaseAdapter;

public interface OnItemCheckedListener {
    void onItemCheckedChanged(BaseAdapter adapter, int i, boolean isChecked);
}
