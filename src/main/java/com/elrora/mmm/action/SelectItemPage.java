/*
 * Forms the shared base of the item picker pages. One content frame shows either a groups fragment
 * or an items fragment, both made by subclass factory methods. Choosing a group, submitting a
 * search, going up or pressing back all route through selectPage. That method swaps or updates the
 * fragment and records which page is shown, plus the current group id and query. Those values and
 * the caller's parent key go into saved state. On recreation they are read back, while the
 * fragment manager restores the fragments themselves. Subclasses receive item picks through
 * SelectItemListener and set the activity result.
 */
package com.elrora.mmm.action;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;

import com.elrora.mmm.R;
import com.elrora.mmm.listener.SelectItemListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SelectItemPage<T> extends SubLevelPage implements SelectItemListener<T> {

    private static final Logger LOG = LoggerFactory.getLogger(SelectItemPage.class);

    public static final String RESULT_DATA_KEY = "com.elrora.mmm.action.SelectItemPage.RESULT_DATA_KEY";

    /**
     * True while the groups list fills the frame. It decides whether back and up leave the
     * activity or return to the groups list.
     */
    private boolean groupsPageSelected = true;

    public static final String SEARCH_QUERY_KEY = "com.elrora.mmm.action.SelectItemPage.SEARCH_QUERY_KEY";

    public static final String GROUP_ID_KEY = "com.elrora.mmm.action.SelectItemPage.GROUP_ID_KEY";

    public static final String PARENT_KEY = "com.elrora.mmm.action.SelectItemPage.PARENT_KEY";

    public static final String GROUPS_PAGE_SELECTED_KEY = "com.elrora.mmm.action.SelectItemPage.GROUPS_PAGE_SELECTED_KEY";

    /**
     * Group id last passed to selectPage; empty for the groups list and for a search.
     */
    private String groupId = "";

    /**
     * Parent key from the launching intent, exposed to subclasses through getParentKeyValue. It
     * stays null when the intent has no extras.
     */
    private String parent;

    private String searchQuery = "";

    @Override
    protected void loadViews(Bundle savedInstanceState) {
        super.loadViews(savedInstanceState);
        LOG.trace("Loading select food page.");
        setContentView(R.layout.select_item_page);

        // The defaults describe the groups page with no group or query, which is what a fresh
        // start shows.
        boolean groupsPage = true;
        String searchQuery = "";
        String groupId = "";

        if (savedInstanceState != null) {
            // After recreation the parent comes from saved state rather than the intent, with an
            // empty default.
            parent = savedInstanceState.getString(PARENT_KEY, "");
            groupId = savedInstanceState.getString(GROUP_ID_KEY, "");
            searchQuery = savedInstanceState.getString(SEARCH_QUERY_KEY, "");
            groupsPage = savedInstanceState.getBoolean(GROUPS_PAGE_SELECTED_KEY, true);
        } else {
            Bundle bundle = getIntent().getExtras();

            if (bundle != null) {
                parent = bundle.getString(PARENT_KEY, "");
            }
        }
        // On a fresh start the groups fragment is put in the frame. On a restore the fragment
        // manager brings back the shown fragment and back stack, so only the state is set.
        if (savedInstanceState == null) {
            // Here groupsPage is still true, so this puts a new groups fragment in the frame and
            // records the groups page as shown.
            selectPage(groupsPage, searchQuery, groupId);
        } else {
            this.groupId = groupId;
            this.searchQuery = searchQuery;
            groupsPageSelected = groupsPage;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These four keys match the ones loadViews reads back on recreation.
        outState.putBoolean(GROUPS_PAGE_SELECTED_KEY, groupsPageSelected);
        outState.putString(GROUP_ID_KEY, groupId);
        outState.putString(PARENT_KEY, parent);
        outState.putString(SEARCH_QUERY_KEY, searchQuery);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LOG.debug("New intent. Action is '{}'. Old action is '{}'", intent.getAction(), getIntent().getAction());

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String searchQuery = intent.getStringExtra(SearchManager.QUERY);
            LOG.debug("Search action received. Query is '{}'.", searchQuery);
            // Stores each submitted query with the app's recent-suggestions provider, so it can be
            // offered again as a suggestion.
            new SearchRecentSuggestions(this, "com.elrora.mmm.business.SearchSuggestionsProvider", 1).saveRecentQuery(searchQuery, null);
            // Shows items for the query with no group. If the items page is already up it is
            // refreshed in place; otherwise a new items fragment is pushed.
            selectPage(false, searchQuery, "");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        LOG.trace("Creating select food page options menu.");
        getMenuInflater().inflate(R.menu.select_item_page_menu, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        final MenuItem searchMenuItem = menu.findItem(R.id.select_item_page_menu_search);

        // Search is offered only on the food page. Its SearchView uses the searchable settings of
        // that page's own activity, so submitted queries are sent as ACTION_SEARCH intents to it.
        if (getPageClass().equals(SelectFoodPage.class)) {
            SearchView searchView = (SearchView) searchMenuItem.getActionView();
            searchView.setSearchableInfo(searchManager.getSearchableInfo(new ComponentName(getApplicationContext(), getPageClass())));

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returns false after collapsing the field so the SearchView still carries out
                    // its default search submission.
                    searchMenuItem.collapseActionView();
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    return false;
                }
            });
            searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
                @Override
                public boolean onSuggestionSelect(int position) {
                    // Collapsing first and returning false lets the SearchView still handle the
                    // chosen suggestion in its default way.
                    searchMenuItem.collapseActionView();
                    return false;
                }

                @Override
                public boolean onSuggestionClick(int position) {
                    searchMenuItem.collapseActionView();
                    return false;
                }
            });
        } else {
            searchMenuItem.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // From the items page, up pops the back-stack entry and then replaces the frame
                // with a new groups fragment. From the groups page it cancels and closes the
                // activity.
                if (!groupsPageSelected) {
                    getFragmentManager().popBackStack();
                    selectPage(true, "", "");
                } else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onGroupSelected(String groupId) {
        selectPage(false, "", groupId);
    }

    @Override
    public void onBackPressed() {
        // Back mirrors up: from the items page it returns to the groups list instead of leaving
        // the activity.
        if (!groupsPageSelected) {
            getFragmentManager().popBackStack();
            selectPage(true, "", "");
        } else {
            super.onBackPressed();
        }
    }

    protected final String getParentKeyValue() {
        return parent;
    }

    /**
     * Builds one fragment transaction. For the groups page the frame is replaced with a new groups
     * fragment. For items while the items page is already shown, the existing fragment is updated
     * and the transaction stays empty. For items from the groups page, a new items fragment is
     * created and added to the back stack, so popping returns to groups. The fields are set before
     * commit. For example, onGroupSelected with id "g" from the groups page creates an items
     * fragment for group "g" with an empty query.
     */
    private void selectPage(boolean groupsPage, String searchQuery, String groupId) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (groupsPage) {
            transaction.replace(R.id.select_item_page_content_frame, createGroupsFragment());
        } else {
            // While groupsPageSelected is false the frame holds the items fragment, so it is
            // updated rather than replaced.
            if (!groupsPageSelected) {
                ((ItemsFragment<?>) fragmentManager.findFragmentById(R.id.select_item_page_content_frame)).updateFragment(groupId, searchQuery);
            } else {
                ItemsFragment<?> fragment = createItemsFragment();
                Bundle args = new Bundle();
                // Passed as fragment arguments, so the group and query are kept if the fragment is
                // recreated.
                args.putString("com.elrora.mmm.action.ItemsFragment.GROUP_ID_KEY", groupId);
                args.putString("com.elrora.mmm.action.ItemsFragment.SEARCH_QUERY_KEY", searchQuery);
                fragment.setArguments(args);
                transaction.replace(R.id.select_item_page_content_frame, fragment);

                if (groupsPageSelected) {
                    transaction.addToBackStack(null);
                }
            }
        }

        this.groupId = groupId;
        this.searchQuery = searchQuery;
        groupsPageSelected = groupsPage;

        transaction.commit();
    }

    /**
     * Names the concrete activity. It is compared with SelectFoodPage to decide on search, and
     * used to look up that activity's searchable info.
     */
    protected abstract Class<?> getPageClass();

    protected abstract SelectItemPageFragment<?, ?, ?> createGroupsFragment();

    protected abstract ItemsFragment<?> createItemsFragment();
}
