/*
 * An abstract fragment base for top-level pages whose current date, drawer state, logout state and
 * add menu all belong to the hosting activity. onAttach caches the title and casts the activity to
 * four listener interfaces, so the activity must implement each of them. onCreate restores the
 * page id, and onActivityCreated installs or clears the activity's add-menu adapter unless a
 * logout is in progress. The options menu's visibility follows the drawer state and the subclass
 * flags. A date picked in the dialog is forwarded to the activity's DateListener, which then
 * supplies the date back through getCurrentDate.
 */
package com.elrora.mmm.action;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListAdapter;

import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.listener.DateListener;
import com.elrora.mmm.listener.ITopLevelPageAddMenu;
import com.elrora.mmm.listener.LogoutListener;
import com.elrora.mmm.listener.MainDrawerStateListener;

import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TopLevelPageFragment<S, T> extends DataLoaderFragment<S, T> implements
    DatePickerDialog.OnDateSetListener {
  public static final String CURRENT_DATE_KEY = TopLevelPageFragment.class.getName()
      + ".CURRENT_DATE_KEY";
  /**
   * The same key is used both for the fragment's arguments and for its saved instance state.
   */
  public static final String PAGE_ID_KEY = TopLevelPageFragment.class.getName() + ".PAGE_ID_KEY";
  private static final Logger LOG = LoggerFactory.getLogger(TopLevelPageFragment.class);

  private LogoutListener logoutListener;
  private MainDrawerStateListener mainDrawerStateListener;
  private DateListener dateListener;
  private ITopLevelPageAddMenu addDrawerListener;
  private String title;
  /**
   * This stays 0 when neither the saved state nor the arguments supply an id.
   */
  private int pageId;

  protected abstract int getLayoutResourceId();

  protected abstract int getTitleResourceId();

  protected abstract boolean showSelectDateAction();

  protected abstract boolean showAddAction();

  protected abstract ListAdapter getAddMenuAdapter();

  public String getTitle() {
    // title is null until onAttach has run.
    return title == null ? "" : title;
  }

  public String getSubTitle() {
    String subTitle = "";
    Calendar date = getCurrentDate();
    if (date != null) {
      subTitle = Utils.formatDate("dd MMM", date.getTime());
    }

    return subTitle;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    LOG.trace("Creating fragment.");

    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);

    // Set page id.
    if (savedInstanceState != null && savedInstanceState.containsKey(PAGE_ID_KEY)) {
      // Saved state takes precedence over the creation arguments, so the id survives recreation
      // even if the arguments change.
      pageId = savedInstanceState.getInt(PAGE_ID_KEY);
    } else {
      Bundle args = getArguments();
      if (args != null) {
        pageId = args.getInt(PAGE_ID_KEY);
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    savedInstanceState.putInt(PAGE_ID_KEY, pageId);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    LOG.trace("Creating view for fragment.");

    // title was set in onAttach, which runs before onCreateView.
    getActivity().setTitle(title);
    return inflater.inflate(getLayoutResourceId(), container, false);
  }

  @Override
  public void onAttach(Activity activity) {
    LOG.trace("Activity attached.");

    // The title is read before super.onAttach so that it is available as soon as the fragment is
    // attached.
    title = activity.getString(getTitleResourceId());

    super.onAttach(activity);

    // A ClassCastException is thrown here if the activity does not implement this interface or any
    // of the three below.
    logoutListener = (LogoutListener) activity;
    mainDrawerStateListener = (MainDrawerStateListener) activity;
    dateListener = (DateListener) activity;
    addDrawerListener = (ITopLevelPageAddMenu) activity;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    LOG.trace("Activity has been created.");

    // While logging out, the activity's add-menu adapter is left as it is.
    if (!isLoggingOut()) {
      // Set the add menu adapter.
      if (showAddAction()) {
        addDrawerListener.setAddMenuListAdapter(getAddMenuAdapter());
        // Clicks are forwarded to onAddMenuItemClick so that subclasses can handle them by
        // overriding it.
        addDrawerListener.setAddMenuItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            onAddMenuItemClick(parent, view, position, id);
          }
        });
      } else {
        // Clearing the adapter keeps a previous page's add items from showing on a page without an
        // add action.
        addDrawerListener.setAddMenuListAdapter(null);
      }
    } else {
      LOG.info("Logging out when activity has been created.");
    }

    super.onActivityCreated(savedInstanceState);
  }

  /**
   * This is a no-op hook that subclasses override to react when the add action is pressed.
   */
  public void onAddMenuClick() {
    // Virtual method.
  }

  public void onAddMenuItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Virtual method.
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    LOG.trace("Creating top level page options menu.");

    inflater.inflate(R.menu.top_level_page_menu, menu);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    boolean drawerOpen = isDrawerOpen();
    LOG.trace("Preparing options menu. Main drawer is {}.", drawerOpen ? "open" : "closed");

    // Both actions are hidden while the drawer is open, whatever the subclass flags say.
    menu.findItem(R.id.top_level_page_fragment_menu_select_day).setVisible(
        !drawerOpen && showSelectDateAction());
    menu.findItem(R.id.top_level_page_fragment_menu_add).setVisible(!drawerOpen && showAddAction());
    super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    boolean handled = false;
    switch (item.getItemId()) {
    // The picker is preset from the activity's date and uses the zero-based Calendar.MONTH, which
    // matches DatePickerDialog's month convention. Its maximum date is the current time, so future
    // days cannot be picked.
    case R.id.top_level_page_fragment_menu_select_day:
      // Open a date picker preset to the current date.
      DatePickerDialog datePicker = new DatePickerDialog(getActivity(), this, getCurrentDate().get(
          Calendar.YEAR), getCurrentDate().get(Calendar.MONTH), getCurrentDate().get(
          Calendar.DAY_OF_MONTH));
      // Restrict the maximum date.
      datePicker.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
      datePicker.show();
      handled = true;
      break;
    case R.id.top_level_page_fragment_menu_add:
      // Allow implementations of this fragment to react to menu clicks.
      addDrawerListener.onAddMenuClick();
      onAddMenuClick();
      handled = true;
      break;
    default:
      handled = super.onOptionsItemSelected(item);
    }

    return handled;
  }

  /**
   * Date was selected in dialog. Supply it to the date listener.
   */
  @Override
  public void onDateSet(DatePicker view, int year, int month, int day) {
    LOG.debug("Setting date to {}-{}-{}.", year, month, day);
    // Before onAttach there is no listener, and the picked date is dropped.
    if (dateListener != null) {
      dateListener.onDateSet(view, year, month, day);
    }
  }

  public int getPageId() {
    return pageId;
  }

  /**
   * This only logs the count; subclasses override it to use the step count.
   */
  public void onStepCounterUpdated(int stepCount) {
    LOG.debug("Step counter update received with step count {}.", stepCount);
  }

  /**
   * @return Returns a Calendar with the selected date.
   */
  protected final Calendar getCurrentDate() {
    // The fragment keeps no date of its own; each call reads it from the activity.
    return dateListener.getCurrentDate();
  }

  /**
   * @return Returns whether the user is trying to logout.
   */
  protected final boolean isLoggingOut() {
    // This returns false before the fragment is attached.
    return logoutListener != null ? logoutListener.isLoggingOut() : false;
  }

  /**
   * @return Returns whether the main navigation drawer is currently open.
   */
  protected final boolean isDrawerOpen() {
    return mainDrawerStateListener != null ? mainDrawerStateListener.isDrawerOpen() : false;
  }

  protected final Object getAddMenuItem(int position) {
    // The position indexes the adapter that onActivityCreated handed to the activity.
    ListAdapter listAdapter = addDrawerListener.getAddMenuListAdapter();
    return listAdapter.getItem(position);
  }
}
