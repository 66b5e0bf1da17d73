/*
 * Shows the scheduled medicines for the selected date in an expandable list grouped by day
 * definitions, and records when each one was taken. updatePage starts MedicinePageDataLoader for
 * the current date when the role is authorized, and handleResult switches between the list and an
 * empty-state view. Checking a child inserts a measure event, unchecking deletes it after
 * confirmation, and clicking a registered child edits its time. An item counts as registered while
 * its event id is non-null and non-empty, and roles without the scheduled medicine feature get
 * medicine-free day groups plus an upgrade dialog.
 */
package com.elrora.mmm.action;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.TimePicker;

import com.elrora.configuration.FeatureRoleMatrix;
import com.elrora.configuration.SystemConfigurations;
import com.elrora.configuration.SystemFeature;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.dataholders.RegimeMedicineItemDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.action.dialog.SimpleDialogFragment;
import com.elrora.mmm.action.dialog.UpgradeDialogFragment;
import com.elrora.mmm.dataloaders.DataLoader;
import com.elrora.mmm.dataloaders.MedicinePageDataLoader;
import com.elrora.mmm.listener.OnChildCheckedChangeListener;
import com.elrora.mmm.widget.MedicinePageExpandableListAdapter;
import com.elrora.mmm.widget.TextView;

import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MedicinePageFragment extends TopLevelPageFragment<DataLoader.LoaderInputData, MedicinePageDataLoader.LoaderOutputData> implements OnChildCheckedChangeListener {

	/**
	 * Tag used to find and dismiss an upgrade dialog left from an earlier view before a new one is
	 * shown.
	 */
	private static final String UPGRADE_DIALOG_TAG_NAME = "com.elrora.mmm.action.MedicinePageFragment.UPGRADE_DIALOG_TAG_NAME";

	private final static Logger LOG = LoggerFactory.getLogger(MedicinePageFragment.class);
	
	private ExpandableListView list;
	private View noRegimesView;
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View root = super.onCreateView(inflater, container, savedInstanceState);
		list = (ExpandableListView)root.findViewById(R.id.fragment_medicine_page_list);
		// Returning true consumes the group click, so groups stay expanded as they were set after
		// loading.
		list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				return true;
			}
		});
		// Edits only items that are already registered. The new time keeps the event's date, and
		// only the hour and minute change.
		list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {	
				final MedicinePageExpandableListAdapter adapter = (MedicinePageExpandableListAdapter) list.getExpandableListAdapter();

				if(adapter != null) {
					final RegimeMedicineItemDataHolder item = (RegimeMedicineItemDataHolder)adapter.getChild(groupPosition, childPosition);
					if(item != null) {
						if(item.getPerformedRegisteredMeasureEventId() != null && !"".equals(item.getPerformedRegisteredMeasureEventId())) {
							// The picker opens at the stored hour and minute and follows the
							// device's 12- or 24-hour setting.
							final TimePickerDialog dlgEditTime = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
								@Override
						        public void onTimeSet(TimePicker view, int hour, int minute) {
					        		// Changes the item's own Calendar before writing it to the
					        		// database, so the invalidated list shows the new time without
					        		// a reload.
					        		item.getMeasureEventTime().set(Calendar.HOUR_OF_DAY, hour);
					        		item.getMeasureEventTime().set(Calendar.MINUTE, minute);
					        		PatientDBHelper helper = PatientDBHelper.getInstance(getActivity().getApplicationContext(), MMMApplication.getConfiguration());
					        		helper.updateMeasureEventTime(item.getPerformedRegisteredMeasureEventId(), item.getMeasureEventTime().getTime());
	
									adapter.notifyDataSetInvalidated();
						        }
							}, item.getMeasureEventTime().get(Calendar.HOUR_OF_DAY), item.getMeasureEventTime().get(Calendar.MINUTE), DateFormat.is24HourFormat(getActivity()));
							dlgEditTime.show();
						} else {
							LOG.debug("Clicked on non-registred scheduled medicine item.");
						}
					} else {
						LOG.error("Unable to edit scheduled medicine. Item @ group position {} & child position {} is null.", groupPosition, childPosition);
					}
				} else {
					LOG.error("Unable to edit scheduled medicine. Adapter is null.");
				}
				
				// Returning false leaves the click unconsumed.
				return false;
			}
		});
		this.noRegimesView = root.findViewById(R.id.fragment_medicine_page_no_regimes);
		
		// Clinical Study specific layout
		final boolean isMMMClinicalStudyApp = MMMApplication.getConfiguration().getSystemConfiguration().equals(SystemConfigurations.ClinicalStudy);
		// In the clinical study configuration, the no-regimes view drops its link text and shows a
		// study-specific message; showAddAction hides the add action there too.
		if(isMMMClinicalStudyApp) {
			root.findViewById(R.id.fragment_medicine_page_no_regimes_url_text).setVisibility(View.GONE);
			((TextView)root.findViewById(R.id.fragment_medicine_page_no_regimes_text)).setText(R.string.medicine_page_no_medicine_item_clinical_study_text);
		}

		// Perform authorization check
        if(!FeatureRoleMatrix.getInstance().isAuthorized(SystemFeature.ScheduledMedicine, MMMApplication.getConfiguration().getCurrentRole(getActivity().getApplicationContext()))) {
        	
        	// No data for basic users so create empty adapter
        	MedicinePageExpandableListAdapter adapter = MedicinePageExpandableListAdapter.getRestrictedUserInstance(getActivity(), PatientDBHelper.getInstance(getActivity().getApplicationContext(), 
					MMMApplication.getConfiguration()).getAllDayDefinitions());
        	
        	// Hide no regime view
        	noRegimesView.setVisibility(View.GONE);
        	// The list is filled here because updatePage does not start the loader for this role,
        	// so handleResult is not reached.
        	list.setVisibility(View.VISIBLE);
        	list.setAdapter(adapter);
        	
        	// Expand all group in view
			for(int i=0; i < adapter.getGroupCount(); i++) {
				list.expandGroup(i, true);
			}
        	
			// Dismiss any upgrade dialog
			UpgradeDialogFragment upgradeDialog = (UpgradeDialogFragment)getFragmentManager().findFragmentByTag(UPGRADE_DIALOG_TAG_NAME);
			// Dismissing the previous instance first keeps a second upgrade dialog from stacking
			// when the view is created again.
			if(upgradeDialog != null)
				upgradeDialog.dismiss();
			
			// Show new upgrade dialog			
			UpgradeDialogFragment dialog = UpgradeDialogFragment.getInstance(R.string.upgrade_dialog_medicines_text, new UpgradeDialogFragment.UpgradeDialogFragmentListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// The fragment may be detached by the time the dialog closes; the null check
					// skips going back in that case.
					final Activity fragActivity = getActivity();
					if(fragActivity != null)
						fragActivity.onBackPressed();			
				}
				@Override
				public void onLearnMoreClicked(UpgradeDialogFragment dialog) {
					Intent intent = new Intent(getActivity(), UpgradePage.class);
					// Passes the page's current date to the upgrade page under the sub-level page
					// key.
					intent.putExtra("com.elrora.mmm.action.SubLevelPage.CURRENT_DATE_KEY", getCurrentDate());
					startActivity(intent);	
				}
			});
			dialog.show(getFragmentManager(), UPGRADE_DIALOG_TAG_NAME);
		}
        
		return root;
	} 
	
	@Override
	public void handleResult(final MedicinePageDataLoader.LoaderOutputData result) {
		// A null result, or one with no medicines, shows the empty-state view instead of the list.
		if(result != null && result.medicines.size() > 0) {
			MedicinePageExpandableListAdapter adapter = MedicinePageExpandableListAdapter.getInstance(getActivity(), result.dayDefinitions, result.medicines, this);
			
			noRegimesView.setVisibility(View.GONE);
			list.setVisibility(View.VISIBLE);
			list.setAdapter(adapter);
			// Groups are expanded once the adapter is set, and the group click listener keeps them
			// open.
			for(int i=0; i < adapter.getGroupCount(); i++) {
				list.expandGroup(i, true);
			}
		} else {
			noRegimesView.setVisibility(View.VISIBLE);												
			list.setVisibility(View.GONE);	
		}
	}

	@Override
	protected ListAdapter getAddMenuAdapter() {
		// No add menu for this page
		return null;
	}

	@Override
	public void onAddMenuClick() {
		super.onAddMenuClick();
		
		final SimpleDialogFragment dialog = SimpleDialogFragment.createAlertDialog(null, R.string.medicine_page_add_dialog_title, R.string.medicine_page_add_dialog_text, SimpleDialogFragment.NO_RESOURCE_ID, R.string.Ok);
		dialog.show(getFragmentManager(), null);
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		// The superclass handles the date change first, so updatePage loads data for the new date.
		super.onDateSet(view, year, month, day);
		// Update data for this page
		updatePage();
	}
	
	@Override
	protected int getTitleResourceId() {
		return R.string.medicine_page_title;
	}

	@Override
	protected boolean showAddAction() {
		// The add action is hidden only in the clinical study configuration.
		return !MMMApplication.getConfiguration().getSystemConfiguration().equals(SystemConfigurations.ClinicalStudy);				
	}

	@Override
	protected boolean showSelectDateAction() {
		return true;
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.fragment_medicine_page;
	}

	@Override
	protected DataLoader<DataLoader.LoaderInputData, MedicinePageDataLoader.LoaderOutputData> getDataLoader(View progressIndicator) {
		// Creates a new loader on each call, and that loader reports back to this fragment through
		// handleResult.
		return new MedicinePageDataLoader(this, PatientDBHelper.getInstance(getActivity(), MMMApplication.getConfiguration()), progressIndicator);
	}
	
	@Override
	public void updatePage() {
		
		// Perform authorization check
		boolean authorized = FeatureRoleMatrix.getInstance().isAuthorized(SystemFeature.ScheduledMedicine, MMMApplication.getConfiguration().getCurrentRole(getActivity().getApplicationContext()));
        // Skips loading while logging out or for unauthorized roles, so the restricted list set up
        // in onCreateView is not replaced.
        if(authorized && !isLoggingOut()) {
			startDataLoader(new DataLoader.LoaderInputData[]{new DataLoader.LoaderInputData(getCurrentDate().getTime())});
        }
	}

	@Override
	public void onChildCheckedChanged(int groupPosition, int childPosition, boolean isChecked) {
		final MedicinePageExpandableListAdapter adapter = (MedicinePageExpandableListAdapter) list.getExpandableListAdapter();

		if(adapter != null) {
			final RegimeMedicineItemDataHolder item = (RegimeMedicineItemDataHolder)adapter.getChild(groupPosition, childPosition);
			if(item != null) {
				if(isChecked) {
					// Records the intake on the page's date at the current time of day. For
					// example, viewing an earlier day at 14:05:30 stores that day at 14:05:30.
					// Milliseconds keep the value cloned from the page date.
					Calendar now = Calendar.getInstance();
					final Calendar defaultTime = (Calendar)getCurrentDate().clone();
					defaultTime.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
					defaultTime.set(Calendar.MINUTE, now.get(Calendar.MINUTE));
					defaultTime.set(Calendar.SECOND, now.get(Calendar.SECOND));
					
					PatientDBHelper helper = PatientDBHelper.getInstance(getActivity().getApplicationContext(), MMMApplication.getConfiguration());
					// An empty id from insertMyMedicineData is logged as a failure. Because that
					// empty id is stored on the item, the item still counts as unregistered.
					String strMeasureEventId = helper.insertMyMedicineData(item.getMedicineRegimeStructureId(), defaultTime.getTime());
					item.setMeasureEventTime(defaultTime);
					item.setPerformedRegisteredMeasureEventId(strMeasureEventId);
					if("".equals(strMeasureEventId)) {
						LOG.error("Unable to insert scheduled medicine data '{}'.", item.name);
					}
					// Registration still goes ahead for a removed regime; the dialog only informs
					// the user.
					if(item.deletedRegime) {
						final SimpleDialogFragment dialog = SimpleDialogFragment.createAlertDialog(null, R.string.medicine_page_title, R.string.medicine_regime_removed_text, R.string.Ok, SimpleDialogFragment.NO_RESOURCE_ID);
						dialog.show(getFragmentManager(), null);
					}
					adapter.notifyDataSetChanged();
				} else {
					// Unchecking asks for confirmation first. Yes deletes the event and clears the
					// id, even when the delete count is not 1. No only refreshes the list, so the
					// row is redrawn from the item, which still holds its event id.
					SimpleDialogFragment.SimpleDialogFragmentListener simpleDialogListener = new SimpleDialogFragment.SimpleDialogFragmentListener() {
						
						@Override
						public void onPositiveClick(SimpleDialogFragment dialog) {
							PatientDBHelper helper = PatientDBHelper.getInstance(getActivity().getApplicationContext(), MMMApplication.getConfiguration());
							if(helper.deleteMeasureEvent(item.getPerformedRegisteredMeasureEventId()) != 1) {
								LOG.error("Unable to delete scheduled medicine data '{}'.", item.name);
							}
							item.setPerformedRegisteredMeasureEventId("");
							adapter.notifyDataSetChanged();
						}
						
						@Override
						public void onNegativeClick(SimpleDialogFragment dialog) {
							adapter.notifyDataSetChanged();
						}
					};
					final SimpleDialogFragment dialog = SimpleDialogFragment.createAlertDialog(simpleDialogListener, R.string.medicine_page_remove_registration_title, R.string.medicine_page_remove_registration_text, R.string.Yes, R.string.No);
					dialog.show(getFragmentManager(), null);
				}
			} else {
				LOG.error("Unable to handle medicine item click. Item is null.");
			}
		} else {
			LOG.error("Unable to handle medicine item click. Adapter is null.");
		}
	}
}
