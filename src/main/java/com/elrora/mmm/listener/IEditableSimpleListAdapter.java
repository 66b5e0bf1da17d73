/*
 * Editable adapter that reports checks to OnItemCheckedListener and returns an item by position.
 */
package com.elrora.mmm.listener;

public interface IEditableSimpleListAdapter extends IEditableListAdapter<OnItemCheckedListener> {
    Object getItem(int position);
}
