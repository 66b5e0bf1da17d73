/*
 * Base for input pages that disables an optional add button before a load starts and re-enables it
 * when the load finishes or is cancelled, leaving the loading itself to subclasses.
 */
package com.elrora.mmm.dataloaders;

import android.view.View;

import com.elrora.data.PatientDBHelper;

import java.util.List;

public abstract class InputPageDataLoader<S, U> extends DataLoader<S, U> {
	/**
	 * Abstract holder for the loaded list of V; concrete pages subclass it.
	 */
	public static abstract class LoaderOutputData<V> {
		public final List<V> items;

		public LoaderOutputData(List<V> items) {
			this.items = items;
		}
	}

	private final View addButton;

	public InputPageDataLoader(View addButton,
			PatientDBHelper patientDB,
			DataLoaderListener<U> listener,
			View... progressIndicators) {
		super(patientDB, listener, progressIndicators);
		this.addButton = addButton;
	}

	@Override
	protected void onPostExecute(U result) {
		super.onPostExecute(result);
		
		// addButton may be null, in which case only the base behaviour runs.
		if (addButton != null) {
			addButton.setEnabled(true);
		}
	}

	@Override
	protected void onPreExecute() {
		if (addButton != null) {
			addButton.setEnabled(false);
		}

		super.onPreExecute();
	}

	/**
	 * Both cancellation hooks re-enable the button, so it is not left disabled whichever one runs.
	 */
	@Override
	protected void onCancelled() {
		super.onCancelled();

		if (addButton != null) {
			addButton.setEnabled(true);
		}
	}

	@Override
	protected void onCancelled(U result) {
		super.onCancelled(result);

		if (addButton != null) {
			addButton.setEnabled(true);
		}
	}
}
