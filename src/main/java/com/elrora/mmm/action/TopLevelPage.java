/*
 * Hosts the app's main screen: a navigation drawer lists the data pages, and choosing one either
 * swaps a page fragment into the content frame or starts a separate activity for pages such as
 * settings or diagrams. A static map from page id to drawer row index sets the order of the
 * drawer's rows and is used to select, check and update them. Its defaults come from the system
 * configuration and can be overridden by saved preferences. A second, lockable drawer holds an add
 * menu that fragments supply through setAddMenuListAdapter. The activity also owns the current
 * date shared with every page, passes step counter updates to the visible fragment and, in
 * clinical study mode, shows the number of pending registrations on the drawer rows.
 */
package com.elrora.mmm.action;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.elrora.configuration.SystemConfigurations;
import com.elrora.data.DataUtils;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.SettingType;
import com.elrora.data.dataholders.NotificationDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.action.dialog.HelpOverlayDialogFragment;
import com.elrora.mmm.action.dialog.SimpleDialogFragment;
import com.elrora.mmm.listener.DateListener;
import com.elrora.mmm.listener.HelpOverlayListener;
import com.elrora.mmm.listener.ITopLevelPageAddMenu;
import com.elrora.mmm.listener.MainDrawerStateListener;
import com.elrora.mmm.widget.MainDrawerArrayAdapter;
import com.elrora.mmm.widget.MainDrawerListItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the selected page id and current date across recreation through onSaveInstanceState and
 * loadViews. It also acts as the date, drawer state, add menu and help overlay callback for its
 * fragments and dialogs.
 */
public class TopLevelPage extends ApplicationPage implements DateListener,
        MainDrawerStateListener, ITopLevelPageAddMenu, HelpOverlayListener {

    // PLEASE use unique positive integer values for ID's
    public static final int FOOD_PAGE_ID = 10;
    /**
     * The numeric id values do not set the drawer order; PAGE_POSITIONS does, so an id can be
     * added out of sequence, as weekly summary is.
     */
    public static final int WEIGHT_PAGE_ID = 20;
    public static final int BG_PAGE_ID = 30;
    public static final int BP_PAGE_ID = 40;
    public static final int MEDICINE_PAGE_ID = 50;
    public static final int EXERCISE_PAGE_ID = 60;
    public static final int LOGBOOK_PAGE_ID = 70;
    public static final int GOALS_PAGE_ID = 90;
    public static final int WEEKLY_SUMMARY_PAGE_ID = 130;
    public static final int DIAGRAMS_PAGE_ID = 80;
    public static final int ONLINE_SERVICES_PAGE_ID = 100;
    public static final int UPGRADE_PAGE_ID = 110;
    public static final int SETTINGS_PAGE_ID = 120;
    public static final int ABOUT_PAGE_ID = 140;
    public static final int LOGOUT_ID = 150;

    /**
     * Used both as saved instance state keys and as intent extra keys when this activity is
     * started for a given page and date.
     */
    public static final String SELECTED_PAGE_ID_KEY = "com.elrora.mmm.action.TopLevelPage.SELECTED_PAGE_ID_KEY";
    public static final String CURRENT_DATE_KEY = "com.elrora.mmm.action.TopLevelPage.CURRENT_DATE_KEY";
    
    /**
     * Preference keys read in setPagePositions; each one stores a drawer row index for one data
     * page.
     */
    public static final String FOOD_PAGE_POSITION_KEY = "com.elrora.mmm.action.TopLevelPage.FOOD_PAGE_POSITION_KEY";
    public static final String WEIGHT_PAGE_POSITION_KEY = "com.elrora.mmm.action.TopLevelPage.WEIGHT_PAGE_POSITION_KEY";
    public static final String BG_PAGE_POSITION_KEY = "com.elrora.mmm.action.TopLevelPage.BG_PAGE_POSITION_KEY";
    public static final String BP_PAGE_POSITION_KEY = "com.elrora.mmm.action.TopLevelPage.BP_PAGE_POSITION_KEY";
    public static final String MEDICINE_PAGE_POSITION_KEY = "com.elrora.mmm.action.TopLevelPage.MEDICINE_PAGE_POSITION_KEY";
    public static final String EXERCISE_PAGE_POSITION_KEY = "com.elrora.mmm.action.TopLevelPage.EXERCISE_PAGE_POSITION_KEY";
    public static final String LOGBOOK_PAGE_POSITION_KEY = "com.elrora.mmm.action.TopLevelPage.LOGBOOK_PAGE_POSITION_KEY";
    public static final String GOALS_PAGE_POSITION_KEY = "com.elrora.mmm.action.TopLevelPage.GOALS_PAGE_POSITION_KEY";
    public static final String DIAGRAMS_PAGE_POSITION_KEY = "com.elrora.mmm.action.TopLevelPage.DIAGRAMS_PAGE_POSITION_KEY";

    private static final Logger LOG = LoggerFactory.getLogger(TopLevelPage.class);

    /**
     * Static and mutable, so it is shared by every instance and keeps overrides written by
     * setPagePositions. A lookup of an id that was never put returns 0, the first row.
     */
    private static final SparseIntArray PAGE_POSITIONS = new SparseIntArray();

    // Default drawer positions; some may be overridden from preferences in setPagePositions().
    static {
        // Indices are handed out in insertion order. Outside clinical study this gives food 0,
        // blood glucose 1, medicine 2, weight 3, blood pressure 4, exercise 5, log book 6, goals
        // 7, diagrams 8, online services 9, upgrade 10, settings 11, about 12 and logout 13. In
        // clinical study, weekly summary takes 8 and diagrams 9, settings and about move to 10 and
        // 11, and the three non-study entries are absent.
        int position = 0;
        PAGE_POSITIONS.put(FOOD_PAGE_ID, position++);
        PAGE_POSITIONS.put(BG_PAGE_ID, position++);
        PAGE_POSITIONS.put(MEDICINE_PAGE_ID, position++);
        PAGE_POSITIONS.put(WEIGHT_PAGE_ID, position++);
        PAGE_POSITIONS.put(BP_PAGE_ID, position++);
        PAGE_POSITIONS.put(EXERCISE_PAGE_ID, position++);
        PAGE_POSITIONS.put(LOGBOOK_PAGE_ID, position++);
        PAGE_POSITIONS.put(GOALS_PAGE_ID, position++);
        if (MMMApplication.getConfiguration().getSystemConfiguration().equals(SystemConfigurations.ClinicalStudy)) {
            PAGE_POSITIONS.put(WEEKLY_SUMMARY_PAGE_ID, position++);
        }
        PAGE_POSITIONS.put(DIAGRAMS_PAGE_ID, position++);
        if (!MMMApplication.getConfiguration().getSystemConfiguration().equals(SystemConfigurations.ClinicalStudy)) {
            PAGE_POSITIONS.put(ONLINE_SERVICES_PAGE_ID, position++);
            PAGE_POSITIONS.put(UPGRADE_PAGE_ID, position++);
        }
        PAGE_POSITIONS.put(SETTINGS_PAGE_ID, position++);
        PAGE_POSITIONS.put(ABOUT_PAGE_ID, position++);
        if (!MMMApplication.getConfiguration().getSystemConfiguration().equals(SystemConfigurations.ClinicalStudy)) {
            PAGE_POSITIONS.put(LOGOUT_ID, position++);
        }
    }

    /**
     * -1 means no page has been selected yet, which selectPage treats as a no-op.
     */
    private int selectedPageId = -1;

    /**
     * Lazily filled cache of the fragment in the content frame, used only to relay step counts. It
     * is reset to null whenever the fragment may have changed, so it is looked up again on the
     * next update.
     */
    private TopLevelPageFragment<?, ?> currentPageFragment = null;

    /**
     * Shared date for all pages. It is mutated in place by onDateSet and replaced with today on
     * each drawer navigation.
     */
    private Calendar currentDate = Calendar.getInstance();

    /**
     * Last page title, kept so the action bar can be restored when the main drawer closes.
     */
    private CharSequence title;
    
    private CharSequence mainDrawerAppNameTitle;

    private DrawerLayout mainDrawer;

    private ListView mainDrawerList;

    /**
     * Right-side drawer for the add menu. It is locked closed until a fragment supplies an
     * adapter.
     */
    private ListView addDrawerList;

    private ActionBarDrawerToggle mainDrawerToggle;

    @Override
    protected void loadViews(Bundle savedInstanceState) {
        LOG.trace("Loading top level page.");

        setContentView(R.layout.top_level_page);

        // The same app name text is used as the initial title and as the title shown while the
        // main drawer is open.
        mainDrawerAppNameTitle = title = getResources().getText(R.string.app_name);

        mainDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        mainDrawerList = (ListView) findViewById(R.id.main_drawer);
        addDrawerList = (ListView) findViewById(R.id.add_drawer);

        mainDrawer.setDrawerShadow(R.drawable.main_drawer_shadow, Gravity.START);

        // Building the list also applies the preference overrides to PAGE_POSITIONS and sorts the
        // items, so the adapter's row indices match the stored positions.
        List<MainDrawerListItem> selectablePages = getMainDrawerList();
        mainDrawerList.setAdapter(new MainDrawerArrayAdapter(this, selectablePages, MMMApplication.getConfiguration().getSystemConfiguration().equals(SystemConfigurations.ClinicalStudy)));
        mainDrawerList.setOnItemClickListener(new MainDrawerClickListener());

        // Single choice mode lets setItemChecked highlight exactly one row, the selected page.
        mainDrawerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        addDrawerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        // The toggle reacts only to the main drawer; opening or closing the add drawer leaves the
        // title and menu unchanged.
        mainDrawerToggle = new ActionBarDrawerToggle(this, mainDrawer,
                R.drawable.ic_drawer, R.string.app_name, R.string.app_name) {
            public void onDrawerClosed(View view) {
                if (view.equals(mainDrawerList)) {
                    TopLevelPage.this.getActionBar().setTitle(title);
                    invalidateOptionsMenu();
                }
            }

            public void onDrawerOpened(View drawerView) {
                // Opening the main drawer shows the app name, rebuilds the options menu for the
                // drawer state and refreshes the pending registration counts on the rows.
                if (drawerView.equals(mainDrawerList)) {
                    TopLevelPage.this.getActionBar().setTitle(mainDrawerAppNameTitle);
                    invalidateOptionsMenu();
                    updateMeasurementPlan();
                }
            }
        };

        mainDrawer.setDrawerListener(mainDrawerToggle);

        // On recreation the FragmentManager has already restored the previous fragment, so no page
        // is selected again; only the activity's own state is rebuilt around it.
        if (savedInstanceState != null) {
            selectedPageId = savedInstanceState.getInt(SELECTED_PAGE_ID_KEY, -1);
            if (savedInstanceState.containsKey(CURRENT_DATE_KEY)) {
                this.currentDate = (Calendar) savedInstanceState
                        .getSerializable(CURRENT_DATE_KEY);
            }

            // Clears the cache so step counts are passed to the restored fragment instance, not to
            // one from the destroyed activity.
            currentPageFragment = null;
            TopLevelPageFragment<?, ?> actualCurrentFragment = (TopLevelPageFragment<?, ?>) getFragmentManager()
                    .findFragmentById(R.id.content_frame);
            if (actualCurrentFragment != null) {
                setTitle(actualCurrentFragment.getTitle());
            }
            else {
                LOG.error(
                        "Unable to get current fragment when loading top level page. Selected page id is {}.",
                        selectedPageId);
            }

            // The subtitle always shows the current date as day and abbreviated month.
            getActionBar().setSubtitle(
                    Utils.formatDate("dd MMM", currentDate.getTime()));

            // If the saved id was -1, the lookup falls back to 0, so the first row is scrolled to.
            mainDrawerList.setSelection(PAGE_POSITIONS.get(selectedPageId));
            mainDrawer.closeDrawer(mainDrawerList);
        }
        else {
            // Stays -1 when the intent has no extras, in which case selectPage does nothing and no
            // page fragment is added.
            int pageIDToGoToOnCreate = -1;

            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                currentDate = (Calendar) extras.getSerializable(CURRENT_DATE_KEY);
                // Without a page id extra, the first row of the sorted drawer is opened; by
                // default that is the food page.
                pageIDToGoToOnCreate = extras.getInt(SELECTED_PAGE_ID_KEY, selectablePages.get(0).id);
                
                LOG.debug("Got arguments when starting top level page. Current date is {}. Page id is {}. Intent extra {} page id.", 
                        currentDate == null ? "null" : Utils.formatDate("yyyy-MM-dd", currentDate.getTime()),
                        pageIDToGoToOnCreate,
                        extras.containsKey(SELECTED_PAGE_ID_KEY) ? "contains" : "does NOT contain");
                // A missing date extra reads as null, so the date falls back to now.
                if (currentDate == null) {
                    currentDate = Calendar.getInstance();
                }
            }
            
            // The first page is not put on the back stack, so pressing back from it leaves the
            // activity.
            selectPage(pageIDToGoToOnCreate, false);
        }
    }

    @Override
    public void onAddMenuClick() {
        // Closes the main drawer first so that both drawers are never open together.
        if (mainDrawer.isDrawerOpen(mainDrawerList)) {
            mainDrawer.closeDrawer(mainDrawerList);
        }

        int lockMode = mainDrawer.getDrawerLockMode(addDrawerList);
        // The add drawer only toggles while unlocked, which setAddMenuListAdapter allows only
        // after a non-null adapter has been supplied.
        if (lockMode == DrawerLayout.LOCK_MODE_UNLOCKED) {
            if (mainDrawer.isDrawerOpen(addDrawerList)) {
                mainDrawer.closeDrawer(addDrawerList);
            }
            else {
                mainDrawer.openDrawer(addDrawerList);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LOG.trace("Options menu item selected. Item: '{}'.", item.getTitle());

        boolean result;
        // The toggle consumes the home button. In that case the add drawer is closed so that it
        // does not stay open behind the main drawer.
        if (mainDrawerToggle.onOptionsItemSelected(item)) {
            if (mainDrawer.isDrawerOpen(addDrawerList)) {
                mainDrawer.closeDrawer(addDrawerList);
            }

            result = true;
        }
        else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Syncs the drawer indicator with the drawer state after any restore has happened in
        // onCreate.
        mainDrawerToggle.syncState();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        LOG.debug("Saving instance state. Selected page id is '{}'.", selectedPageId);
        // Read back in loadViews when the activity is recreated.
        outState.putInt(SELECTED_PAGE_ID_KEY, selectedPageId);
        outState.putSerializable(CURRENT_DATE_KEY, currentDate);
    }

    @Override
    public void onBackPressed() {
        TopLevelPageFragment<?, ?> currentFragmentToRemove;
        
        FragmentManager fragmentManager = getFragmentManager();
        // With an empty back stack the default handling runs, which ends the activity.
        if (fragmentManager.getBackStackEntryCount() < 1) {
            super.onBackPressed();
        }
        else {
            currentFragmentToRemove = (TopLevelPageFragment<?, ?>) fragmentManager
                    .findFragmentById(R.id.content_frame);
            // The pop reverses the last page transaction immediately, so the content frame holds
            // the page shown before it. The captured fragment is then removed explicitly as well.
            fragmentManager.popBackStackImmediate();

            if (currentFragmentToRemove != null) {
                fragmentManager.beginTransaction().remove(currentFragmentToRemove).commit();
                
                // After the pop the lookup returns the previous page. Its id, title and subtitle
                // are copied back so the drawer check and action bar match the visible page.
                currentFragmentToRemove = (TopLevelPageFragment<?, ?>) fragmentManager.findFragmentById(R.id.content_frame);
                selectedPageId = currentFragmentToRemove.getPageId();
                mainDrawerList.setItemChecked(
                        PAGE_POSITIONS.get(selectedPageId), true);
                setTitle(currentFragmentToRemove.getTitle());
                getActionBar().setSubtitle(currentFragmentToRemove.getSubTitle());

            }
            else {
                LOG.error("Unable to get current fragment when back pressed.");
            }
        }
    }

    @Override
    public void setAddMenuListAdapter(ListAdapter addMenuListAdapter) {
        // A null adapter locks the add drawer closed but leaves the previous adapter attached, so
        // getAddMenuListAdapter still returns it.
        if (addMenuListAdapter != null) {
            addDrawerList.setAdapter(addMenuListAdapter);
            mainDrawer
                    .setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, addDrawerList);
        }
        else {
            mainDrawer
                    .setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, addDrawerList);
        }
    }

    @Override
    public ListAdapter getAddMenuListAdapter() {
        return addDrawerList.getAdapter();
    }

    @Override
    public void setAddMenuItemClickListener(
            AdapterView.OnItemClickListener addMenuListItemClickListener) {
        addDrawerList.setOnItemClickListener(addMenuListItemClickListener);

    }

    @Override
    public boolean isDrawerOpen() {
        // Returns false before loadViews has created the drawer views.
        if (mainDrawer != null && mainDrawerList != null) {
            return mainDrawer.isDrawerOpen(mainDrawerList);
        }
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Passes the new configuration to the toggle so the drawer indicator is set again after a
        // change such as rotation.
        mainDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear,
            int dayOfMonth) {
        LOG.debug("Setting date to {}-{}-{}.", year, monthOfYear, dayOfMonth);
        // DatePicker months are zero-based like Calendar months, so they are passed through
        // unchanged. The time of day already held in currentDate is kept.
        currentDate.set(year, monthOfYear, dayOfMonth);

        getActionBar().setSubtitle(
                Utils.formatDate("dd MMM", currentDate.getTime()));
    }

    @Override
    public void setTitle(CharSequence title) {
        LOG.debug("Setting title to '{}'.", title);
        // The title is stored as well as shown because onDrawerClosed restores it from this field.
        this.title = title;
        getActionBar().setTitle(this.title);
    }

    @Override
    public void checkHelpOverlay(final String key,
            int helpOverlayImageResourceId, int helpOverlayStringResourceId) {
        // Each non-empty key shows its overlay once. The preference defaults to true, meaning not
        // yet shown, and is set to false only when the dialog is dismissed, so an overlay closed
        // by a process kill would appear again.
        if (key != null && !"".equals(key)) {
            final SharedPreferences settings = getSharedPreferences(
                    "TheMotherFuckingPreferences", Context.MODE_PRIVATE);
            if (settings.getBoolean(key, true)) {
                HelpOverlayDialogFragment helpOverlay = HelpOverlayDialogFragment
                        .getInstance(helpOverlayStringResourceId, helpOverlayImageResourceId, new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putBoolean(key, false);
                                editor.apply();
                            }
                        });
                helpOverlay.show(getFragmentManager(), null);
            }
        }
    }

    private List<MainDrawerListItem> getMainDrawerList() {
        List<MainDrawerListItem> mainDrawerListItems = new ArrayList<MainDrawerListItem>();

        // Items are added in a fixed order, but the returned order comes from the sort against
        // PAGE_POSITIONS below.
        mainDrawerListItems.add(new MainDrawerListItem(FOOD_PAGE_ID, R.string.hp_food, R.drawable.start_menu_food_selector));
        mainDrawerListItems.add(new MainDrawerListItem(WEIGHT_PAGE_ID, R.string.hp_weight, R.drawable.start_menu_weight_selector));
        
        // The blood glucose row gets the insulin label and the extra flag either in clinical study
        // mode or when the stored requires-insulin setting equals 1.
        if (MMMApplication.getConfiguration().getSystemConfiguration().equals(SystemConfigurations.ClinicalStudy) ||
                DataUtils.doubleEquals(PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration()).selectSetting(SettingType.RequiresInsulin), 1)) {
            mainDrawerListItems.add(new MainDrawerListItem(BG_PAGE_ID, R.string.hp_bloodsugar_insulin, R.drawable.start_menu_bg_selector, true));
        } else {
            mainDrawerListItems.add(new MainDrawerListItem(BG_PAGE_ID, R.string.hp_bloodsugar, R.drawable.start_menu_bg_selector));
        }
        mainDrawerListItems.add(new MainDrawerListItem(BP_PAGE_ID, R.string.hp_bloodpressure, R.drawable.start_menu_bp_selector));
        
        mainDrawerListItems.add(new MainDrawerListItem(MEDICINE_PAGE_ID, R.string.hp_medicine, R.drawable.start_menu_medicine_selector));
        mainDrawerListItems.add(new MainDrawerListItem(EXERCISE_PAGE_ID, R.string.hp_motion, R.drawable.start_menu_exercise_selector));
        mainDrawerListItems.add(new MainDrawerListItem(LOGBOOK_PAGE_ID, R.string.logbook_page_title, R.drawable.start_menu_log_book_selector));
        mainDrawerListItems.add(new MainDrawerListItem(GOALS_PAGE_ID, R.string.hp_goals, R.drawable.start_menu_goals_selector));

        if (MMMApplication.getConfiguration().getSystemConfiguration().equals(SystemConfigurations.ClinicalStudy)) {
            mainDrawerListItems.add(new MainDrawerListItem(WEEKLY_SUMMARY_PAGE_ID, R.string.weekly_summary_page_title, R.drawable.start_menu_weekly_summary_selector));
        }
        
        mainDrawerListItems.add(new MainDrawerListItem(DIAGRAMS_PAGE_ID, R.string.hp_diagrams, R.drawable.startmenu_sub_trends));
        if (!MMMApplication.getConfiguration().getSystemConfiguration().equals(SystemConfigurations.ClinicalStudy)) {
            mainDrawerListItems.add(new MainDrawerListItem(ONLINE_SERVICES_PAGE_ID, R.string.online_services_page_title, R.drawable.startmenu_sub_online));
            mainDrawerListItems.add(new MainDrawerListItem(UPGRADE_PAGE_ID, R.string.upgrade_page_title, R.drawable.startmenu_sub_upgrade));
        }
        mainDrawerListItems.add(new MainDrawerListItem(SETTINGS_PAGE_ID, R.string.sp_title_settings, R.drawable.startmenu_sub_settings));
        mainDrawerListItems.add(new MainDrawerListItem(ABOUT_PAGE_ID, R.string.sp_about, R.drawable.startmenu_sub_about));
        if (!MMMApplication.getConfiguration().getSystemConfiguration().equals(SystemConfigurations.ClinicalStudy)) {
            mainDrawerListItems.add(new MainDrawerListItem(LOGOUT_ID, R.string.logout_menu_text, R.drawable.start_menu_logout_selector));
        }

        // Must run before sorting, because the comparator reads the positions this call may
        // override.
        setPagePositions();

        Collections.sort(mainDrawerListItems, new MainDrawerListComparator());

        return mainDrawerListItems;
    }

    /**
     * Only the eight data pages can be reordered. Each key falls back to the position already in
     * the map, so missing preferences keep the defaults or the values from an earlier call. Stored
     * indices are used as given, so they must stay a permutation of the default ones or rows and
     * positions stop matching.
     */
    private void setPagePositions() {
        SharedPreferences settings = getSharedPreferences(
                "TheMotherFuckingPreferences", Context.MODE_PRIVATE);

        PAGE_POSITIONS.put(FOOD_PAGE_ID, settings.getInt(FOOD_PAGE_POSITION_KEY, PAGE_POSITIONS.get(FOOD_PAGE_ID)));
        PAGE_POSITIONS.put(WEIGHT_PAGE_ID, settings.getInt(WEIGHT_PAGE_POSITION_KEY, PAGE_POSITIONS.get(WEIGHT_PAGE_ID)));
        PAGE_POSITIONS.put(BG_PAGE_ID, settings.getInt(BG_PAGE_POSITION_KEY, PAGE_POSITIONS.get(BG_PAGE_ID)));
        PAGE_POSITIONS.put(BP_PAGE_ID, settings.getInt(BP_PAGE_POSITION_KEY, PAGE_POSITIONS.get(BP_PAGE_ID)));
        PAGE_POSITIONS.put(MEDICINE_PAGE_ID, settings.getInt(MEDICINE_PAGE_POSITION_KEY, PAGE_POSITIONS.get(MEDICINE_PAGE_ID)));
        PAGE_POSITIONS.put(EXERCISE_PAGE_ID, settings.getInt(EXERCISE_PAGE_POSITION_KEY, PAGE_POSITIONS.get(EXERCISE_PAGE_ID)));
        PAGE_POSITIONS.put(LOGBOOK_PAGE_ID, settings.getInt(LOGBOOK_PAGE_POSITION_KEY, PAGE_POSITIONS.get(LOGBOOK_PAGE_ID)));
        PAGE_POSITIONS.put(GOALS_PAGE_ID, settings.getInt(GOALS_PAGE_POSITION_KEY, PAGE_POSITIONS.get(GOALS_PAGE_ID)));
    }

    private static class MainDrawerListComparator implements
            Comparator<MainDrawerListItem> {
        @Override
        public int compare(MainDrawerListItem item1, MainDrawerListItem item2) {
            // Orders rows by their drawer index. Items with an id missing from the map compare as
            // index 0.
            return Integer.valueOf(PAGE_POSITIONS.get(item1.id)).compareTo(PAGE_POSITIONS.get(item2.id));
        }
    }

    /**
     * Handles taps on the main drawer. Choosing a different page resets the date to now before
     * opening it; tapping the current page only closes the drawer.
     */
    private class MainDrawerClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The adapter's row id is treated as the page id.
            if (selectedPageId != (int) id) {
                currentDate = Calendar.getInstance();
                selectPage((int) id, true);

                // selectPage changes selectedPageId only for fragment pages. After a tap that
                // opens an activity, such as settings, the check moves back to the row of the page
                // still shown in the content frame.
                mainDrawerList.setItemChecked(PAGE_POSITIONS.get(selectedPageId), true);
            }
            else {
                mainDrawer.closeDrawer(mainDrawerList);
            }
        }
    }

    /**
     * Loads the page for pageId. Data pages become a fragment in the content frame, optionally
     * added to the back stack. Diagrams, online services, upgrade, settings and about start a
     * separate activity that is given the current date. Logout shows a confirmation dialog. Ids
     * that do not fit the system configuration, and unknown ids, are logged or ignored and leave
     * everything unchanged.
     */
    private void selectPage(int pageId, boolean addToBackStack) {
        LOG.debug("Selecting page with id {}.", pageId);

        if (pageId != -1) {
            TopLevelPageFragment<?, ?> pageFragment = null;
            Intent subLevelPageIntent = null;

            Bundle args = new Bundle();

            switch (pageId) {
            case FOOD_PAGE_ID:
                pageFragment = new FoodPageFragment();
                break;
            case WEIGHT_PAGE_ID:
                pageFragment = new WeightPageFragment();
                break;
            case BG_PAGE_ID:
                pageFragment = new BloodGlucosePageFragment();
                break;
            case BP_PAGE_ID:
                pageFragment = new BloodPressureFragment();
                break;
            case MEDICINE_PAGE_ID:
                pageFragment = new MedicinePageFragment();
                break;
            case EXERCISE_PAGE_ID:
                pageFragment = new ExerciseInputPageFragment();
                break;
            case LOGBOOK_PAGE_ID:
                pageFragment = new LogBookPageFragment();
                break;
            case GOALS_PAGE_ID:
                pageFragment = new GoalsPageFragment();
                break;
            case DIAGRAMS_PAGE_ID:
                subLevelPageIntent = new Intent(this, DiagramPage.class);
                // Each activity page gets the date under the sub-level page's date key rather than
                // this class's key.
                subLevelPageIntent.putExtra("com.elrora.mmm.action.SubLevelPage.CURRENT_DATE_KEY", currentDate);
                break;
            case ONLINE_SERVICES_PAGE_ID:
                if (!MMMApplication.getConfiguration().getSystemConfiguration().equals(SystemConfigurations.ClinicalStudy)) {
                    subLevelPageIntent = new Intent(this, OnlineServicesPage.class);
                    subLevelPageIntent.putExtra("com.elrora.mmm.action.SubLevelPage.CURRENT_DATE_KEY", currentDate);
                } else {
                    LOG.error("Online services page selected although system configuration is clinical study.");
                    return;
                }
                break;
            case UPGRADE_PAGE_ID:
                if (!MMMApplication.getConfiguration().getSystemConfiguration().equals(SystemConfigurations.ClinicalStudy)) {
                    subLevelPageIntent = new Intent(this, UpgradePage.class);
                    subLevelPageIntent.putExtra("com.elrora.mmm.action.SubLevelPage.CURRENT_DATE_KEY", currentDate);
                } else {
                    LOG.error("Upgrade page selected although system configuration is clinical study.");
                    return;
                }
                break;
            case SETTINGS_PAGE_ID:
                subLevelPageIntent = new Intent(this, SettingsPagePersonal.class);
                subLevelPageIntent.putExtra("com.elrora.mmm.action.SubLevelPage.CURRENT_DATE_KEY", currentDate);
                break;
            case ABOUT_PAGE_ID:
                subLevelPageIntent = new Intent(this, SettingsPageAbout.class);
                subLevelPageIntent.putExtra("com.elrora.mmm.action.SubLevelPage.CURRENT_DATE_KEY", currentDate);
                break;
            case WEEKLY_SUMMARY_PAGE_ID:
                if (MMMApplication.getConfiguration().getSystemConfiguration().equals(SystemConfigurations.ClinicalStudy)) {
                    pageFragment = new WeeklySummaryPageFragment();
                } else {
                    LOG.error("Weekly summary page selected although system configuration is NOT clinical study.");
                    return;
                }
                break;
            // Logout always returns before any drawer update, so the selection stays where it was
            // whichever button is pressed.
            case LOGOUT_ID:
                if (!MMMApplication.getConfiguration().getSystemConfiguration().equals(SystemConfigurations.ClinicalStudy)) {
                    SimpleDialogFragment logoutDialog = SimpleDialogFragment.
                            createAlertDialog(
                                new SimpleDialogFragment.SimpleDialogFragmentListener() {
                                    @Override
                                    public void onPositiveClick(SimpleDialogFragment dialog) {
                                        SharedPreferences settings = getSharedPreferences("TheMotherFuckingPreferences", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = settings.edit();

                                        // The flag is written to preferences before logout runs.
                                        editor.putBoolean("Preferences_LOGGING_OUT_KEY", true);
                                        editor.apply();

                                        logout(true, false);
                                    }

                                    @Override
                                    public void onNegativeClick(SimpleDialogFragment dialog) {}
                                }, R.string.logout_question_title, 
                                R.string.logout_question_text, 
                                R.string.Yes, R.string.No);
    
                    logoutDialog.show(getFragmentManager(), null);
                } else {
                    LOG.error("Logout selected although system configuration is clinical study.");
                }
                return;
            default:
                return;
            }

            // A null intent here means a fragment page was built, because every branch that
            // creates neither has already returned.
            if (subLevelPageIntent == null) {
                // The fragment receives the date and page id as arguments, under the fragment's
                // own keys.
                args.putSerializable("com.elrora.mmm.action.TopLevelPageFragment.CURRENT_DATE_KEY", currentDate);
                args.putInt("com.elrora.mmm.action.TopLevelPageFragment.PAGE_ID_KEY", pageId);
                pageFragment.setArguments(args);

                FragmentManager fragmentManager = getFragmentManager();
                Fragment existingFragment = fragmentManager.findFragmentById(R.id.content_frame);

                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // Removing the old page and adding the new one in one transaction lets a back
                // stack pop reverse both together, which onBackPressed depends on.
                if (existingFragment != null) {
                    fragmentTransaction.remove(existingFragment);
                }
                fragmentTransaction.add(R.id.content_frame, pageFragment);
                if (addToBackStack) {
                    fragmentTransaction.addToBackStack(null);
                }
                fragmentTransaction.commit();

                // Recorded only for fragment pages; activity pages leave the selected page
                // unchanged.
                selectedPageId = pageId;
                // Clears the step counter cache, since the new fragment has replaced the old one.
                currentPageFragment = null;
                setTitle(pageFragment.getTitle());

                getActionBar().setSubtitle(
                        Utils.formatDate("dd MMM", currentDate.getTime()));
            }

            // Scrolls to and checks the chosen page's row, also for activity pages; the click
            // listener then resets the check to selectedPageId.
            mainDrawerList.setSelection(PAGE_POSITIONS.get(pageId));
            mainDrawerList.setItemChecked(PAGE_POSITIONS.get(pageId), true);

            // The drawer is closed before any activity starts, so it is already closed when the
            // user comes back.
            mainDrawer.closeDrawer(mainDrawerList);

            if (subLevelPageIntent != null) {
                startActivity(subLevelPageIntent);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Closes an add drawer left open, for example after leaving for another activity from an
        // add menu entry.
        if (mainDrawer.isDrawerOpen(addDrawerList)) {
            mainDrawer.closeDrawer(addDrawerList);
        }
    }

    @Override
    protected boolean receiveStepCounterUpdates() {
        // Returns true so this page is sent step counter updates.
        return true;
    }

    @Override
    protected void onStepCounterUpdated(int stepCounterValue) {
        super.onStepCounterUpdated(stepCounterValue);

        LOG.debug("Step count is {}.", stepCounterValue);

        // The fragment is looked up only when the cache is empty, so repeated updates avoid a
        // FragmentManager lookup.
        if (currentPageFragment == null) {
            currentPageFragment = (TopLevelPageFragment<?, ?>) getFragmentManager()
                    .findFragmentById(R.id.content_frame);
        }

        if (currentPageFragment != null) {
            LOG.debug("Relaying step count update to page with id {}.",
                    currentPageFragment.getPageId());

            currentPageFragment.onStepCounterUpdated(stepCounterValue);
        }
        else if (currentPageFragment == null) {
            LOG.debug("Step count updated but current fragment is null or not exercise input page.");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Drops the cache so that no fragment reference outlives a pause; the next update after
        // resuming looks it up again.
        currentPageFragment = null;
    }

    @Override
    protected void onRestart() {
        // Need to update requires insulin value if it has been changed.
        int itemPosition = PAGE_POSITIONS.get(BG_PAGE_ID);
        // The adapter row is found through PAGE_POSITIONS, which relies on the sorted rows
        // matching the stored indices.
        final MainDrawerArrayAdapter adapter = (MainDrawerArrayAdapter) mainDrawerList.getAdapter();
        MainDrawerListItem item = adapter.getItem(itemPosition);
        if (item != null) {
            // Uses the same rule as getMainDrawerList, so the label matches what a freshly built
            // drawer would show.
            if (MMMApplication.getConfiguration().getSystemConfiguration().equals(SystemConfigurations.ClinicalStudy) ||
                    DataUtils.doubleEquals(PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration()).selectSetting(SettingType.RequiresInsulin), 1)) {
                item.textResourceId = R.string.hp_bloodsugar_insulin;
            } else {
                item.textResourceId = R.string.hp_bloodsugar;
            }
            adapter.notifyDataSetChanged();
        } else {
            LOG.error("Unable to update main drawer for requires insulin setting. Unable to get item @ position {}.", itemPosition);
        }
        super.onRestart();
    }

    @Override
    public Calendar getCurrentDate() {
        return currentDate;
    }

    /**
     * Only runs in clinical study mode. The pending registration counts are read from the database
     * on a new thread, and the rows are updated back on the thread that called this method through
     * the Handler created here. Because it is called when the drawer opens, that is the UI thread.
     */
    private void updateMeasurementPlan() {
        if (MMMApplication.getConfiguration().getSystemConfiguration().equals(SystemConfigurations.ClinicalStudy)) {
            // Created before the thread starts so that it is bound to the calling thread's looper
            // and not to the worker's.
            final Handler handler = new Handler();
            
            final MainDrawerArrayAdapter adapter = (MainDrawerArrayAdapter) mainDrawerList.getAdapter();
            if (adapter != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final NotificationDataHolder data = PatientDBHelper
                                .getInstance(TopLevelPage.this, MMMApplication.getConfiguration())
                                .getNotificationData(new Date());
                        // Adapter rows and notifyDataSetChanged must be touched on the UI thread,
                        // so the results are posted back instead of applied on the worker.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                boolean updated = false;
                                int itemPosition = PAGE_POSITIONS.get(WEIGHT_PAGE_ID);
                                MainDrawerListItem item = adapter.getItem(itemPosition);
                                if (item != null) {
                                    // Each row compares its old count with the new one before
                                    // overwriting it; updated becomes true if any count changed.
                                    updated |= item.registrationsLeft != data.getNumberOfPendingWeightRegistrations();
                                    item.registrationsLeft = data.getNumberOfPendingWeightRegistrations();
                                }
                                itemPosition = PAGE_POSITIONS.get(FOOD_PAGE_ID);
                                item = adapter.getItem(itemPosition);
                                if (item != null) {
                                    updated |= item.registrationsLeft != data.getNumberOfPendingFoodRegistrations();
                                    item.registrationsLeft = data.getNumberOfPendingFoodRegistrations();
                                }
                                itemPosition = PAGE_POSITIONS.get(BG_PAGE_ID);
                                item = adapter.getItem(itemPosition);
                                if (item != null) {
                                    // The blood glucose row holds two counters, glucose and
                                    // scheduled insulin, and a change in either one triggers a
                                    // redraw.
                                    updated |= (item.registrationsLeft != data.getNumberOfPendingBloodGlucoseRegistrations() || 
                                            item.registrationsLeftAlt != data.getNumberOfPendingScheduledInsulinRegistrations());
                                    item.registrationsLeft = data.getNumberOfPendingBloodGlucoseRegistrations();
                                    item.registrationsLeftAlt = data.getNumberOfPendingScheduledInsulinRegistrations();
                                }
                                itemPosition = PAGE_POSITIONS.get(BP_PAGE_ID);
                                item = adapter.getItem(itemPosition);
                                if (item != null) {
                                    updated |= item.registrationsLeft != data.getNumberOfPendingBloodPressureRegistrations();
                                    item.registrationsLeft = data.getNumberOfPendingBloodPressureRegistrations();
                                }
                                itemPosition = PAGE_POSITIONS.get(EXERCISE_PAGE_ID);
                                item = adapter.getItem(itemPosition);
                                if (item != null) {
                                    updated |=  item.registrationsLeft != data.getNumberOfPendingExerciseRegistrations();
                                    item.registrationsLeft = data.getNumberOfPendingExerciseRegistrations();
                                }
                                itemPosition = PAGE_POSITIONS.get(MEDICINE_PAGE_ID);
                                item = adapter.getItem(itemPosition);
                                if (item != null) {
                                    updated |= item.registrationsLeft != data.getNumberOfPendingScheduledMedicineRegistrations();
                                    item.registrationsLeft = data.getNumberOfPendingScheduledMedicineRegistrations();
                                }
                                // The list is only redrawn when at least one count changed, so
                                // opening the drawer with unchanged counts causes no redraw.
                                if (updated) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                }).start();
            }
            else {
                LOG.error("Unable to update remaining measurements indications. Adapter is null.");
            }
        }
    }
}
