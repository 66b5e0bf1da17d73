/*
 * Handles taps on the rows of one exercise item's detail list and opens a time picker, a duration
 * list or an intensity list, depending on the tapped row's group tag. Each choice is written to
 * the patient database. When metsRegimeId is non-empty the item is saved as a scheduled regime
 * item; otherwise it is saved through its measure event. The item is then reloaded from the
 * database, and the adapter is told to redraw. Duration labels and intensity names are built on
 * first use and kept in fields for the helper's lifetime.
 */
package com.elrora.mmm.business;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TimePicker;

import com.elrora.data.PatientDBHelper;
import com.elrora.data.dataholders.IntensityItemDataHolder;
import com.elrora.data.dataholders.MetsRegimeItemDataHolder;
import com.elrora.data.dataholders.NameDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.action.dialog.SimpleDialogFragment;
import com.elrora.mmm.widget.MetsRegimeItemDataHolderAdapter;

import java.util.Calendar;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetsRegimeItemDataHolderHelper implements AdapterView.OnItemClickListener {
	/**
	 * Localized word for "minute", read once in the constructor and appended to every duration
	 * label.
	 */
	private final String minute;
	private final MetsRegimeItemDataHolder item;
	/**
	 * Null until initDurations runs; afterwards it holds the labels shown by the duration dialog.
	 */
	private CharSequence[] durations;
	/**
	 * Filled together with intensities, in the same order, so the index a dialog reports selects
	 * the matching entry in intensities.
	 */
	private CharSequence[] intensityStrings;
	private List<IntensityItemDataHolder> intensities;
	private final Activity context;
	private static final Logger LOG = LoggerFactory.getLogger(MetsRegimeItemDataHolderHelper.class);
	
	/**
	 * The duration choices are built from these three values. The list index and the stored
	 * minutes both use index * STEP + MINIMUM, so the labels match the saved value.
	 */
	private final static int MINIMUM_DURATION_MINUTES = 5;
	private final static int MAXIMUM_DURATION_MINUTES = 3 * 60;
	private final static int STEP_DURATION_MINUTES = 5;
	
	/**
	 * A null item throws at once; context is dereferenced right away for the minute string, so it
	 * must not be null either.
	 */
	public MetsRegimeItemDataHolderHelper(MetsRegimeItemDataHolder item, Activity context) {
		if (item == null) throw new IllegalArgumentException();
		this.item = item;
		this.context = context;
		this.minute = context.getString(R.string.minute);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
    		long id) {
		// The cast requires the list to be backed by MetsRegimeItemDataHolderAdapter; any other
		// adapter type throws ClassCastException here.
		MetsRegimeItemDataHolderAdapter adapter = (MetsRegimeItemDataHolderAdapter) parent.getAdapter();
		
		if (adapter != null) {
			NameDataHolder group = adapter.getChildGroup(position);
			if (group != null) {
				// Rows are told apart by comparing literal tag strings; a tag that matches none of
				// the three branches is only logged.
				if (group.tagName.equals("TIME_GROUP_TAG_NAME")) {
					// time selected. Pick time
					final Calendar time = Calendar.getInstance();
					// Seeding the calendar with the item's stored date makes the picker open at
					// the current hour and minute and keeps the day unchanged.
					time.setTime(item.getDate());
			    	TimePickerDialog dialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
						
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
							
							PatientDBHelper db = PatientDBHelper.getInstance(context, MMMApplication.getConfiguration());
							
							// Only hour and minute are replaced; the date, seconds and
							// milliseconds come from item.getDate().
							time.set(Calendar.HOUR_OF_DAY, hourOfDay);
							time.set(Calendar.MINUTE, minute);
							
							// Note! We must check if schedule id is set to determine if it is a scheduled or non-scheduled exercise. 
							if (!"".equals(item.metsRegimeId)) { // Scheduled
								// A result below 1 means no row was updated. It is logged, and the
								// item is still reloaded, so the screen shows what the database
								// actually holds.
								if (db.updateMetsRegimeItem(item.metsRegimeId, item.id, item.energyIntensityId, time.getTime(), item.duration) < 1) {
									LOG.error("Unable to update time for scheduled exercise with regime id '{}'.", item.metsRegimeId);
								}
								// copy refreshes the existing object in place rather than
								// replacing the field, so code that holds this same item sees the
								// new values.
								item.copy(db.selectMetsRegimeItem(item.metsRegimeId));
							}
							else { // non-scheduled
								if (db.updateMeasureEventTime(item.getMeasureEventId(), time.getTime()) < 1) {
									LOG.error("Unable to update time for exercise with measure event id '{}'.", item.getMeasureEventId());
								}
								item.copy(db.selectMyMetsData(item.getMeasureEventId()));
							}
							// Redraws the rows so that the reloaded values appear.
							adapter.notifyDataSetChanged();
						}					
					
					}, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), true);

			    	dialog.show();
				}
				else if (group.tagName.equals("DURATION_GROUP_TAG_NAME")) {
					// Builds the 36 duration labels only on the first tap.
					initDurations();
					SimpleDialogFragment simpleDialogFragment = 
							SimpleDialogFragment
							.createListDialog(null, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									PatientDBHelper db = PatientDBHelper.getInstance(context, MMMApplication.getConfiguration());
									
									// Note! We must check if schedule id is set to determine if it is a scheduled or non-scheduled exercise. 
									if (!"".equals(item.metsRegimeId)) { // Scheduled
										// Maps the tapped index to minutes: index 0 gives 0 * 5
										// + 5 = 5.
										if (db.updateMetsRegimeItem(item.metsRegimeId, item.id, item.energyIntensityId, item.getDate(), which * STEP_DURATION_MINUTES + MINIMUM_DURATION_MINUTES) < 1) {
											LOG.error("Unable to update duration for scheduled exercise with regime id '{}'.", item.metsRegimeId);
										}
										item.copy(db.selectMetsRegimeItem(item.metsRegimeId));
									}
									else { // non-scheduled
										// The non-scheduled path changes only the duration and
										// passes the current intensity id back unchanged.
										if (db.updateMyMetsData(item.getMeasureEventId(), which * STEP_DURATION_MINUTES + MINIMUM_DURATION_MINUTES, item.energyIntensityId) < 1) {
											LOG.error("Unable to update duration for exercise with measure event id '{}'.", item.getMeasureEventId());
										}
										item.copy(db.selectMyMetsData(item.getMeasureEventId()));
									}
									adapter.notifyDataSetChanged();
								}
							}, R.string.set_duration_title, DialogInterface.BUTTON_POSITIVE, R.string.Cancel, durations);
					simpleDialogFragment.show(context.getFragmentManager(), null); 
				}
				else if (group.tagName.equals("EFFORT_GROUP_TAG_NAME")) {
					// The intensity list is queried only on the first effort tap; later taps reuse
					// the cached list.
					initIntensities();
					SimpleDialogFragment simpleDialogFragment = 
							SimpleDialogFragment
							.createListDialog(null, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									PatientDBHelper db = PatientDBHelper.getInstance(context, MMMApplication.getConfiguration());
									
									// Note! We must check if schedule id is set to determine if it is a scheduled or non-scheduled exercise. 
									if (!"".equals(item.metsRegimeId)) { // Scheduled
										// The index which picks from intensities, which has the
										// same order as intensityStrings.
										if (db.updateMetsRegimeItem(item.metsRegimeId, item.id, intensities.get(which).id, item.getDate(), item.duration) < 1) {
											LOG.error("Unable to update intensity for scheduled exercise with regime id '{}'.", item.metsRegimeId);
										}
										item.copy(db.selectMetsRegimeItem(item.metsRegimeId));
									}
									else { // non-scheduled
										// Keeps the current duration and stores only the newly
										// chosen intensity id.
										if (db.updateMyMetsData(item.getMeasureEventId(), item.duration, intensities.get(which).id) < 1) {
											LOG.error("Unable to update intensity for exercise with measure event id '{}'.", item.getMeasureEventId());
										}
										item.copy(db.selectMyMetsData(item.getMeasureEventId()));
									}
									adapter.notifyDataSetChanged();
								}
							}, R.string.set_effort_title, DialogInterface.BUTTON_POSITIVE, R.string.Cancel, intensityStrings);
					simpleDialogFragment.show(context.getFragmentManager(), null); 
					
				}
				else LOG.error("unable to handle item click. Unknown group tag name for position {}.", position); 
			}
			else LOG.error("unable to handle item click. Group is null for position {}.", position); 
		}
		else LOG.error("unable to handle item click. Adapter is null."); 
	}

	/**
	 * Creates one label per step from the minimum to the maximum. For example, 1 + (180 - 5) / 5 =
	 * 36 entries, so index 0 is "5" and index 35 is "180", each followed by the minute word.
	 */
	private void initDurations() {
    	// Fill durations
    	if (durations == null) {
    		int durationsSize = 1 + (MAXIMUM_DURATION_MINUTES - MINIMUM_DURATION_MINUTES) / STEP_DURATION_MINUTES;
    		
    		durations = new CharSequence[durationsSize];
	    	for (int i = 0; i < durations.length; i++)
	        	durations[i] = Utils.formatInteger(i * STEP_DURATION_MINUTES + MINIMUM_DURATION_MINUTES) + " " + minute;
    	}
	}

	/**
	 * Reads the intensity options for item.id once; the cached list is not refreshed while this
	 * helper lives.
	 */
	private void initIntensities() {
    	// Fill intensityStrings
    	if (intensityStrings == null) {
        	PatientDBHelper db = PatientDBHelper.getInstance(context, MMMApplication.getConfiguration());
    		intensities = db.selectMetsItemIntensity(item.id);
    		intensityStrings = new CharSequence[intensities.size()];
	    	for (int i = 0; i < intensityStrings.length; i++)
	        	intensityStrings[i] = intensities.get(i).name;
    	}
	}
}
