/*
 * Generic editable adapter: clear the selection and set the check listener of type T.
 */
package com.elrora.mmm.listener;

public interface IEditableListAdapter<T> {
    void clearSelection();
    void setItemCheckListener(T itemCheckListener);
}
