/*
 * Opens the info slide activity directly and walks its pager through all ten slides. At each step
 * it checks that the page indicator follows the pager and that the visible slide shows the
 * matching header string. Tapping Done must then finish the activity.
 */
package com.elrora.mmm.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.elrora.mmm.AppRunner;
import com.elrora.mmm.R;
import com.elrora.mmm.Screen;
import com.elrora.mmm.NewUser;
import com.elrora.mmm.widget.PageIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The info slides: nothing in the app starts them, so the test does. */
@RunWith(AppRunner.class)
public class InfoSlidePageTest {

    @Test
    public void pagesThroughTheTenSlidesWithTheIndicatorAndCloses() {
        Application app = RuntimeEnvironment.getApplication();
        InfoSlidePage page = NewUser.open(InfoSlidePage.class);
        ViewPager pager = page.findViewById(R.id.info_slide_pager);
        PageIndicator indicator = page.findViewById(R.id.isp_page_indicator);
        int[] headers = {R.string.is_header_1, R.string.is_header_2, R.string.is_header_3, R.string.is_header_4, R.string.is_header_5,
                R.string.is_header_6, R.string.is_header_7, R.string.is_header_8, R.string.is_header_9, R.string.is_header_10};
        for (int i = 0; i < headers.length; i++) {
            pager.setCurrentItem(i);
            // The indicator and fragments are read only after idling, so the pager's page-change
            // work has had its chance to run.
            NewUser.idle();
            assertEquals(i, indicator.getCurrentPage());
            // The slide in view is the pager's primary page; its neighbours wait beside it.
            String shown = null;
            // With no fragment holding the user-visible hint, shown stays null and the header
            // assertion below fails.
            for (Fragment slide : page.getFragmentManager().getFragments()) {
                if (slide.getUserVisibleHint()) {
                    shown = ((TextView) slide.getView().findViewById(R.id.info_slide_header)).getText().toString();
                }
            }
            // The array is zero-based, so at i = 4 the pager shows the fifth slide and is_header_5
            // is expected.
            assertEquals(app.getString(headers[i]), shown);
        }
        Screen.tap(page, app.getString(R.string.Done));
        assertTrue(page.isFinishing());
    }
}
