/*
 * Generic selection callback: one method takes an item of type T, the other a group by string id.
 */
package com.elrora.mmm.listener;

public interface SelectItemListener<T> {
    void onItemSelected(T item);
    void onGroupSelected(String groupId);
}
