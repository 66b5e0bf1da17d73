/*
 * Abstract item picker that keeps a group id and a search query as its filters. It restores them
 * from saved state, or on first creation from the fragment arguments, and stores them again in
 * onSaveInstanceState. The list stays hidden behind the empty text until handleResult shows it,
 * and subclasses install its adapter through setItemListAdapter. A row click casts the adapter
 * item to S and passes it to the inherited selectItemListener.
 */
package com.elrora.mmm.action;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elrora.mmm.R;
import com.elrora.mmm.dataloaders.ItemsPageDataLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ItemsFragment<S> extends SelectItemPageFragment<S, ItemsPageDataLoader.LoaderInputData, ItemsPageDataLoader<S>.LoaderOutputData> implements AdapterView.OnItemClickListener {

    public static final String GROUP_ID_KEY = "com.elrora.mmm.action.ItemsFragment.GROUP_ID_KEY";
    public static final String SEARCH_QUERY_KEY = "com.elrora.mmm.action.ItemsFragment.SEARCH_QUERY_KEY";
    private static final Logger LOG = LoggerFactory.getLogger(ItemsFragment.class);
    private String groupId = "";
    private String searchQuery = "";
    private TextView emptyText;
    private ListView itemsList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Saved state takes priority over the arguments, so filters changed through
            // updateFragment survive recreation; a missing key falls back to "".
            groupId = savedInstanceState.getString(GROUP_ID_KEY, "");
            searchQuery = savedInstanceState.getString(SEARCH_QUERY_KEY, "");
        } else {
            // On first creation the fragment needs arguments, because getArguments() is
            // dereferenced directly.
            groupId = getArguments().getString(GROUP_ID_KEY, "");
            searchQuery = getArguments().getString(SEARCH_QUERY_KEY, "");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LOG.trace("Creating view for food items fragment.");
        View view = inflater.inflate(R.layout.fragment_items_page, container, false);

        itemsList = (ListView) view.findViewById(R.id.items_page_items_list);
        itemsList.setOnItemClickListener(this);

        emptyText = (TextView) view.findViewById(R.id.items_page_items_list_empty_text);
        // Until handleResult runs, the empty text is visible and the list is gone.
        emptyText.setVisibility(View.VISIBLE);
        itemsList.setVisibility(View.GONE);

        return view;
    }

    public final void updateFragment(String newGroupId, String newSearchQuery) {
        groupId = newGroupId;
        searchQuery = newSearchQuery;

        // Both filters are stored before updatePage is called.
        updatePage();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(GROUP_ID_KEY, groupId);
        outState.putString(SEARCH_QUERY_KEY, searchQuery);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {

        // The unchecked cast depends on the adapter passed to setItemListAdapter holding S items.
        S item = (S) itemsList.getAdapter().getItem(position);
        selectItemListener.onItemSelected(item);

    }

    protected String getSearchQuery() {
        return searchQuery;
    }

    protected String getGroupId() {
        return groupId;
    }

    protected void setItemListAdapter(ArrayAdapter<S> adapter) {
        itemsList.setAdapter(adapter);
    }

    @Override
    public void handleResult(ItemsPageDataLoader<S>.LoaderOutputData loaderOutputData) {
        // Shows the list for any result, including an empty one; this method does not read
        // loaderOutputData.
        emptyText.setVisibility(View.GONE);
        itemsList.setVisibility(View.VISIBLE);
    }
}
