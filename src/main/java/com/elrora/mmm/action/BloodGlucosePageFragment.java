/*
 * Shows one day's blood glucose, insulin and carbohydrate entries as a list and a chart, and lets
 * the user add, edit or remove them. updatePage starts a BloodGlucosePageDataLoader for the
 * current date; handleResult takes its output, fills the list adapter and rebuilds the chart
 * through updateDiagram. Adding and editing open EditBloodGlucosePage for a result;
 * onActivityResult writes added readings and insulin doses through PatientDBHelper, reloads the
 * page, and may show a feedback dialog for a reading dated today. Removing items in edit mode
 * deletes their measure events and then reloads. Carbohydrate rows are shown and charted, but they
 * can't be opened, selected or stored from this page.
 */
package com.elrora.mmm.action;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.elrora.configuration.SystemConfigurations;
import com.elrora.configuration.SystemFeature;
import com.elrora.data.DataUtils;
import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.SettingType;
import com.elrora.data.Units;
import com.elrora.data.dataholders.RegimeMedicineItemDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.action.dialog.SimpleDialogFragment;
import com.elrora.mmm.business.BloodGlucosePageDataHolder;
import com.elrora.mmm.dataloaders.BloodGlucosePageDataLoader;
import com.elrora.mmm.dataloaders.DataLoader;
import com.elrora.mmm.widget.BloodGlucosePageListAdapter;
import com.elrora.mmm.widget.EditableHeaderListAdapter;
import com.elrora.mmm.widget.TopLevelPageFragmentAddMenuAdapter;
import com.elrora.mmm.widget.TopLevelPageFragmentAddMenuItem;
import com.elrora.mmm.widget.chart.BloodGlucoseChart;
import com.elrora.mmm.widget.chart.BloodGlucoseChartObject;
import com.elrora.mmm.widget.chart.BloodGlucoseChartPointObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The type arguments are the list item holder, the loader's input (the day to load) and the
 * loader's output, which carries the values and the blood glucose unit.
 */
public class BloodGlucosePageFragment
      extends
         InputPageFragment<BloodGlucosePageDataHolder, DataLoader.LoaderInputData, BloodGlucosePageDataLoader.LoaderOutputData>
{
   private static final Logger LOG = LoggerFactory.getLogger(BloodGlucosePageFragment.class);
   /**
    * The two request codes tell onActivityResult whether the editor was opened to add or to edit,
    * so they must stay distinct.
    */
   private static final int ADD_REQUEST_CODE = 696969;
   private static final int EDIT_REQUEST_CODE = 969696;
   /**
    * Menu ids are matched in onAddMenuItemClick against the item's id, not its position in the
    * menu.
    */
   private static final int ADD_MENU_ID = 1;
   private static final int SET_GOAL_MENU_ID = 2;
   /**
    * Handed unchanged to the chart's setInsulinLimit in updateDiagram.
    */
   private static final int INSULIN_LIMIT = 19;

   /**
    * Carbohydrate y-span cut-off in grams, passed to the chart as is.
    */
   private static final float CARB_SPAN_CUT_OFF_GRAM = 150;
   /**
    * These bounds are given in mg/dL and are converted into the reading unit of the loader result
    * before the chart gets them.
    */
   private static final float MINIMUM_BG_SPAN_HIGH_MG_DL = 180;
   private static final float MINIMUM_BG_SPAN_LOW_MG_DL = 0;

   /**
    * After each updateDiagram call exactly one of these two views is visible: the chart when there
    * are items, the placeholder image otherwise.
    */
   private BloodGlucoseChart diagram;
   private ImageView emptyDiagramImage;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      LOG.debug("Creating view for bg page fragment.");
      View view = super.onCreateView(inflater, container, savedInstanceState);
      // Both views come from the layout built by the superclass and stay null until this runs, so
      // updateDiagram must not be called before the view exists.
      diagram = (BloodGlucoseChart) view.findViewById(R.id.fragment_blood_glucose_page_diagram);
      emptyDiagramImage = (ImageView) view.findViewById(R.id.fragment_blood_glucose_page_diagram_background);
      return view;
   }

   @Override
   public void onClick(View v)
   {
      // Every click routed here starts the add flow, whatever the view v is.
      onAddButtonClick();
   }

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id)
   {
      // Taps open the editor only outside edit action mode; inside that mode this method does
      // nothing.
      if (!isInEditActionMode())
      {
         BloodGlucosePageListAdapter adapter = (BloodGlucosePageListAdapter) parent.getAdapter();
         if (adapter != null)
         {
            BloodGlucosePageListAdapter.BloodGlucosePageListAdapterItem item = (BloodGlucosePageListAdapter.BloodGlucosePageListAdapterItem) adapter
                  .getItem(position);
            if (item != null)
            {
               // Carbohydrate rows have no editor, so tapping one does nothing and logs nothing.
               if (item.item.type != BloodGlucosePageDataHolder.Type.Carbohydrates)
               {
                  Intent intent = new Intent();
                  intent.setClass(getActivity(), EditBloodGlucosePage.class);
                  // The editor gets the page date and the tapped holder under these keys. Its
                  // return comes back with EDIT_REQUEST_CODE, which always reloads the page.
                  intent.putExtra("com.elrora.mmm.action.SubLevelPage.CURRENT_DATE_KEY", getCurrentDate());
                  intent.putExtra("com.elrora.mmm.action.EditBloodGlucosePage.BLOOD_GLUCOSE_PAGE_DATA_HOLDER_KEY",
                                  item.item);
                  startActivityForResult(intent, EDIT_REQUEST_CODE);
               }
            }
            else
            {
               LOG.error("Unable to handle item click @ position {}. Item is null.", position);
            }
         }
         else
         {
            LOG.error("Unable to handle item click @ position {}. Adapter is null.", position);
         }
      }
   }

   @Override
   public void handleResult(BloodGlucosePageDataLoader.LoaderOutputData result)
   {
      // The empty text is shown first so that every failure branch below leaves it visible; only a
      // non-null result with a list and an adapter can hide it.
      boolean showEmptyText = true;
      setEmptyListTextVisibility(showEmptyText);
      if (result != null)
      {
         AdapterView<?> listView = getListView();
         if (listView != null)
         {
            BloodGlucosePageListAdapter adapter = (BloodGlucosePageListAdapter) listView.getAdapter();
            if (adapter != null)
            {
               // For example, null values or a list of size 0 give true and the empty text stays;
               // three values give false and it is hidden.
               showEmptyText = result.values == null || result.values.size() < 1;
               setEmptyListTextVisibility(showEmptyText);
               adapter.update(result.values);
               // When values is null or empty, updateDiagram takes its empty branch and does not
               // touch bgUnit.
               updateDiagram(result.values, result.bgUnit);
            }
            else
            {
               LOG.error("Unable to handle data loader result. Adapter is null.");
               // Each failure path clears the chart as well, so a previous day's curve is never
               // left showing.
               updateDiagram(null, null);
            }
         }
         else
         {
            LOG.error("Unable to handle data loader result. List is null.");
            updateDiagram(null, null);
         }
      }
      else
      {
         LOG.error("Unable to handle data loader result. Result is null.");
         updateDiagram(null, null);
      }
   }

   @Override
   protected EditableItemsPage.EditActions getSupportedEditActions()
   {
      // Remove is the only edit action this page offers, which is why performSelectedActionOnItems
      // handles just that case.
      return EditableItemsPage.EditActions.Remove;
   }

   @Override
   protected void performSelectedActionOnItems(List<BloodGlucosePageDataHolder> items,
                                               EditableItemsPage.EditActions selectedAction)
   {
      if (items != null)
      {
         if (selectedAction != null)
         {
            switch (selectedAction)
            {
               case Remove:
                  // The database helper is fetched once with the application context and reused
                  // for every item in the loop.
                  PatientDBHelper db = PatientDBHelper.getInstance(getActivity().getApplicationContext(),
                                                                   MMMApplication.getConfiguration());
                  for (BloodGlucosePageDataHolder item : items)
                  {
                     switch (item.type)
                     {
                        case BloodGlucose:
                           // A return other than 1 is logged, but the loop carries on with the
                           // remaining items.
                           if (db.deleteMeasureEvent(item.bgDataHolder.getMeasureEventId()) != 1)
                           {
                              LOG.error("unable to remove blood glucose measurement.");
                           }
                           break;
                        case Carbohydrates:
                           LOG.error("Unable to perform edit action on bg page item. Item is carbohydrates.");
                           break;
                        case Insulin:
                           // Either branch deletes the event given by the holder's
                           // getPerformedRegisteredMeasureEventId.
                           if (item.nonScheduledInsulinDataHolder instanceof RegimeMedicineItemDataHolder)
                           {
                              if (db.deleteMeasureEvent(item.nonScheduledInsulinDataHolder.getPerformedRegisteredMeasureEventId())
                                  != 1)
                              {
                                 LOG.error("unable to remove blood glucose measurement.");
                              }
                           }
                           else
                           {
                              if (db.deleteMeasureEvent(item.nonScheduledInsulinDataHolder.getPerformedRegisteredMeasureEventId())
                                  != 1)
                              {
                                 LOG.error("unable to remove blood glucose measurement.");
                              }
                           }
                           break;
                     }
                  }
                  // The page is reloaded once after all deletions rather than once per item.
                  updatePage();
                  break;
               default:
                  LOG.error("Unable to perform edit action on bg page item. Selected edit action ('{}') is unsupported.",
                            selectedAction);
                  break;
            }
         }
         else
         {
            LOG.error("Unable to perform edit action on bg page item. Selected edit action is null.");
         }
      }
      else
      {
         LOG.error("Unable to perform edit action on bg page item item. Item is null.");
      }
   }

   @Override
   protected BloodGlucosePageDataHolder getItem(int position)
   {
      AdapterView<?> listView = getListView();
      if (listView != null)
      {
         BloodGlucosePageListAdapter adapter = (BloodGlucosePageListAdapter) listView.getAdapter();
         if (adapter != null)
         {
            // Every adapter entry is cast to BloodGlucosePageListAdapterItem and its wrapped
            // holder is returned; null comes back only when the list or the adapter is missing.
            return ((BloodGlucosePageListAdapter.BloodGlucosePageListAdapterItem) adapter.getItem(position)).item;
         }
         else
         {
            LOG.error("Unable to get item @ position {}. Adapter is null.", position);
         }
      }
      else
      {
         LOG.error("Unable to get item @ position {}. List is null.", position);
      }
      return null;
   }

   @Override
   protected int getAddButtonTextResourceId()
   {
      // The clinical-study configuration always uses the insulin label. Otherwise the
      // RequiresInsulin setting decides: a value equal to 1.0 under doubleEquals gives the insulin
      // label, and any other value gives the plain add label.
      return MMMApplication.getConfiguration().getSystemConfiguration().equals(SystemConfigurations.ClinicalStudy)
             ? R.string.blood_glucose_page_add_button_insulin_text
             : DataUtils.doubleEquals(PatientDBHelper.getInstance(getActivity(), MMMApplication.getConfiguration())
                                            .selectSetting(SettingType.RequiresInsulin), 1.0)
               ? R.string.blood_glucose_page_add_button_insulin_text
               : R.string.blood_glucose_page_add_button_text;
   }

   @Override
   protected EditableHeaderListAdapter<?, ?> getAdapter()
   {
      // The adapter starts with an empty list; handleResult fills it later through update.
      return BloodGlucosePageListAdapter.getInstance(getActivity(), new ArrayList<>());
   }

   @Override
   protected boolean isListItemSelectable(AdapterView<?> parent, int position)
   {
      boolean selectable = false;
      // Only carbohydrate rows are unselectable; all other types can be selected, and a missing
      // adapter makes every row unselectable.
      BloodGlucosePageListAdapter adapter = (BloodGlucosePageListAdapter) parent.getAdapter();
      if (adapter != null)
      {
         BloodGlucosePageListAdapter.BloodGlucosePageListAdapterItem item = (BloodGlucosePageListAdapter.BloodGlucosePageListAdapterItem) adapter
               .getItem(position);

         if (item.item.type != BloodGlucosePageDataHolder.Type.Carbohydrates)
         {
            selectable = true;
         }
      }
      else
      {
         LOG.error("Unable to determine item selectability. Adapter is null.");
      }
      return selectable;
   }

   @Override
   protected DataLoader<DataLoader.LoaderInputData, BloodGlucosePageDataLoader.LoaderOutputData> getDataLoader(View progressIndicator,
                                                                                                               View addButton)
   {
      // The loader is built with the add button, the database helper, this fragment and the
      // progress indicator.
      return new BloodGlucosePageDataLoader(addButton, PatientDBHelper.getInstance(getActivity(),
                                                                                   MMMApplication.getConfiguration()), this,
                                            progressIndicator);
   }

   @Override
   protected int getUpgradeDialogTextResourceId()
   {
      // Text for the upgrade dialog that goes with the BGInput feature returned below.
      return R.string.upgrade_dialog_bg_day_limitation_text;
   }

   @Override
   protected SystemFeature getLimitationSystemFeature()
   {
      return SystemFeature.BGInput;
   }

   @Override
   protected ListAdapter getAddMenuAdapter()
   {
      // Two entries: the add entry, whose label follows the same rule as the add button, and the
      // set-goal entry.
      List<TopLevelPageFragmentAddMenuItem> items = new ArrayList<TopLevelPageFragmentAddMenuItem>();
      items.add(new TopLevelPageFragmentAddMenuItem(ADD_MENU_ID,
                                                    getAddButtonTextResourceId(),
                                                    R.drawable.general_add_btnplus_small));
      items.add(new TopLevelPageFragmentAddMenuItem(SET_GOAL_MENU_ID,
                                                    R.string.blood_glucose_page_set_bg_goal_menu_text,
                                                    R.drawable.general_symbol_goal_diagrams));
      return new TopLevelPageFragmentAddMenuAdapter(getActivity(), items);
   }

   @Override
   public void onAddMenuItemClick(AdapterView<?> parent, View view, int position, long id)
   {
      TopLevelPageFragmentAddMenuItem item = (TopLevelPageFragmentAddMenuItem) getAddMenuItem(position);
      // Dispatch goes by the item's id, so reordering the list above does not change what each
      // entry does.
      if (item.id == ADD_MENU_ID)
      {
         onAddButtonClick();
      }
      else if (item.id == SET_GOAL_MENU_ID)
      {
         // The goal page is started without a request code, so returning from it does not reload
         // this page.
         Intent intent = new Intent();
         intent.setClass(getActivity(), BloodGlucoseGoalPage.class);
         intent.putExtra("com.elrora.mmm.action.SubLevelPage.CURRENT_DATE_KEY", getCurrentDate());
         startActivity(intent);
      }
      else
      {
         LOG.error("Add menu item clicked with unknown id '{}'.", item.id);
      }
   }

   @Override
   protected int getEmptyListTextResourceId()
   {
      return R.string.blood_glucose_page_list_empty_text;
   }

   @Override
   protected int getTitleResourceId()
   {
      return R.string.blood_glucose_page_title;
   }

   @Override
   protected int getLayoutResourceId()
   {
      return R.layout.fragment_blood_glucose_page;
   }

   @Override
   public void updatePage()
   {
      // No loading is started while logging out; otherwise the loader gets the current date as
      // milliseconds.
      if (!isLoggingOut())
      {
         startDataLoader(new DataLoader.LoaderInputData(getCurrentDate().getTime()));
      }
   }

   /**
    * Unlike the edit path, only the date is passed, with no existing holder, and the result
    * returns with ADD_REQUEST_CODE.
    */
   private void onAddButtonClick()
   {
      Intent intent = new Intent();
      intent.setClass(getActivity(), EditBloodGlucosePage.class);
      intent.putExtra("com.elrora.mmm.action.SubLevelPage.CURRENT_DATE_KEY", getCurrentDate());
      startActivityForResult(intent, ADD_REQUEST_CODE);
   }

   @Override
   public void onResume()
   {
      // The label is refreshed on every resume because it depends on a setting read from the
      // database each time.
      UpdateAddButtonText();
      super.onResume();
   }

   @SuppressWarnings("unchecked")
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // An edit return reloads the page whatever the result code and reads no data from the
      // intent.
      if (requestCode == EDIT_REQUEST_CODE)
      {
         updatePage();
      }
      else
      {
         // Any other request code refreshes the add label; items are stored only for RESULT_OK
         // together with ADD_REQUEST_CODE.
         UpdateAddButtonText();
         if (resultCode == Activity.RESULT_OK && requestCode == ADD_REQUEST_CODE)
         {
            // The extra is cast without a check to a list of page holders; a missing extra gives
            // null and is only logged.
            ArrayList<BloodGlucosePageDataHolder> items = (ArrayList<BloodGlucosePageDataHolder>) data
                  .getSerializableExtra("com.elrora.mmm.action.EditBloodGlucosePage.RESULT_DATA_KEY");
            if (items != null)
            {
               PatientDBHelper db = PatientDBHelper.getInstance(getActivity(), MMMApplication.getConfiguration());
               Pair<String, String> activeFeedbackMessage = null;
               // Today is read once, so every item in this batch is compared against the same
               // date.
               Calendar today = Calendar.getInstance();
               for (BloodGlucosePageDataHolder item : items)
               {
                  switch (item.type)
                  {
                     case BloodGlucose:
                        // The tag name picks the measurement type, which is used both for the
                        // insert and for the feedback lookup.
                        MeasurementType bgType = MeasurementType.getTypeByTagName(item.bgDataHolder.tagName);
                        String bgMyKey = db.insertVarData(bgType, item.unitData.getUnit(), item.bgDataHolder.getDate(), item.bgDataHolder.value);
                        // An empty key means the insert failed; it is logged, but the today check
                        // and the feedback lookup still run for that reading.
                        if ("".equals(bgMyKey))
                        {
                           LOG.error("Unable to insert new bg measurement. Tag name: '{}', unit: '{}', date: '{}', value: '{}'.",
                                     item.bgDataHolder.tagName,
                                     item.unitData.getUnit(),
                                     Utils.formatDate("yyyy-MM-ddHH:mm", item.bgDataHolder.getDate()),
                                     item.bgDataHolder.value);
                        }
                        // Year, month and day must all match. For example, a reading at 23:50
                        // yesterday gets no feedback, while one at 00:05 today does.
                        if (today.get(Calendar.YEAR) == item.bgDataHolder.getCalendar().get(Calendar.YEAR) &&
                            today.get(Calendar.MONTH) == item.bgDataHolder.getCalendar().get(Calendar.MONTH) &&
                            today.get(Calendar.DAY_OF_MONTH) == item.bgDataHolder.getCalendar().get(Calendar.DAY_OF_MONTH))
                        {
                           // Each reading dated today overwrites this value, so the last such
                           // reading in the list decides the dialog, even if its lookup returns
                           // null.
                           activeFeedbackMessage = db.getMeasurementTypeActiveFeedback(bgType,
                                                                                       item.bgDataHolder.value,
                                                                                       item.unitData.getUnit(),
                                                                                       item.bgDataHolder.getDate());
                        }
                        break;
                     case Carbohydrates:
                        LOG.error("Unable to handle result from add action in bg page. Item is carbohydrates.");
                        break;
                     case Insulin:
                        // Insulin is stored from the holder's id, actual registrations and event
                        // time in milliseconds; the return value is not checked.
                        db.insertNonRegimeMyMedicineData(item.nonScheduledInsulinDataHolder.id,
                                                         item.nonScheduledInsulinDataHolder.getActualRegistrations(),
                                                         item.nonScheduledInsulinDataHolder.getMeasureEventTime().getTime());
                        break;
                  }
               }
               // The reload starts before the dialog is shown, so the list refreshes behind it.
               updatePage();
               if (activeFeedbackMessage != null)
               {
                  // The pair's two strings are passed in order to the alert dialog, together with
                  // the OK label and NO_RESOURCE_ID in the last argument.
                  SimpleDialogFragment dialog = SimpleDialogFragment
                        .createAlertDialog(null,
                                           activeFeedbackMessage.first,
                                           activeFeedbackMessage.second,
                                           R.string.Ok,
                                           SimpleDialogFragment.NO_RESOURCE_ID);
                  dialog.show(getFragmentManager(), null);
               }
            }
            else
            {
               LOG.error("Unable to insert exercise. Item is null.");
            }
         }
      }
   }

   @Override
   public String getHelpOverlayKey()
   {
      return "Preferences_SHOW_BG_INPUT_PAGE_OVERLAY_KEY";
   }

   @Override
   public int getHelpOverlayImageResourceId()
   {
      return R.drawable.bg_speechbubble;
   }

   @Override
   public int getHelpOverlayStringResourceId()
   {
      return R.string.help_overlay_blood_glucose_page;
   }

   /**
    * Builds a chart model for the current day from the loaded items; bgUnit must be non-null
    * whenever items is non-empty.
    */
   public void updateDiagram(ArrayList<BloodGlucosePageDataHolder> items,
                             UnitDataHolder bgUnit)
   {
      if (items != null && items.size() > 0)
      {
         BloodGlucoseChartObject object = new BloodGlucoseChartObject();
         // The current date is cloned so that moving it to midnight and to the next day below
         // leaves the page's own calendar unchanged.
         Calendar startTime = (Calendar) getCurrentDate().clone();
         ArrayList<BloodGlucoseChartPointObject> insulin = new ArrayList<BloodGlucoseChartPointObject>();
         ArrayList<BloodGlucoseChartPointObject> carbs = new ArrayList<BloodGlucoseChartPointObject>();
         ArrayList<BloodGlucoseChartPointObject> bg = new ArrayList<BloodGlucoseChartPointObject>();
         ArrayList<Boolean> bgWarnings = new ArrayList<Boolean>();
         ArrayList<Boolean> bgCircles = new ArrayList<Boolean>();

         // Set start and end.
         startTime.set(Calendar.HOUR_OF_DAY, 0);
         startTime.set(Calendar.MINUTE, 0);
         startTime.set(Calendar.SECOND, 0);
         startTime.set(Calendar.MILLISECOND, 0);
         // The window runs from local midnight of the current date to midnight of the next day.
         // For example, 14 March 15:30 gives 14 March 00:00 to 15 March 00:00; adding one
         // DAY_OF_MONTH keeps this right across daylight-saving changes, where the span is 23 or
         // 25 hours.
         object.setStartDate(startTime.getTimeInMillis());
         startTime.add(Calendar.DAY_OF_MONTH, 1);
         object.setEndDate(startTime.getTimeInMillis());
         // Set the "rythm".
         object.setTimeStep(4 * 1000 * 60 * 60);
         // With the step on the line above at 14,400,000 ms (4 h), this offset is 7,200,000 ms (2
         // h).
         object.setStartTimeOffset(2 * 1000 * 60 * 60);
         // Set the insuline limit.
         object.setInsulinLimit(INSULIN_LIMIT);
         // Set the cutoff y-value.
         object.setCarbYSpanCutOff(CARB_SPAN_CUT_OFF_GRAM);
         // Both span bounds are converted from mg/dL into the reading unit so that they match the
         // plotted values, which are never converted.
         object.setMinimumFastingYSpanHigh((float) DataUtils.convertValue(MINIMUM_BG_SPAN_HIGH_MG_DL,
                                                                          Units.MilligramsPerDeciliter,
                                                                          bgUnit.getUnit()));
         object.setMinimumFastingYSpanLow((float) DataUtils.convertValue(MINIMUM_BG_SPAN_LOW_MG_DL,
                                                                         Units.MilligramsPerDeciliter,
                                                                         bgUnit.getUnit()));

         // Each item goes into exactly one of the three series according to its type; x is always
         // the event time in milliseconds.
         for (BloodGlucosePageDataHolder item : items)
         {
            switch (item.type)
            {
               case BloodGlucose:
                  BloodGlucoseChartPointObject point = new BloodGlucoseChartPointObject();
                  point.setxValue(item.bgDataHolder.getCalendar().getTimeInMillis());
                  point.setyValue((float) item.bgDataHolder.value);
                  point.setShowCircle(true);
                  // A warning is flagged when a lower limit exists and the value is below it, or
                  // an upper limit exists and the value is above it. For example, with limits 70
                  // and 180, a value of 200 gives true, 100 gives false, and with no limits it is
                  // always false.
                  bgWarnings.add(item.limits.lowerLimitExists() &&
                                 item.bgDataHolder.value < item.limits.lowerLimit ||
                                 item.limits.upperLimitExists() &&
                                 item.bgDataHolder.value > item.limits.upperLimit);
                  // The circle and warning lists grow in step with bg, so index i in each refers
                  // to the same reading.
                  bgCircles.add(true);
                  bg.add(point);
                  break;
               case Carbohydrates:
                  point = new BloodGlucoseChartPointObject();
                  point.setxValue(item.carbohydrates.getCalendar().getTimeInMillis());
                  // Carbohydrate points carry the amount as y; the chart limits their axis with
                  // the cut-off set above.
                  point.setyValue((float) item.carbohydrates.value);
                  carbs.add(point);
                  break;
               case Insulin:
                  point = new BloodGlucoseChartPointObject();
                  point.setxValue(item.nonScheduledInsulinDataHolder.getMeasureEventTime().getTimeInMillis());
                  // Insulin points use the actual registrations as y.
                  point.setyValue((float) item.nonScheduledInsulinDataHolder.getActualRegistrations());
                  insulin.add(point);
                  break;
            }
         }
         object.setCarbohydrates(carbs);
         // Blood glucose readings form the fasted series, with the circle and warning flags in
         // matching order.
         object.setFasted(bg);
         object.setShowFastedCircle(bgCircles);
         object.setShowFastedWarning(bgWarnings);
         object.setInsulin(insulin);
         diagram.setVisibility(View.VISIBLE);
         emptyDiagramImage.setVisibility(View.GONE);
         diagram.setChartOnject(object);
      }
      else
      {
         diagram.setVisibility(View.GONE);
         emptyDiagramImage.setVisibility(View.VISIBLE);
         // An empty model is set as well as hiding the chart, so old points are not kept when the
         // chart is shown again.
         diagram.setChartOnject(new BloodGlucoseChartObject());
      }
   }
}
