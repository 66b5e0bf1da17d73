/*
 * Builds dialogs on the platform AlertDialog from a Bundle of resource ids and strings, plus
 * listeners, list items and an adapter held in fields. The static factories create the instance,
 * set listeners and items directly on it, and pack the ids through the static getArguments helper;
 * onCreate then copies those arguments into fields before any view or dialog is built.
 * onCreateDialog delegates to getBuilder, which adds a title, buttons and exactly one body:
 * message text, custom layout, adapter or item array, in that order of priority. A subclass that
 * passes false to the protected constructor is instead laid out by onCreateView inside a frame,
 * and loadViews lets subclasses fill the custom layout in either mode. Listeners, items and
 * adapter exist only in fields; only showAsDialog is written to the saved state.
 */
package com.elrora.mmm.action.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.elrora.mmm.R;

public class SimpleDialogFragment extends DialogFragment {

    /**
     * Marks a missing resource id or list position; every int read in onCreate defaults to it, and
     * getBuilder skips any element whose id equals it.
     */
    public static final int NO_RESOURCE_ID = -1;

    /**
     * Keys for the int arguments written by getArguments and read back in onCreate.
     */
    public static final String LAYOUT_RESOURCE_ID = "com.elrora.mmm.action.SimpleDialogFragment.LAYOUT_RESOURCE_ID";
    public static final String TITLE_RESOURCE_ID = "com.elrora.mmm.action.SimpleDialogFragment.TITLE_RESOURCE_ID";
    public static final String TEXT_RESOURCE_ID = "com.elrora.mmm.action.SimpleDialogFragment.TEXT_RESOURCE_ID";
    public static final String POSITIVE_BUTTON_TEXT_RESOURCE_ID = "com.elrora.mmm.action.SimpleDialogFragment.POSITIVE_BUTTON_TEXT_RESOURCE_ID";
    public static final String NEGATIVE_BUTTON_TEXT_RESOURCE_ID = "com.elrora.mmm.action.SimpleDialogFragment.NEGATIVE_BUTTON_TEXT_RESOURCE_ID";

    /**
     * String alternatives to the title and text ids; only the String factory writes them, and an
     * empty string counts as absent.
     */
    public static final String TITLE_STRING_ID = "com.elrora.mmm.action.SimpleDialogFragment.TITLE_STRING_ID";
    public static final String TEXT_STRING_ID = "com.elrora.mmm.action.SimpleDialogFragment.TEXT_STRING_ID";

    /**
     * Initial list selection; only the list factory that takes selectedPosition writes it, so
     * otherwise it reads back as -1 and no selection is applied.
     */
    public static final String LIST_POSITION_ID = "com.elrora.mmm.action.SimpleDialogFragment.LIST_POSITION_ID";

    /**
     * A recreated fragment goes through the public constructor, which sets true, so the flag must
     * come back from the saved state.
     */
    private static final String SHOW_AS_DIALOG_KEY = "com.elrora.mmm.action.SimpleDialogFragment.SHOW_AS_DIALOG_KEY";

    private int layoutResourceId = NO_RESOURCE_ID;
    private int titleResourceId = NO_RESOURCE_ID;
    private int textResourceId = NO_RESOURCE_ID;
    private int positiveButtonResourceId = NO_RESOURCE_ID;
    private int negativeButtonResourceId = NO_RESOURCE_ID;

    /**
     * Both start empty because getBuilder treats "" as not set.
     */
    private String title = "";
    private String text = "";

    private int listPosition = NO_RESOURCE_ID;
    /**
     * Set only by the list factories and never put in the arguments.
     */
    private CharSequence[] listItems;

    /**
     * Set only through setListAdapter; when present it wins over listItems in both getBuilder and
     * onCreateDialog.
     */
    private ListAdapter listAdapter;

    private DialogInterface.OnClickListener onClickListener;
    private SimpleDialogFragmentListener simpleDialogFragmentListener;

    private boolean showAsDialog;

    /**
     * Receives button clicks; each method is reached only if the matching button id was given,
     * since getBuilder adds no button otherwise.
     */
    public interface SimpleDialogFragmentListener {
        void onPositiveClick(SimpleDialogFragment dialog);

        void onNegativeClick(SimpleDialogFragment dialog);
    }

    /**
     * The layout id is NO_RESOURCE_ID, so when textResourceId is given the body is that message.
     */
    public static SimpleDialogFragment createAlertDialog(final SimpleDialogFragmentListener simpleDialogFragmentListener,
                                                         int titleResourceId, int textResourceId,
                                                         int positiveButtonResourceId, int negativeButtonResourceId) {

        final SimpleDialogFragment dialog = new SimpleDialogFragment();

        dialog.setSimpleDialogFragmentListener(simpleDialogFragmentListener);

        dialog.setArguments(getArguments(
                NO_RESOURCE_ID,
                titleResourceId,
                textResourceId,
                positiveButtonResourceId,
                negativeButtonResourceId));

        return dialog;
    }

    /**
     * The resource title and text ids are passed as NO_RESOURCE_ID so getBuilder falls back to the
     * strings. Example: title null and text "Delete?" give a dialog with no title and the message
     * "Delete?".
     */
    public static SimpleDialogFragment createAlertDialog(SimpleDialogFragmentListener simpleDialogFragmentListener,
                                                         String title,
                                                         String text,
                                                         int positiveButtonResourceId, int negativeButtonResourceId) {

        final SimpleDialogFragment dialog = new SimpleDialogFragment();

        dialog.setSimpleDialogFragmentListener(simpleDialogFragmentListener);

        final Bundle arguments = getArguments(
                NO_RESOURCE_ID,
                NO_RESOURCE_ID,
                NO_RESOURCE_ID,
                positiveButtonResourceId,
                negativeButtonResourceId);

        // Null becomes "" so that onCreate and getBuilder read it as absent rather than as a
        // title.
        arguments.putString(TITLE_STRING_ID, title != null ? title : "");
        arguments.putString(TEXT_STRING_ID, text != null ? text : "");

        dialog.setArguments(arguments);

        return dialog;
    }

    /**
     * Text id stays NO_RESOURCE_ID and text stays "", so getBuilder skips the message branch and,
     * with no layout or adapter, shows these items.
     */
    public static SimpleDialogFragment createListDialog(SimpleDialogFragmentListener simpleDialogFragmentListener,
                                                        DialogInterface.OnClickListener onClickListener,
                                                        int titleResourceId,
                                                        int positiveButtonResourceId, int negativeButtonResourceId,
                                                        CharSequence... items) {

        final SimpleDialogFragment dialog = new SimpleDialogFragment();

        dialog.setListItems(items);
        dialog.setSimpleDialogFragmentListener(simpleDialogFragmentListener);
        dialog.setOnClickListener(onClickListener);
        dialog.setArguments(getArguments(
                NO_RESOURCE_ID,
                titleResourceId,
                NO_RESOURCE_ID,
                positiveButtonResourceId,
                negativeButtonResourceId));

        return dialog;
    }

    /**
     * selectedPosition is only applied if it lies inside the item range; for example -1 or a value
     * equal to items.length leaves the list unscrolled.
     */
    public static SimpleDialogFragment createListDialog(SimpleDialogFragmentListener simpleDialogFragmentListener,
                                                        DialogInterface.OnClickListener onClickListener,
                                                        int titleResourceId,
                                                        int positiveButtonResourceId, int negativeButtonResourceId,
                                                        int selectedPosition,
                                                        CharSequence... items) {

        final SimpleDialogFragment dialog = new SimpleDialogFragment();

        dialog.setListItems(items);
        dialog.setSimpleDialogFragmentListener(simpleDialogFragmentListener);
        dialog.setOnClickListener(onClickListener);

        final Bundle arguments = getArguments(
                NO_RESOURCE_ID,
                titleResourceId,
                NO_RESOURCE_ID,
                positiveButtonResourceId,
                negativeButtonResourceId);

        arguments.putInt(LIST_POSITION_ID, selectedPosition);

        dialog.setArguments(arguments);

        return dialog;
    }

    /**
     * This is the constructor the framework uses when it recreates the fragment, so it must stay
     * public with no arguments.
     */
    public SimpleDialogFragment() {
        this(true);
    }

    /**
     * With false, onCreateView embeds the content as an ordinary view instead of leaving it to the
     * base class.
     */
    protected SimpleDialogFragment(boolean showAsDialog) {
        this.showAsDialog = showAsDialog;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This is Fragment's own getArguments(), not the five-int static helper below; it must not
        // be null, so the fragment has to be created with arguments such as those from a factory.
        final Bundle arguments = getArguments();

        layoutResourceId = arguments.getInt(LAYOUT_RESOURCE_ID, NO_RESOURCE_ID);
        titleResourceId = arguments.getInt(TITLE_RESOURCE_ID, NO_RESOURCE_ID);
        textResourceId = arguments.getInt(TEXT_RESOURCE_ID, NO_RESOURCE_ID);
        positiveButtonResourceId = arguments.getInt(POSITIVE_BUTTON_TEXT_RESOURCE_ID, NO_RESOURCE_ID);
        negativeButtonResourceId = arguments.getInt(NEGATIVE_BUTTON_TEXT_RESOURCE_ID, NO_RESOURCE_ID);

        title = arguments.getString(TITLE_STRING_ID, "");
        text = arguments.getString(TEXT_STRING_ID, "");

        listPosition = arguments.getInt(LIST_POSITION_ID, NO_RESOURCE_ID);

        // Restored value overrides whatever the constructor set.
        if (savedInstanceState != null) {
            showAsDialog = savedInstanceState.getBoolean(SHOW_AS_DIALOG_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View layout = null;

        // In dialog mode the base class supplies the view, and the content comes from
        // onCreateDialog.
        if (showAsDialog) {

            layout = super.onCreateView(inflater, container, savedInstanceState);

        } else {

            // Embedded mode needs a real layout id in the arguments; the factories here all pass
            // NO_RESOURCE_ID, so only code that supplies its own arguments can use this path.
            layout = inflater.inflate(R.layout.simple_dialog_fragment_fragment, container, false);

            final FrameLayout contentLayout = (FrameLayout) layout.findViewById(R.id.simple_dialog_fragment_fragment_content);

            final View contentView = inflater.inflate(layoutResourceId, null);

            contentLayout.addView(contentView);

            // Same hook getBuilder calls, so a subclass binds its views the same way in both
            // modes.
            loadViews(contentView);
        }

        return layout;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final AlertDialog dialog = getBuilder().create();

        ListView listView = null;

        // Adapter is checked before items, matching getBuilder's precedence. Example: with 3
        // items, position 2 fetches the list view, while the default -1 or 3 leaves listView null.
        if (listAdapter != null) {

            if (listPosition >= 0 && listPosition < listAdapter.getCount()) {
                listView = dialog.getListView();
            }

        } else if (listItems != null) {
            if (listPosition >= 0 && listPosition < listItems.length) {
                listView = dialog.getListView();
            }
        }

        if (listView != null) {

            final ListView finalListView = listView;
            listView.clearFocus();
            // The selection is posted to the list's message queue so that it is applied after the
            // code that follows, rather than while the dialog is still being set up.
            listView.post(new Runnable() {

                @Override
                public void run() {
                    finalListView.setSelection(listPosition);
                }
            });
        }

        return dialog;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {

        super.onSaveInstanceState(outState);

        // Saves the mode so onCreate can restore it after recreation.
        outState.putBoolean(SHOW_AS_DIALOG_KEY, showAsDialog);
    }

    /**
     * Later setTitle calls replace earlier ones, and each button is added only if its id was
     * given. The body is chosen in order: message, layout, adapter, items; if none applies the
     * dialog has only a title and buttons.
     */
    protected AlertDialog.Builder getBuilder() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if (titleResourceId != NO_RESOURCE_ID) {
            builder.setTitle(titleResourceId);
        }

        // Set after the resource title so a non-empty string wins when both are present.
        if (!"".equals(title)) {
            builder.setTitle(title);
        }

        if (positiveButtonResourceId != NO_RESOURCE_ID) {
            // The click is forwarded only if a listener is set; no listener means the button does
            // nothing beyond the AlertDialog default of closing.
            builder.setPositiveButton(positiveButtonResourceId, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (simpleDialogFragmentListener != null) {
                        simpleDialogFragmentListener.onPositiveClick(SimpleDialogFragment.this);
                    }
                }
            });
        }

        if (negativeButtonResourceId != NO_RESOURCE_ID) {
            builder.setNegativeButton(negativeButtonResourceId, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (simpleDialogFragmentListener != null) {
                        simpleDialogFragmentListener.onNegativeClick(SimpleDialogFragment.this);
                    }
                }
            });
        }

        // A message excludes every other body, and a text id beats the text string.
        if (textResourceId != NO_RESOURCE_ID || !"".equals(text)) {

            if (textResourceId != NO_RESOURCE_ID) {
                builder.setMessage(textResourceId);
            } else {
                builder.setMessage(text);
            }
        } else {

            if (layoutResourceId != NO_RESOURCE_ID) {

                // Inflated with the activity's inflater and handed to loadViews before setView so
                // subclasses fill it before it is shown.
                final View layout = getActivity().getLayoutInflater().inflate(layoutResourceId, null);

                loadViews(layout);

                builder.setView(layout);

            } else if (listAdapter != null) {

                // which is the clicked adapter position; it is forwarded to onClickListener, which
                // is set only through the list factories or setOnClickListener.
                builder.setAdapter(listAdapter, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onClickListener != null) {
                            SimpleDialogFragment.this.onClickListener.onClick(dialog, which);
                        }
                    }
                });

            } else if (listItems != null) {

                // Same forwarding as the adapter branch, with which indexing into listItems.
                builder.setItems(listItems, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onClickListener != null) {
                            SimpleDialogFragment.this.onClickListener.onClick(dialog, which);
                        }
                    }
                });
            }
        }

        return builder;
    }

    /**
     * Empty hook for subclasses to find and fill views in the inflated custom layout; called from
     * onCreateView and getBuilder.
     */
    protected void loadViews(View layout) {

    }

    /**
     * Must be set before onCreateDialog runs, since getBuilder and the selection check read it
     * only then.
     */
    protected final void setListAdapter(ListAdapter adapter) {
        this.listAdapter = adapter;
    }

    protected final void setOnClickListener(DialogInterface.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    protected final void setSimpleDialogFragmentListener(SimpleDialogFragmentListener simpleDialogFragmentListener) {
        this.simpleDialogFragmentListener = simpleDialogFragmentListener;
    }

    /**
     * Keeps the varargs array itself; an empty array still counts as items and reaches setItems.
     */
    private void setListItems(CharSequence... items) {
        this.listItems = items;
    }

    /**
     * Packs the five ints under their keys; callers add the string and position keys to the
     * returned Bundle afterwards.
     */
    protected static final Bundle getArguments(int layoutResourceId,
                                               int titleResourceId, int textResourceId,
                                               int positiveButtonResourceId, int negativeButtonResourceId) {

        final Bundle arguments = new Bundle();

        arguments.putInt(LAYOUT_RESOURCE_ID, layoutResourceId);
        arguments.putInt(TITLE_RESOURCE_ID, titleResourceId);
        arguments.putInt(TEXT_RESOURCE_ID, textResourceId);
        arguments.putInt(POSITIVE_BUTTON_TEXT_RESOURCE_ID, positiveButtonResourceId);
        arguments.putInt(NEGATIVE_BUTTON_TEXT_RESOURCE_ID, negativeButtonResourceId);

        return arguments;
    }

}
