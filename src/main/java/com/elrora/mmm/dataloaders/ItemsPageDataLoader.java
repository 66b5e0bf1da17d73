/*
 * Base for item list pages that load entries of type T filtered by a search string and a group id
 * and return them as a list; it fixes the input and output types and declares no loading step of
 * its own.
 */
package com.elrora.mmm.dataloaders;

import android.view.View;

import com.elrora.data.PatientDBHelper;

import java.util.List;

public abstract class ItemsPageDataLoader<T> extends
		DataLoader<ItemsPageDataLoader.LoaderInputData, ItemsPageDataLoader<T>.LoaderOutputData> {
	public static class LoaderInputData {
		public final String searchString;
		public final String groupId;

		public LoaderInputData(String searchString, String groupId) {
			this.searchString = searchString;
			this.groupId = groupId;
		}
	}

	/**
	 * Non-static and typed by the loader's T, so each result is built through a loader instance.
	 */
	public final class LoaderOutputData {
		public final List<T> items;

		public LoaderOutputData(List<T> items) {
			this.items = items;
		}
	}

	public ItemsPageDataLoader(DataLoaderListener<LoaderOutputData> resultListener, PatientDBHelper patientDB, View... progressIndicators) {
		super(patientDB, resultListener, progressIndicators);
	}
}
