/*
 * Base page for editable lists that adds an "add" button, an empty-list placeholder, multi-select
 * edit mode and a date-range check on top of TopLevelPageFragment. A long press or an adapter
 * check change toggles a row position in editItemPositions through onItemSelect. onItemSelect
 * starts the activity's action mode on the first selection and finishes it when the last one is
 * removed. The remove and edit menu items turn the stored positions into items with getItem and
 * hand them to performSelectedActionOnItems. onDateSet checks the picked date against a day limit
 * for the current role, then either applies it or shows an upgrade dialog.
 */
package com.elrora.mmm.action;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;

import com.elrora.configuration.FeatureRoleMatrix;
import com.elrora.configuration.SystemFeature;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.action.dialog.UpgradeDialogFragment;
import com.elrora.mmm.dataloaders.DataLoader;
import com.elrora.mmm.listener.HelpOverlayListener;
import com.elrora.mmm.widget.EditableHeaderListAdapter;
import com.elrora.mmm.widget.HeaderListAdapter;
import com.elrora.mmm.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class InputPageFragment<S, T extends DataLoader.LoaderInputData, U> extends TopLevelPageFragment<T, U>
        implements View.OnClickListener, ActionMode.Callback, EditableHeaderListAdapter.ItemCheckListener, AdapterView.OnItemClickListener {

    private static final Logger LOG = LoggerFactory.getLogger(InputPageFragment.class);

    /**
     * Adapter positions selected in edit mode, kept in selection order and cleared in
     * onDestroyActionMode. onItemSelect removes a position that is already present, so the list
     * holds no duplicates.
     */
    private final List<Integer> editItemPositions = new ArrayList<Integer>();

    private View addButton;

    private android.widget.TextView textView;

    private TextView emptyText;

    private View emptyImage;

    private ListView itemList;
    private HelpOverlayListener helpOverlayListener;

    /**
     * Set when onItemSelect starts the edit action mode and reset to null in onDestroyActionMode;
     * isInEditActionMode reads it.
     */
    private ActionMode actionMode = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        LOG.trace("Activity attached.");

        // The host activity must implement HelpOverlayListener, or this cast throws
        // ClassCastException. onActivityCreated depends on this field being set.
        helpOverlayListener = (HelpOverlayListener) activity;
    }

    /**
     * Lets subclasses refresh the label after getAddButtonTextResourceId changes. It needs
     * onCreateView to have run first, because textView is assigned there.
     */
    protected final void UpdateAddButtonText()
    {
        textView.setText(getAddButtonTextResourceId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOG.debug("Creating view for input page fragment.");

        // The parent's view must contain the add button, label, empty views and list looked up
        // below, because each of them is used right after lookup.
        View view = super.onCreateView(inflater, container, savedInstanceState);
         addButton = view.findViewById(R.id.fragment_input_page_add_button_2);

        textView = (android.widget.TextView)view.findViewById(R.id.fragment_input_page_button_text);
        textView.setText(getAddButtonTextResourceId());

        addButton.setOnClickListener(this);

        int rId = getEmptyListTextResourceId();
        emptyText = (TextView)view.findViewById(R.id.fragment_input_page_list_empty_text);
        emptyImage = view.findViewById(R.id.fragment_input_page_list_empty_text_image);
        // -1, the default from getEmptyListTextResourceId, leaves the layout's own empty text in
        // place.
        if(rId != -1)
           emptyText.setText(rId);

        itemList = (ListView)view.findViewById(R.id.fragment_input_page_list);
        // The adapter must be an EditableHeaderListAdapter, because the long-click handler and the
        // action mode callbacks cast getAdapter() back to that type.
        itemList.setAdapter(getAdapter());
        itemList.setOnItemClickListener(this);

        itemList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                boolean result = false;

                // A long press selects a row only if it is a child row (not a header), has a
                // non-null item and passes isListItemSelectable. Toggling the adapter and then
                // calling onItemSelect keeps the highlight and editItemPositions in step.
                // Returning true consumes the press.
                EditableHeaderListAdapter adapter = (EditableHeaderListAdapter) itemList.getAdapter();
                // view type 1 marks a regular item row
                if (adapter != null && adapter.getItemViewType(position) == HeaderListAdapter.ITEM_TYPE_CHILD
                        && adapter.getItem(position) != null &&
                        isListItemSelectable(parent, position)) {
                    adapter.toggleSelection(position);
                    InputPageFragment.this.onItemSelect(position);
                    result = true;
                }

                return result;
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Sends the host this page's overlay key and resources. A subclass that does not override
        // them passes the defaults ("" and -1).
        helpOverlayListener.checkHelpOverlay(getHelpOverlayKey(), getHelpOverlayImageResourceId(), getHelpOverlayStringResourceId());
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        boolean result = true;

        EditableItemsPage.EditActions actions = getSupportedEditActions();
        // Returning false when no edit actions are supported cancels the mode, so startActionMode
        // returns null and actionMode stays null.
        if (actions == null) {
            result = false;
        } else {
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.edit_action_bar_menu, menu);
            menu.findItem(R.id.edit_action_bar_menu_remove).setVisible(actions.canRemove());
            menu.findItem(R.id.edit_action_bar_menu_edit).setVisible(actions.canEdit());

            EditableHeaderListAdapter adapter = (EditableHeaderListAdapter) itemList.getAdapter();
            if (adapter != null) {
                // With this listener set, check changes made through the adapter also reach
                // onItemSelect via onItemCheckChanged. onDestroyActionMode removes it.
                adapter.setItemCheckListener(this);
            }
        }

        return result;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Menu visibility is fixed once in onCreateActionMode, so false reports that nothing
        // changed.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Called however the mode ends: the last deselection, ForceEndEditActionMode, an action
        // click or the user closing the bar. Clearing both this list and the adapter's selection
        // lets the next long press start from an empty selection.
        editItemPositions.clear();
        actionMode = null;

        EditableHeaderListAdapter adapter = (EditableHeaderListAdapter) itemList.getAdapter();

        if (adapter != null) {
            adapter.setItemCheckListener(null);
            adapter.clearSelection();
        }
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean result = false;

        EditableItemsPage.EditActions actions = getSupportedEditActions();
        if (actions != null) {
            List<S> items;

            switch (item.getItemId()) {
                case R.id.edit_action_bar_menu_remove:
                    if (actions.canRemove()) {
                        // finish() ends in onDestroyActionMode, which clears editItemPositions, so
                        // the items are collected in selection order before finishing.
                        items = new ArrayList<>(editItemPositions.size());
                        for (Integer position : editItemPositions) {
                            items.add(getItem(position));
                        }

                        performSelectedActionOnItems(items, EditableItemsPage.EditActions.Remove);
                        result = true;
                        mode.finish();
                    }
                    break;
                case R.id.edit_action_bar_menu_edit:
                    if (actions.canEdit()) {
                        items = new ArrayList<>(editItemPositions.size());
                        for (Integer position : editItemPositions) {
                            items.add(getItem(position));
                        }

                        performSelectedActionOnItems(items, EditableItemsPage.EditActions.Edit);
                        result = true;
                        mode.finish();
                    }
                    break;
            }
        }

        // Stays false for unknown menu ids or an action that is not allowed, which leaves the mode
        // open.
        return result;
    }

    @Override
    public void onItemCheckChanged(int position, boolean newValue) {
        onItemSelect(position);
    }

    protected abstract EditableHeaderListAdapter<?,?> getAdapter();

    protected abstract boolean isListItemSelectable(AdapterView<?> parent, int position);

   protected abstract EditableItemsPage.EditActions getSupportedEditActions();

    protected abstract S getItem(int position);

    protected abstract int getAddButtonTextResourceId();

    protected abstract void performSelectedActionOnItems(List<S> items, EditableItemsPage.EditActions action);

    /**
     * Toggles one position and keeps the action mode in step with the selection count. Example:
     * with [2] selected, selecting 5 gives [2, 5] and the title count "2"; selecting 5 and then 2
     * again empties the list and finishes the mode.
     */
    protected final void onItemSelect(int position) {

        if (editItemPositions.contains(position)) {
            // Integer.valueOf makes this List.remove(Object); remove(int) would instead drop
            // whatever element sits at index position.
            editItemPositions.remove(Integer.valueOf(position));
        } else {
            editItemPositions.add(position);
        }

        if (editItemPositions.size() > 0 && actionMode == null) {
            actionMode = getActivity().startActionMode(this);
        } else if (editItemPositions.size() < 1 && actionMode != null) {
            actionMode.finish();
        }

        if (actionMode != null) {
            // expandTemplate puts the count into the template's ^1 placeholder, for example "3".
            actionMode.setTitle(TextUtils.expandTemplate(getText(R.string.edit_action_bar_menu_title), Integer.toString(editItemPositions.size())));
        }

    }

    protected final void ForceEndEditActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    protected final boolean isInEditActionMode() {
        return actionMode != null;
    }

    protected final AdapterView<?> getListView() {
        return itemList;
    }

    @Override
    protected final DataLoader<T, U> getDataLoader(View progressIndicator) {
        // Passes the add button along to the subclass's loader factory in addition to the progress
        // indicator.
        return getDataLoader(progressIndicator, addButton);
    }

    protected abstract DataLoader<T, U> getDataLoader(View progressIndicator, View addButton);

    @Override
    protected final boolean showAddAction() {
        return true;
    }

    @Override
    protected final boolean showSelectDateAction() {
        return true;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        boolean valid = true;

        // tempCal keeps today's time of day, because set changes only the year, month and day.
        // Taking the absolute difference limits past and future dates alike. Example: with a limit
        // of 30, a date 45 days back gives 45 > 30 and is rejected, while a date 20 days ahead
        // passes.
        Calendar tempCal = Calendar.getInstance();
        tempCal.set(year, month, day);
        long diff = Utils.daysBetween(Calendar.getInstance(), tempCal);

        // The limit is the feature-matrix entry for getLimitationSystemFeature under the user's
        // current role.
        if (Math.abs(diff) > FeatureRoleMatrix.getInstance().getFeatureInformation(getLimitationSystemFeature(), MMMApplication.getConfiguration().getCurrentRole(getActivity().getApplicationContext())).getLimitation()) {
            valid = false;
        }

        if (valid) {
            // For a valid date the parent records it, and updatePage then reloads the page.
            super.onDateSet(view, year, month, day);
            updatePage();

        } else {
            // For an out-of-range date, the date is not applied. The dialog's dismiss does
            // nothing, and its learn-more button opens UpgradePage with the current, unchanged
            // date.
            UpgradeDialogFragment dialog = UpgradeDialogFragment.getInstance(getUpgradeDialogTextResourceId(), new UpgradeDialogFragment.UpgradeDialogFragmentListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                }

                @Override
                public void onLearnMoreClicked(UpgradeDialogFragment dialog) {
                    Intent intent = new Intent(getActivity(), UpgradePage.class);
                    intent.putExtra("com.elrora.mmm.action.SubLevelPage.CURRENT_DATE_KEY", getCurrentDate());

                    startActivity(intent);
                }
            });
            dialog.show(getFragmentManager(), null);
        }
    }

    protected abstract SystemFeature getLimitationSystemFeature();

    protected abstract int getUpgradeDialogTextResourceId();

    /**
     * -1 tells onCreateView to keep the layout's empty text.
     */
    protected int getEmptyListTextResourceId() {
        return -1;
    }

    /**
     * Shows either the empty text and image or the list, never both at once. It needs the views
     * from onCreateView.
     */
    protected final void setEmptyListTextVisibility(boolean showEmptyText)
    {
        emptyText.setVisibility(showEmptyText ? View.VISIBLE : View.GONE);
        emptyImage.setVisibility(showEmptyText ? View.VISIBLE : View.GONE);
        itemList.setVisibility(!showEmptyText ? View.VISIBLE : View.GONE);
    }

    /**
     * Default overlay values passed to checkHelpOverlay in onActivityCreated; subclasses override
     * all three to supply a page's help overlay.
     */
    public String getHelpOverlayKey() {
        return "";
    }

    public int getHelpOverlayImageResourceId() {
        return -1;
    }

    public int getHelpOverlayStringResourceId() {
        return -1;
    }
}
