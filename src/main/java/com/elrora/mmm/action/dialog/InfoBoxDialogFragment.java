/*
 * Shows a modal info box with a title resource and a text resource, closed by its close button.
 * getInstance stores both ids in the arguments Bundle, and onCreate copies them into fields.
 * onCreateDialog then builds an untitled dialog with a drawable background and binds the two
 * texts.
 */
package com.elrora.mmm.action.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.elrora.mmm.R;

public class InfoBoxDialogFragment extends DialogFragment {

	public static final String INFO_BOX_TITLE_KEY = "INFO_BOX_TITLE_KEY";
	public static final String INFO_BOX_TEXT_KEY = "INFO_BOX_TEXT_KEY";

	/**
	 * The ids travel in the arguments Bundle rather than the constructor. The fragment keeps only
	 * its default constructor, so the arguments are the only input.
	 */
	public static InfoBoxDialogFragment getInstance(final int infoBoxTitleResourceId,
			final int infoBoxTextResourceId) {
		final InfoBoxDialogFragment infoBoxDialogFragment = new InfoBoxDialogFragment();

		final Bundle arguments = new Bundle();
		arguments.putInt(INFO_BOX_TITLE_KEY, infoBoxTitleResourceId);
		arguments.putInt(INFO_BOX_TEXT_KEY, infoBoxTextResourceId);
		infoBoxDialogFragment.setArguments(arguments);

		return infoBoxDialogFragment;
	}

	private int titleResourceId;
	private int textResourceId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get the 'titleResourceId' and 'textResourceId'
		final Bundle arguments = getArguments();
		// Both ids are read before onCreateDialog, which depends on them being set.
		titleResourceId = arguments.getInt(INFO_BOX_TITLE_KEY);
		textResourceId = arguments.getInt(INFO_BOX_TEXT_KEY);

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = new Dialog(getActivity());

		// Request a window without the title
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Set the background
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.general_infobox);

		// Set the content view (the layout resource id)
		dialog.setContentView(R.layout.info_box);

		// Set the title and text
		final TextView titleTextView = (TextView) dialog.findViewById(R.id.info_box_title);
		titleTextView.setText(titleResourceId);

		final TextView textTextView = (TextView) dialog.findViewById(R.id.info_box_text);
		textTextView.setText(textResourceId);

		// Add a click listener on the 'OK' button
		final View button = dialog.findViewById(R.id.info_box_close);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This calls the fragment's dismiss rather than the dialog's. That closes the
				// dialog and also removes the fragment from its manager.
				dismiss();
			}
		});

		return dialog;
	}
}
