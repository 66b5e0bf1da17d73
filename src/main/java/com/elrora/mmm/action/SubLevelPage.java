/*
 * An abstract base activity for pages below the top level: it shows an Up button, holds a Calendar
 * date, and returns to its parent task when Up is pressed. loadViews restores the date from the
 * saved bundle when the activity is recreated; otherwise it passes the launching intent through
 * onNewIntent to read the date from an extra. onSaveInstanceState writes the date back under the
 * same key, so a later recreation finds it again.
 */
package com.elrora.mmm.action;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import com.elrora.mmm.Utils;

import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SubLevelPage extends ApplicationPage {
  public static final String CURRENT_DATE_KEY = SubLevelPage.class.getName() + ".CURRENT_DATE_KEY";
  private static final Logger LOG = LoggerFactory.getLogger(SubLevelPage.class);
  private Calendar currentDate;

  @Override
  protected void onNewIntent(Intent intent) {
    LOG.info("New intent received. Current date is {}.", currentDate == null ? "null" : Utils
        .formatShortDate(currentDate.getTime(), this));
    // Only the first intent that carries a date sets it; once a date is held, dates in later
    // intents are ignored.
    if (currentDate == null) {
      currentDate = (Calendar) intent.getSerializableExtra(CURRENT_DATE_KEY);
    }
    LOG.info("New intent received. Current date from extra is {}.",
        currentDate == null ? "null" : Utils.formatShortDate(currentDate.getTime(), this));
    super.onNewIntent(intent);
  }

  @Override
  protected void onResume() {
    super.onResume();
    cancelNavigationInactivityTimer();
  }

  @Override
  protected void loadViews(Bundle savedInstanceState) {
    getActionBar().setDisplayHomeAsUpEnabled(true);
    if (savedInstanceState != null) {
      currentDate = (Calendar) savedInstanceState.getSerializable(CURRENT_DATE_KEY);
    } else {
      LOG.info("Creating sub level page.");
      // The launching intent is routed through onNewIntent so that the first launch fills
      // currentDate the same way a later intent would.
      onNewIntent(getIntent());
    }
    // This is only logged, so subclasses can still get null from getCurrentDate.
    if (currentDate == null) {
      LOG.error("No current date when loading views.");
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    // android.R.id.home is the Up button enabled in loadViews.
    if (item.getItemId() == android.R.id.home) {
      navigateUp(this);
      handled = true;
    } else {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // A null date is stored as null and comes back as null on restore.
    outState.putSerializable(CURRENT_DATE_KEY, currentDate);
  }

  protected final void navigateUp(Activity sourceActivity) {
    NavUtils.navigateUpFromSameTask(sourceActivity);
  }

  protected Calendar getCurrentDate() {
    return currentDate;
  }

}
