/*
 * Shows exercise groups in a list and reports the user's choice through selectItemListener.
 * updatePage starts the data loader, and handleResult installs an adapter built from the loaded
 * groups and most-used items. A click on a child row is routed by its group's tag name. In the
 * most-used group it sends the exercise item to onItemSelected, and in the groups group it sends
 * the row's id to onGroupSelected. Header rows and unknown groups do nothing beyond logging.
 */
package com.elrora.mmm.action;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elrora.data.PatientDBHelper;
import com.elrora.data.dataholders.MetsItemDataDataHolder;
import com.elrora.data.dataholders.NameDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.dataloaders.DataLoader;
import com.elrora.mmm.dataloaders.ExerciseGroupsPageDataLoader;
import com.elrora.mmm.widget.ExerciseGroupsPageListArrayAdapter;
import com.elrora.mmm.widget.HeaderListAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExerciseGroupsFragment
	extends SelectItemPageFragment<MetsItemDataDataHolder, Void, ExerciseGroupsPageDataLoader.LoaderOutputData>
	implements AdapterView.OnItemClickListener {

	private static final Logger LOG = LoggerFactory.getLogger(ExerciseGroupsFragment.class);
	/**
	 * Set in onCreateView; onItemClick and handleResult use it, so both must run after the view
	 * exists.
	 */
	private ListView groupsList;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LOG.trace("Creating view for exercise groups fragment.");
		
		final View v = inflater.inflate(R.layout.fragment_exercise_groups_page, container, false);
		this.groupsList = (ListView) v.findViewById(R.id.exercise_groups_page_exercise_items_list);
		this.groupsList.setOnItemClickListener(this);
		
		return v;
	}
	
	@Override
	public void updatePage()
	{
		this.startDataLoader();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter is only present once handleResult has installed one.
		ExerciseGroupsPageListArrayAdapter a = (ExerciseGroupsPageListArrayAdapter)this.groupsList.getAdapter();
		if (a != null) {
			// View type 1 marks child rows; group headers are ignored
			if (a.getItemViewType(position) == HeaderListAdapter.ITEM_TYPE_CHILD) {
				final NameDataHolder g = a.getChildGroup(position); 
				if (g != null) {
					// The group's tag is compared with fixed tag strings to decide what the row
					// stands for.
					if (g.tagName.equals("com.elrora.mmm.widget.ExerciseGroupsPageListArrayAdapter.MOST_USED_ITEMS_GROUP_TAG_NAME")) {
						final ExerciseGroupsPageListArrayAdapter.ExerciseGroupsPageListArrayAdapterItem i = (ExerciseGroupsPageListArrayAdapter.ExerciseGroupsPageListArrayAdapterItem)a.getItem(position);
						// A placeholder row with this tag is shown when there are no exercises and
						// is not selectable.
						if (!i.item.tagName.equals("com.elrora.mmm.widget.ExerciseGroupsPageListArrayAdapter.NO_EXERCISES_ITEM_TAG_NAME"))
							selectItemListener.onItemSelected(i.item);
					} else if (g.tagName.equals("com.elrora.mmm.widget.ExerciseGroupsPageListArrayAdapter.GROUPS_GROUP_TAG_NAME")) {
						final ExerciseGroupsPageListArrayAdapter.ExerciseGroupsPageListArrayAdapterItem i = (ExerciseGroupsPageListArrayAdapter.ExerciseGroupsPageListArrayAdapterItem)a.getItem(position);
						// Only the id is passed; the listener loads the group's items itself.
						selectItemListener.onGroupSelected(i.item.id);
					} else
						LOG.error("Unable to handle item click for child @ position {}. Unknown group tag name '{}'.", position, g.tagName);
				} else
					LOG.error("Unable to handle item click. Unable to find group for child @ position {}.", position);
			}
		} else 
			LOG.error("Unable to handle item click. Adapter is null.");
	}
	
	@Override
	public void handleResult(ExerciseGroupsPageDataLoader.LoaderOutputData result) {
		// A null result keeps whatever adapter was already installed.
		if (result != null) {
			this.groupsList.setAdapter(ExerciseGroupsPageListArrayAdapter.getInstance(this.getActivity(), result.metsGroups, result.modtUsedItems));
		}
	}
	
	@Override
	protected DataLoader<Void, ExerciseGroupsPageDataLoader.LoaderOutputData> getDataLoader(View progressIndicator) {
		// The loader gets the patient database helper built from the activity and the application
		// configuration.
		return new ExerciseGroupsPageDataLoader(this, 
				PatientDBHelper.getInstance(this.getActivity(), MMMApplication.getConfiguration()),
				progressIndicator);
	}
}
