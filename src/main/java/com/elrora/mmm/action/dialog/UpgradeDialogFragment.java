/*
 * Shows a title-less, full-window, undimmed dialog on a translucent background with an upgrade
 * message taken from a string resource, a learn-more button and a cancel text. getInstance puts
 * the resource id into the arguments and hands the listener to the private constructor; onCreate
 * reads the id, onCreateDialog builds the views and wires the clicks, and onDismiss passes
 * dismissal on. The listener exists only in a final field, so an instance made through the public
 * constructor, as on recreation, has none and forwards nothing.
 */
package com.elrora.mmm.action.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.elrora.mmm.R;

public class UpgradeDialogFragment extends DialogFragment {

    public static final String UPGRADE_DIALOG_TEXT_KEY = "UPGRADE_DIALOG_TEXT_KEY";

    /**
     * Extending OnDismissListener lets one object receive both learn-more clicks and dismissal.
     */
    public interface UpgradeDialogFragmentListener extends DialogInterface.OnDismissListener {

        void onLearnMoreClicked(UpgradeDialogFragment fragment);
    }

    private final UpgradeDialogFragmentListener upgradeDialogFragmentListener;

    private int textResourceId;

    public static UpgradeDialogFragment getInstance(int resId,
                                                    UpgradeDialogFragmentListener upgradeDialogFragmentListener) {

        UpgradeDialogFragment instance = new UpgradeDialogFragment(upgradeDialogFragmentListener);

        Bundle arguments = new Bundle();

        arguments.putInt(UPGRADE_DIALOG_TEXT_KEY, resId);

        instance.setArguments(arguments);

        return instance;
    }

    public UpgradeDialogFragment() {
        this(null);
    }

    /**
     * Only getInstance can attach a listener, because the field is final and set here.
     */
    private UpgradeDialogFragment(UpgradeDialogFragmentListener upgradeDialogFragmentListener) {
        this.upgradeDialogFragmentListener = upgradeDialogFragmentListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();

        // Arguments must be present, so the fragment has to be created through getInstance.
        textResourceId = arguments.getInt(UPGRADE_DIALOG_TEXT_KEY);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = new Dialog(getActivity());

        // The no-title feature is requested before setContentView, as the window requires.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.upgrade_dialog);
        // The window is resized to fill the screen after the content is set, with dimming turned
        // off and a translucent color as the only backdrop.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setBackgroundDrawableResource(R.color.translucent_background_color);

        TextView upgradeMessage = (TextView) dialog.findViewById(R.id.upgrade_dialog_upgrade_text);

        upgradeMessage.setText(textResourceId);

        TextView cancelMessage = (TextView) dialog.findViewById(R.id.upgrade_dialog_upgrade_cancel_text);

        cancelMessage.setText(R.string.upgrade_dialog_medicines_cancel_text);

        View actionButton = dialog.findViewById(R.id.upgrade_dialog_button);

        // Learn-more only notifies the listener; it does not close the dialog itself.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (upgradeDialogFragmentListener != null) {

                    upgradeDialogFragmentListener.onLearnMoreClicked(UpgradeDialogFragment.this);
                }
            }

        });

        // dismiss() leads to onDismiss below, so cancelling also reaches the listener.
        dialog.findViewById(R.id.upgrade_dialog_upgrade_cancel_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The base class is called first, then the listener is told of the dismissal if one is
        // set.
        super.onDismiss(dialog);

        if (upgradeDialogFragmentListener != null) {
            upgradeDialogFragmentListener.onDismiss(dialog);
        }
    }

}
