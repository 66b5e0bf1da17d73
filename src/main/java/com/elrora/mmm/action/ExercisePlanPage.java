/*
 * Shows a week-long exercise plan as a seven-page ViewPager with one ExercisePlanPageFragment per
 * weekday, ordered from the default Calendar's first day of the week. When an item's edit is
 * requested, the pager is hidden and an input fragment for that item fills the content container;
 * home or back removes that fragment and shows the pager again. The selected day and the item
 * being edited are the shared state: onSaveInstanceState stores them and loadViews restores them.
 * The static weekDayPositions maps page index to WeekDay, and getWeekDayPosition maps a day back
 * to its index.
 */
package com.elrora.mmm.action;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.elrora.data.WeekDay;
import com.elrora.data.dataholders.MetsRegimeItemDataHolder;
import com.elrora.mmm.R;
import com.elrora.mmm.action.dialog.InputDialogFragment;
import com.elrora.mmm.business.MetsRegimeItemDataHolderHelper;
import com.elrora.mmm.listener.OnEditExerciseItemListener;
import com.elrora.mmm.widget.MetsRegimeItemDataHolderAdapter;

import java.util.Calendar;

/**
 * Edit requests arrive through onEditItemClicked, and the activity also passes itself to the
 * MetsRegimeItemDataHolderHelper that backs the input fragment.
 */
public class ExercisePlanPage extends SubLevelPage implements OnEditExerciseItemListener {
    public static final String CURRENT_WEEK_DAY_KEY = "com.elrora.mmm.action.ExercisePlanPage.CURRENT_WEEK_DAY_KEY";
    public static final String EDITING_ITEM_KEY = "com.elrora.mmm.action.ExercisePlanPage.EDITING_ITEM_KEY";
    public static final String PARENT_KEY = "com.elrora.mmm.action.ExercisePlanPage.PARENT_KEY";
    /**
     * Matches the seven entries setPagePosition fills, at keys 0 through 6.
     */
    public static final int NUM_PAGES = 7;
    /**
     * Stays null when the activity starts with no extras, and getWeekDayPosition then yields -1.
     */
    private WeekDay currentWeekDay;
    /**
     * Page index to day, in calendar order with wrap-around; with Sunday first, index 0 is Sunday,
     * 1 is Monday and 6 is Saturday.
     */
    private static final SparseArray<WeekDay> weekDayPositions;
    private ExercisePlanPagePagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private PagerTabStrip pagerTabStrip;
    /**
     * Non-null while the edit fragment is meant to be shown; back, home and saved state all branch
     * on it.
     */
    private MetsRegimeItemDataHolder editingItem;

    static {
        weekDayPositions = new SparseArray<WeekDay>();
        // Built once at class load, so it follows the first day of the week in effect at that
        // time.
        setPagePosition(weekDayPositions, 0, getFirstDayOfWeek());
    }

    @Override
    protected void loadViews(Bundle savedInstanceState) {
        super.loadViews(savedInstanceState);

        setContentView(R.layout.exercise_plan_page);

        viewPager = (ViewPager) findViewById(R.id.exercise_plan_page_pager);
        pagerAdapter = new ExercisePlanPagePagerAdapter(getFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Make sure all action modes are ended when page changes
                ExercisePlanPageFragment pageFragment = pagerAdapter.getFragmentAt(getWeekDayPosition(currentWeekDay)); 
                if (pageFragment != null) {
                    pageFragment.endActionMode();                    
                }
                currentWeekDay = weekDayPositions.get(position);
            }
        });

        pagerTabStrip = (PagerTabStrip) findViewById(R.id.exercise_plan_page_tab_strip);
        pagerTabStrip.setDrawFullUnderline(true);
        
        if (savedInstanceState != null) {
            currentWeekDay = (WeekDay) savedInstanceState.getSerializable(CURRENT_WEEK_DAY_KEY);
            // The key is only written while editing, so its absence means the pager was showing.
            if (savedInstanceState.containsKey(EDITING_ITEM_KEY)) {
                editingItem = (MetsRegimeItemDataHolder) savedInstanceState.getSerializable(EDITING_ITEM_KEY); 
            }
            // startEditFragment removes any fragment already in the container before adding a
            // fresh input fragment, and false keeps this restore from adding a back-stack entry.
            if (editingItem != null) {
                // Restore edit fragment
                startEditFragment(false);
            } else {
                int currentPosition = getWeekDayPosition(currentWeekDay);
                viewPager.setCurrentItem(currentPosition);
                pagerAdapter.notifyDataSetChanged();
            }
        } else {
            //Get current week day
            Bundle extras = getIntent().getExtras();
            // With no extras, no day is set and the pager keeps its default page.
            if (extras != null) {
                if (extras.containsKey(CURRENT_WEEK_DAY_KEY)) {
                    currentWeekDay = (WeekDay) extras.getSerializable(CURRENT_WEEK_DAY_KEY);
                } else {
                    // Falls back to the first day, which is always page 0.
                    currentWeekDay = getFirstDayOfWeek();
                }
                viewPager.setCurrentItem(getWeekDayPosition(currentWeekDay));
            }
        }
        getActionBar().setTitle(R.string.exercise_plan_page_title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // While editing, the up button leaves edit mode instead of leaving the activity.
            case android.R.id.home:
                if (editingItem != null) {
                    endEditFragment();
                } else {
                    navigateUp(this);
                }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onEditItemClicked(MetsRegimeItemDataHolder item) {
        // A null item only clears editingItem; no fragment transaction runs.
        editingItem = item;
        if (editingItem != null) {
            startEditFragment(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(CURRENT_WEEK_DAY_KEY, currentWeekDay);
        if (editingItem != null) {
            outState.putSerializable(EDITING_ITEM_KEY, editingItem);
        }
    }

    /**
     * Linear search over the seven entries, returning -1 when no day matches, including for null;
     * with Monday first, Thursday gives 3.
     */
    private int getWeekDayPosition(WeekDay weekDay) {
        int result = -1;
        for (int i = 0; i < weekDayPositions.size(); i++) {
            // The keys are exactly 0 to 6, so the loop index doubles as the key passed to get.
            if (weekDayPositions.get(i).equals(weekDay)) {
                result = i;
                break;
            }
        }

        return result;
    }

    private String getWeekDayTabText(int position) {
        String result = null;
        switch (weekDayPositions.get(position)) {
            case Monday:
                result = getString(R.string.Mon);
                break;
            case Tuesday:
                result = getString(R.string.Tue);
                break;
            case Wednesday:
                result = getString(R.string.Wed);
                break;
            case Thursday:
                result = getString(R.string.Thu);
                break;
            case Friday:
                result = getString(R.string.Fri);
                break;
            case Saturday:
                result = getString(R.string.Sat);
                break;
            case Sunday:
                result = getString(R.string.Sun);
                break;
            // Any unmatched day gets the Monday label.
            default:
                result = getString(R.string.Mon);
        }
        return result;
    }

    private static WeekDay getFirstDayOfWeek() {
        WeekDay day;
        // Translates java.util.Calendar day constants to WeekDay, treating Monday and any unknown
        // value alike.
        switch (Calendar.getInstance().getFirstDayOfWeek()) {
            case Calendar.SUNDAY:
                day = WeekDay.Sunday;
                break;
            case Calendar.TUESDAY:
                day = WeekDay.Tuesday;
                break;
            case Calendar.WEDNESDAY:
                day = WeekDay.Wednesday;
                break;
            case Calendar.THURSDAY:
                day = WeekDay.Thursday;
                break;
            case Calendar.FRIDAY:
                day = WeekDay.Friday;
                break;
            case Calendar.SATURDAY:
                day = WeekDay.Saturday;
                break;
            case Calendar.MONDAY:
            default:
                day = WeekDay.Monday;
        }
        return day;
    }

    /**
     * Recursively fills keys index through 6, each call storing weekDay and then recursing with
     * the following day, wrapping Sunday to Monday; starting at 0 this makes seven stores, and the
     * eighth call stops at the index check.
     */
    private static void setPagePosition(SparseArray<WeekDay> positions, int index, WeekDay weekDay) {
        if (index <= 6) {
            positions.put(index, weekDay);
            switch (weekDay) {
                case Monday:
                    setPagePosition(positions, index+1, WeekDay.Tuesday);
                    break;
                case Tuesday:
                    setPagePosition(positions, index+1, WeekDay.Wednesday);
                    break;
                case Wednesday:
                    setPagePosition(positions, index+1, WeekDay.Thursday);
                    break;
                case Thursday:
                    setPagePosition(positions, index+1, WeekDay.Friday);
                    break;
                case Friday:
                    setPagePosition(positions, index+1, WeekDay.Saturday);
                    break;
                case Saturday:
                    setPagePosition(positions, index+1, WeekDay.Sunday);
                    break;
                case Sunday:
                    setPagePosition(positions, index+1, WeekDay.Monday);
                    break;
            }
        }
    }

    /**
     * Replaces the container's content with an input fragment built from an adapter and a helper
     * for editingItem, titles the action bar with the item's name, and hides the pager; callers
     * must set editingItem to non-null first.
     */
    private void startEditFragment(boolean addToStack) {
        getActionBar().setTitle(editingItem.name);
        FragmentManager fm = getFragmentManager();
        Fragment contentFragment = fm.findFragmentById(R.id.exercisePlan_page_content);
        FragmentTransaction ft = fm.beginTransaction();

        if (contentFragment != null) {
            ft.remove(contentFragment);
        }
        ft = ft.add(R.id.exercisePlan_page_content,
                InputDialogFragment.createInputFragment(
                        MetsRegimeItemDataHolderAdapter.getInstance(getApplicationContext(), editingItem),
                        new MetsRegimeItemDataHolderHelper(editingItem, this)));

        // A back-stack entry lets endEditFragment's popBackStackImmediate undo this transaction.
        if (addToStack) {
            ft.addToBackStack(null);            
        }
        ft.commit();
        // Hidden so only the edit fragment is visible in its place.
        viewPager.setVisibility(View.GONE);
    }

    /**
     * Clears edit state, restores the title and pager, returns to the day shown before editing,
     * and asks the visible page to refresh so changes made during editing appear.
     */
    private void endEditFragment() {
        getActionBar().setTitle(R.string.exercise_plan_page_title);
        editingItem = null;
        FragmentManager fm = getFragmentManager();
        // Looked up before popping, so the input fragment is still removed when it was added
        // without a back-stack entry, as after a restore.
        Fragment contentFragment = fm.findFragmentById(R.id.exercisePlan_page_content);
        getFragmentManager().popBackStackImmediate();
        if (contentFragment != null) {
            getFragmentManager().beginTransaction().remove(contentFragment).commit();
        }
        viewPager.setVisibility(View.VISIBLE);
        int weekDayPosition = getWeekDayPosition(currentWeekDay);
        viewPager.setCurrentItem(weekDayPosition, true);
        // The visible page fragment's updatePage runs next, on the fragment recorded for the
        // current item.
        pagerAdapter.notifyDataSetChanged();
        ExercisePlanPageFragment pageFragment = pagerAdapter.getFragmentAt(viewPager.getCurrentItem());
        if (pageFragment != null) {
            pageFragment.updatePage();
        }
    }

    /**
     * Creates a page fragment for each weekday position and records every live fragment by
     * position in fragmentRefMap, so the activity can reach the visible page to end its action
     * mode or refresh it.
     */
    private class ExercisePlanPagePagerAdapter extends FragmentStatePagerAdapter {
        private final SparseArray<ExercisePlanPageFragment> fragmentRefMap;

        public ExercisePlanPagePagerAdapter(FragmentManager fm) {
            super(fm);
            fragmentRefMap = new SparseArray<ExercisePlanPageFragment>();
        }

        @Override
        public Fragment getItem(int position) {
            // Each new page receives its day and the value of getCurrentDate().
            return ExercisePlanPageFragment.create(weekDayPositions.get(position), getCurrentDate());
        }

        /**
         * Returns null for positions whose fragment is not instantiated or has been destroyed, and
         * for -1.
         */
        public ExercisePlanPageFragment getFragmentAt(int position) {
            return fragmentRefMap.get(position);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Dropping the entry keeps getFragmentAt from handing out a destroyed fragment.
            fragmentRefMap.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getWeekDayTabText(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass may return a fragment restored from saved state without calling
            // getItem, so recording here covers both new and restored pages.
            ExercisePlanPageFragment fragment = (ExercisePlanPageFragment) super.instantiateItem(container, position);
            fragmentRefMap.put(position, fragment);
            return fragment;
        }
    }

    @Override
    public void onBackPressed() {
        // Back mirrors the up button: it first leaves edit mode, and only otherwise does the
        // default back action.
        if (editingItem != null) {
            endEditFragment();
        } else {
            super.onBackPressed();
        }
    }
}
