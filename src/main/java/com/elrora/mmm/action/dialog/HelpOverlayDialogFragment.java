/*
 * Shows a full-screen help overlay with one text resource and one image resource, and dismisses it
 * when the user taps the layout. getInstance puts both resource ids into the arguments Bundle,
 * onCreate reads them into fields, and onCreateDialog builds the window and binds them. On
 * dismissal the event is passed on to the listener given to getInstance. The listener lives in a
 * field rather than in the arguments, so only instances built through getInstance carry one.
 */
package com.elrora.mmm.action.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrora.mmm.R;

public class HelpOverlayDialogFragment extends DialogFragment {

	public static final String HELP_OVERLAY_DIALOG_TEXT_KEY = "HELP_OVERLAY_DIALOG_TEXT_KEY";
	public static final String HELP_OVERLAY_DIALOG_IMAGE_KEY = "HELP_OVERLAY_DIALOG_IMAGE_KEY";

	private final OnDismissListener onDismissListener;

	/**
	 * Both ids go into the arguments Bundle, because onCreate reads them from there rather than
	 * from the constructor.
	 */
	public static HelpOverlayDialogFragment getInstance(final int helpOverlayDialogTextResourceId,
			final int helpOverlayDialogImageResourceId, final OnDismissListener onDismissListener) {
		final HelpOverlayDialogFragment helpOverlayDialogFragment = new HelpOverlayDialogFragment(onDismissListener);

		final Bundle arguments = new Bundle();
		arguments.putInt(HELP_OVERLAY_DIALOG_TEXT_KEY, helpOverlayDialogTextResourceId);
		arguments.putInt(HELP_OVERLAY_DIALOG_IMAGE_KEY, helpOverlayDialogImageResourceId);
		helpOverlayDialogFragment.setArguments(arguments);

		return helpOverlayDialogFragment;
	}

	public static final String SHARED_PREFERENCES_KEY = "SHARED_PREFERENCES_KEY";

	private int textResourceId;
	private int imageResourceId;

	// Need to have an empty default constructor
	public HelpOverlayDialogFragment() {
		// Delegating with null leaves the listener unset, so onDismiss then only runs the default
		// fragment behaviour.
		this(null);
	}

	private HelpOverlayDialogFragment(final OnDismissListener onDismissListener) {
		this.onDismissListener = onDismissListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get the 'textResourceId' and 'imageResourceId'
		final Bundle arguments = getArguments();
		// Both keys are read here in onCreate, so the fields are set before onCreateDialog passes
		// them to setText and setImageResource.
		textResourceId = arguments.getInt(HELP_OVERLAY_DIALOG_TEXT_KEY);
		imageResourceId = arguments.getInt(HELP_OVERLAY_DIALOG_IMAGE_KEY);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = new Dialog(getActivity());

		// Request a window without the title
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Set the content view (the layout resource id), width and height for the dialog and the flag
		dialog.setContentView(R.layout.help_overlay_dialog);

		final Window window = dialog.getWindow();
		// Stretches the window to the whole screen and drops the default dimming. The translucent
		// background colour is the only layer between the overlay and the activity underneath.
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		window.setBackgroundDrawableResource(R.color.translucent_background_color);

		// Find the elements
		final ImageView imageView = (ImageView) dialog.findViewById(R.id.help_overlay_dialog_image);
		final TextView textView = (TextView) dialog.findViewById(R.id.help_overlay_dialog_text);
		final View layout = dialog.findViewById(R.id.help_overlay_dialog_layout);

		// Add a click listener on the layout
		layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		// Set the text resource and the image resource
		textView.setText(textResourceId);
		imageView.setImageResource(imageResourceId);

		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// The super call comes first so the fragment's own dismissal handling runs before the
		// caller is told. The null check covers instances made through the no-arg constructor.
		super.onDismiss(dialog);

		if (onDismissListener != null) {
			onDismissListener.onDismiss(dialog);
		}
	}

}
