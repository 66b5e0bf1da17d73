/*
 * Runs the exercise version of the item picker. The base class fills the screen with the groups
 * and items fragments made by the two factory methods, and a tapped exercise is returned to the
 * calling activity as the result. A week day passed in the launching intent is kept in a field and
 * carried through saved state.
 */
package com.elrora.mmm.action;

import android.content.Intent;
import android.os.Bundle;

import com.elrora.data.WeekDay;
import com.elrora.data.dataholders.MetsItemDataDataHolder;
import com.elrora.mmm.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectExercisePage extends SelectItemPage<MetsItemDataDataHolder> {
    
    public static final String CURRENT_WEEK_DAY_KEY = "com.elrora.mmm.action.SelectExercisePage.CURRENT_WEEK_DAY_KEY";
    
    private static final Logger LOG = LoggerFactory.getLogger(SelectExercisePage.class);
    
    private WeekDay currentWeekDay;

    @Override
    protected void loadViews(Bundle savedInstanceState) {
        super.loadViews(savedInstanceState);
        LOG.trace("Loading select exercise page.");
        
        // Saved state wins over the intent, so a recreated page keeps the day it was started with.
        // With neither present the field stays null.
        if (savedInstanceState != null) {
            currentWeekDay = (WeekDay) savedInstanceState.getSerializable(CURRENT_WEEK_DAY_KEY);
        } else {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                currentWeekDay = (WeekDay) bundle.getSerializable(CURRENT_WEEK_DAY_KEY);
            }
        }
        getActionBar().setTitle(R.string.select_exercise_page_title);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the same key loadViews reads, so the day survives recreation; a null day
        // is stored as null.
        outState.putSerializable(CURRENT_WEEK_DAY_KEY, currentWeekDay);
    }

    @Override
    public void onItemSelected(MetsItemDataDataHolder item) {
        Intent resultIntent = new Intent();
        // The caller reads the chosen holder from the result intent under RESULT_DATA_KEY.
        resultIntent.putExtra(RESULT_DATA_KEY, item);
        setResult(RESULT_OK, resultIntent);

        finish();
    }

    @Override
    protected Class<?> getPageClass() {
        // The base class compares this with SelectFoodPage to decide whether search is offered, so
        // the exercise page gets no search field.
        return SelectExercisePage.class;
    }
    
    @Override
    protected SelectItemPageFragment<?, ?, ?> createGroupsFragment() {
        return new ExerciseGroupsFragment();
    }
    
    @Override
    protected ItemsFragment<?> createItemsFragment() {
        return new ExerciseItemsFragment();
    }
}
