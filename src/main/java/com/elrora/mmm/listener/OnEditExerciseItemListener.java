/*
 * Callback receiving the MetsRegimeItemDataHolder item whose edit was clicked.
 */
package com.elrora.mmm.listener;

import com.elrora.data.dataholders.MetsRegimeItemDataHolder;

public interface OnEditExerciseItemListener {
    void onEditItemClicked(MetsRegimeItemDataHolder item);
}
