/*
 * Shows a progress indicator in the options menu and runs at most one DataLoader at a time for a
 * sub-level page. A subclass calls startDataLoader, which cancels any earlier loader, gets a new
 * one from getDataLoader, starts it and sets the running flag. The flag is cleared by the listener
 * callback dataLoaderDone or by cancelDataLoader. Each change to the flag calls
 * invalidateOptionsMenu, so onPrepareOptionsMenu shows the indicator only while a loader runs.
 */
package com.elrora.mmm.action;

import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.elrora.mmm.R;
import com.elrora.mmm.dataloaders.DataLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DataLoaderPage<S, T> extends SubLevelPage implements DataLoader.DataLoaderListener<T> {
	private static final Logger LOG = LoggerFactory.getLogger(DataLoaderPage.class);

	private DataLoader<S, T> dataLoader = null;
	/**
	 * Action view of the progress menu item. It is set only in onCreateOptionsMenu and is null
	 * until that has run, so getDataLoader can receive null.
	 */
	private View progressIndicator;

	private boolean dataLoaderRunning = false;

	public DataLoaderPage() {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		LOG.trace("Creating options menu.");
		getMenuInflater().inflate(R.menu.progress_indicator_menu, menu);

		MenuItem progressMenuItem = menu.findItem(R.id.progress_indicator_menu_indicator);
		if (progressMenuItem != null) {
			progressIndicator = MenuItemCompat.getActionView(progressMenuItem);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs again after every invalidateOptionsMenu, so the item's visibility always follows
		// dataLoaderRunning.
		menu.findItem(R.id.progress_indicator_menu_indicator).setVisible(dataLoaderRunning);

		return true;
	}

	@Override
	public void onDestroy() {
		LOG.trace("Destroying data loader page.");
		cancelDataLoader();
		super.onDestroy();
	}

	@Override
	public void dataLoaderDone() {
		dataLoaderRunning = false;
		invalidateOptionsMenu();
	}

	/**
	 * Drops the reference even when cancel returns false, then hides the indicator.
	 */
	private boolean cancelDataLoader() {
		LOG.debug("Cancelling data loader.");
		boolean cancelled = false;
		if (dataLoader != null) {
			cancelled = dataLoader.cancel(true);
			dataLoader = null;
		} else {
			LOG.debug("Data loader is null.");
		}
		dataLoaderRunning = false;
		invalidateOptionsMenu();
		return cancelled;
	}

	protected final void startDataLoader(S... parameters) {
		// Cancels first so the field only ever points at the newest loader.
		cancelDataLoader();

		dataLoader = getDataLoader(progressIndicator);
		dataLoader.execute(parameters);
		
		dataLoaderRunning = true;
		invalidateOptionsMenu();
	}
	
	protected abstract DataLoader<S, T> getDataLoader(View progressIndicator);
}
