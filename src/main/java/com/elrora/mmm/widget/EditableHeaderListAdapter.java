/*
 * Adds checkbox multi-selection to a header list adapter: a sparse boolean array records selected
 * positions, and the checkbox mode flag follows whether any position is selected. Subclasses read
 * the mode and each position's state while binding rows. They call triggerItemCheckListener to
 * report changes to an optional listener.
 */
package com.elrora.mmm.widget;

import android.content.Context;
import android.util.SparseBooleanArray;

import com.elrora.data.dataholders.NameDataHolder;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class EditableHeaderListAdapter<S extends NameDataHolder, T extends HeaderListAdapter.InputControlsExpandableListAdapterItem> extends HeaderListAdapter<S, T> {
    private static final Logger LOG = LoggerFactory.getLogger(EditableHeaderListAdapter.class);

    public interface ItemCheckListener {
        void onItemCheckChanged(int position, boolean checked);
    }

    private ItemCheckListener itemCheckListener = null;
    private boolean showCheckBoxes = false;
    private final SparseBooleanArray selectedPositions = new SparseBooleanArray();

    protected EditableHeaderListAdapter(Context context, List<S> groups, Map<String, List<T>> items) {
        super(context, groups, items);
    }

    public void setItemCheckListener(ItemCheckListener itemCheckListener) {
        this.itemCheckListener = itemCheckListener;
    }

    /**
     * Flips the stored state of the position, so a first call selects it and a second clears it.
     */
    public final void toggleSelection(int position) {
        Boolean value = selectedPositions.get(position);
        selectView(position, value == null || !value);
    }

    public final void clearSelection() {
        selectedPositions.clear();
        showCheckBoxes = false;
        notifyDataSetChanged();
    }

    protected final boolean getShowCheckBoxes() { return showCheckBoxes; }

    protected final void triggerItemCheckListener(int position, boolean checked) {
        if (itemCheckListener != null) {
            itemCheckListener.onItemCheckChanged(position, checked);
        }
    }

    protected boolean getSelected(int position) {
        Boolean result = selectedPositions.get(position);
        return result != null ? result : true;
    }

    /**
     * Only selected positions are stored, so the array size is the selection count and checkbox
     * mode switches off when the last position is cleared; every change redraws the list.
     */
    private void selectView(int position, boolean value) {
        LOG.debug("Setting ite @ position {} to {}.", position, (value ? "checked" : "unchecked"));
        if(value) {
            selectedPositions.put(position, value);
        } else {
            selectedPositions.delete(position);
        }
        showCheckBoxes = selectedPositions.size() > 0;
        notifyDataSetChanged();
    }
}
