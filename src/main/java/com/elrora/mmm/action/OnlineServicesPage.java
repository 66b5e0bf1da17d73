/*
 * Shows a plain sub-level page: after the base setup it loads the online services layout and sets
 * the action bar title.
 */
package com.elrora.mmm.action;

import android.os.Bundle;

import com.elrora.mmm.R;

public class OnlineServicesPage extends SubLevelPage {

    @Override
    protected void loadViews(Bundle savedInstanceState) {
        super.loadViews(savedInstanceState);

        setContentView(R.layout.fragment_online_services_page);
        getActionBar().setTitle(R.string.online_services_page_title);
    }
}
