/*
 * Activity that pages through ten info slides. A ViewPager gets one InfoSlidePageFragment for each
 * position, and a PageIndicator sized to the same count follows the swipes.
 */
package com.elrora.mmm.action;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.elrora.mmm.R;
import com.elrora.mmm.widget.PageIndicator;

public class InfoSlidePage extends ApplicationPage {

    public static final int NUM_PAGES = 10;

    private ViewPager viewPager;
    private PageIndicator pageIndicator;
    private PagerAdapter pagerAdapter;

    /**
     * Info slide page view adapter
     */
    private class InfoSlidePagerAdapter extends FragmentStatePagerAdapter {

        public InfoSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each call builds a new fragment for the position. As a FragmentStatePagerAdapter it
            // may destroy pages that are off screen and rebuild them later.
            return InfoSlidePageFragment.create(position);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }

    public void onCloseClick(View view) {
        // Closes the slides by finishing the activity.
        finish();
    }

    @Override
    protected void loadViews(Bundle savedInstanceState) {
        setContentView(R.layout.info_slide_page);

        pageIndicator = (PageIndicator) findViewById(R.id.isp_page_indicator);
        // The indicator is given NUM_PAGES, the same count the adapter reports, and starts on the
        // first page.
        pageIndicator.setPageCount(NUM_PAGES);
        pageIndicator.setCurrentpage(0);

        // The pager widget, contains pages
        viewPager = (ViewPager) findViewById(R.id.info_slide_pager);
        // The pager adapter, which provides the pages when swiping
        pagerAdapter = new InfoSlidePagerAdapter(getFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Registering the indicator as the page-change listener is what moves it as the user
        // swipes.
        viewPager.setOnPageChangeListener(pageIndicator);
    }

}
