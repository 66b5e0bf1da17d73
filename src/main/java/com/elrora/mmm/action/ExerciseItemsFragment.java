/*
 * Lists exercise items for a group or search in the shared items fragment layout. updatePage
 * passes the current search query and group id to ExerciseItemsPageDataLoader. handleResult lets
 * the base class process the result first and then installs an ExerciseItemsPageListArrayAdapter
 * over the loaded items. A non-empty search shows a toast, but the load still runs with the query.
 */
package com.elrora.mmm.action;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.elrora.data.PatientDBHelper;
import com.elrora.data.dataholders.MetsItemDataDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.dataloaders.DataLoader;
import com.elrora.mmm.dataloaders.ExerciseItemsPageDataLoader;
import com.elrora.mmm.dataloaders.ItemsPageDataLoader;
import com.elrora.mmm.widget.ExerciseItemsPageListArrayAdapter;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExerciseItemsFragment
	extends ItemsFragment<MetsItemDataDataHolder> {

	private static final Logger LOG = LoggerFactory.getLogger(ExerciseItemsFragment.class);
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LOG.trace("Creating view for exercise items fragment.");

		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void updatePage()
	{
		// A null or empty query counts as no search; anything else only triggers the notice.
		if (this.getSearchQuery() != null && !"".equals(this.getSearchQuery()))
			Toast.makeText(this.getActivity(), "Search for exercises is not implemented yet.", Toast.LENGTH_SHORT).show();
		
		this.startDataLoader(new ItemsPageDataLoader.LoaderInputData(this.getSearchQuery(), this.getGroupId()));
	}
	
	
	@Override
	public void handleResult(ItemsPageDataLoader<MetsItemDataDataHolder>.LoaderOutputData result) {
		// Base handling runs before the adapter is replaced.
		super.handleResult(result);
		if (result != null) {
			List<MetsItemDataDataHolder> items = null;
			// Null items become an empty list, so the adapter always gets a list and an empty page
			// shows instead of stale rows.
			if (result.items != null)
				items = result.items;
			else
				items = new ArrayList<MetsItemDataDataHolder>();
			
			this.setItemListAdapter(new ExerciseItemsPageListArrayAdapter(this.getActivity(), items));
		} else
			LOG.error("Unable to handle result. Result is null.");
	}
	
	@Override
	protected DataLoader<ItemsPageDataLoader.LoaderInputData, ItemsPageDataLoader<MetsItemDataDataHolder>.LoaderOutputData> getDataLoader(View progressIndicator) {
		// The application context is used for the database helper rather than the activity itself.
		return new ExerciseItemsPageDataLoader(this, 
				PatientDBHelper.getInstance(this.getActivity().getApplicationContext(), MMMApplication.getConfiguration()),
				progressIndicator);
	}
	
}
