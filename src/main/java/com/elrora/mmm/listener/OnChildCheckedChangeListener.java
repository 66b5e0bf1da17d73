/*
 * Callback for a child's checked state changing, given by group and child position.
 */
package com.elrora.mmm.listener;

public interface OnChildCheckedChangeListener {
    void onChildCheckedChanged(int groupPosition, int childPosition, boolean isChecked);
}
