/*
 * Editable adapter that reports checks to OnChildCheckedChangeListener and returns a child by two
 * indices.
 */
package com.elrora.mmm.listener;

public interface IEditableExpandableListAdapter extends IEditableListAdapter<OnChildCheckedChangeListener> {
    Object getChild(int i, int j);
}
