package com.elrora.mmm.action;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.elrora.mmm.R;
import com.elrora.mmm.dataloaders.DataLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the logic required to run the life-cycle of a 
 * {@link com.elrora.mmm.dataloaders.DataLoader}.
 */

public abstract class DataLoaderFragment<S, T> extends Fragment 
implements DataLoader.DataLoaderListener<T> {

	/**
	 * Subclasses supply the loader and refresh the page. S is the loader parameter type and T its
	 * result type.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(DataLoaderFragment.class);

	private DataLoader<S, T> dataLoader      = null;
	private View             progressIndicator;
	private MenuItem         progressMenuItem;
	private boolean          dataLoaderRunning = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is never called and the progress item is never found.
		setHasOptionsMenu(true);
	}

	@Override
	public void onStart() {
		// updatePage runs each time the fragment starts, before super.onStart().
		updatePage();
		super.onStart();
	}

	public abstract void updatePage();

	@Override
	public void onDestroy() {
		LOG.trace("Destroying fragment.");
		// Stops any loader still running when the fragment is destroyed.
		cancelDataLoader();
		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		LOG.trace("Creating data loader fragment options menu.");
		inflater.inflate(R.menu.progress_indicator_menu, menu);
		progressMenuItem = menu.findItem(R.id.progress_indicator_menu_indicator);
		// progressIndicator stays null until the menu is created, so getDataLoader may receive
		// null.
		if(progressMenuItem != null)
			progressIndicator = MenuItemCompat.getActionView(progressMenuItem);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		LOG.trace("Preparing options menu. Data loader is {}.", dataLoaderRunning ? "running" : "not running");
		// The menu can be rebuilt after show or hide calls, so its visibility is reapplied from
		// the flag each time.
		menu.findItem(R.id.progress_indicator_menu_indicator).setVisible(dataLoaderRunning);
		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Called when the data loader is done.
	 */
	@Override
	public void dataLoaderDone() {
		hideProgressIndicator();
	}

	/**
	 * Cancels the current data loader, if present.
	 * @return <code>true</code> if the data loader is cancelled, otherwise <code>false</code>.
	 */
	protected final boolean cancelDataLoader() {
		LOG.debug("Cancelling data loader.");
		boolean cancelled = false;
		if(dataLoader != null) {
			// The reference is dropped whether or not cancel succeeds. Without a loader this
			// returns false.
			cancelled = dataLoader.cancel(true);
			dataLoader = null;
		} else 
			LOG.debug("Data loader is null.");

		hideProgressIndicator();

		return cancelled;
	}

	/**
	 * Starts a new data loader with the specified parameters.
	 * <p>
	 * Cancels the data loader if already running.
	 * @param params The parameters to the data loader.
	 */
	protected final void startDataLoader(S...params) {
		// At most one loader runs at a time; starting a new one cancels the previous one.
		cancelDataLoader();
		dataLoader = getDataLoader(progressIndicator);
		// A null loader starts nothing, and the indicator stays hidden from the cancel above.
		if(dataLoader != null) {
			dataLoader.execute(params);
			showProgressIndicator();
		}
	}

	/**
	 * Hides the menu progress indicator, if present.
	 */
	protected final void hideProgressIndicator() {
		// The flag is kept even when the menu item does not exist yet, so onPrepareOptionsMenu can
		// apply it later.
		dataLoaderRunning = false;
		if(progressMenuItem != null)
			progressMenuItem.setVisible(false);
	}

	/**
	 * Unhide the menu progress indicator, if present.
	 */
	protected final void showProgressIndicator() {
		dataLoaderRunning = true;
		if(progressMenuItem != null)
			progressMenuItem.setVisible(true);
	}

	/**
	 * Returns a fully initialized data loader of the type
	 * {@link com.elrora.mmm.dataloaders.DataLoader}.
	 * 
	 * @return A valid instance of {@link DataLoader}
	 * or <code>null</code> if for some reason the data loader
	 * could not be instantiated.
	 */
	protected abstract DataLoader<S, T> getDataLoader(View progressIndicator); 
}
