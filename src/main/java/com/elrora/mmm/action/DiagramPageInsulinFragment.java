/*
 * Shows recent insulin use as a two-series bar diagram, one series for bolus insulin and one for
 * scheduled insulin. The base DiagramPageFragment is given the layout and progress-bar ids, and
 * updatePage starts the insulin data loader with today's date, the day count and the
 * restricted-user flag. The loader's output comes back through handleResult, which builds a
 * BarDiagramObject and installs it on the diagram. While loading, the progress-indicator hooks
 * hide the diagram, and they show it again afterwards. The info button opens a help dialog, but
 * not for restricted users.
 */
package com.elrora.mmm.action;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elrora.data.PatientDBHelper;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.dataloaders.DataLoader;
import com.elrora.mmm.dataloaders.DiagramPageFragmentDataLoader;
import com.elrora.mmm.dataloaders.DiagramPageFragmentInsulinDataLoader;
import com.elrora.mmm.widget.chart.BarDiagram;
import com.elrora.mmm.widget.chart.BarDiagramObject;

import java.util.Calendar;

public class DiagramPageInsulinFragment extends DiagramPageFragment<DiagramPageFragmentDataLoader.LoaderInputData, DiagramPageFragmentInsulinDataLoader.LoaderOutputData> implements View.OnClickListener{

	public static final int NUM_PAGES = 1;
	
	private BarDiagram barDiagram;
	
	/**
	 * Puts the page position into the argument bundle under a fixed key string, so the framework
	 * keeps the value when it re-creates the fragment.
	 */
	public static DiagramPageInsulinFragment createFragment(int position){
		DiagramPageInsulinFragment ret = new DiagramPageInsulinFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("com.elrora.mmm.action.DiagramPageFragment.FRAGMENT_INDEX_KEY", position);
		ret.setArguments(bundle);
		return ret;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The base call returns the root view, so both lookups must come after it; the info button
		// sends its clicks to this fragment's onClick.
		View ret = super.onCreateView(inflater, container, savedInstanceState);
		barDiagram = (BarDiagram)ret.findViewById(R.id.fragment_diagram_page_insulin_diagram);
		ret.findViewById(R.id.fragment_diagram_page_insulin_info).setOnClickListener(this);
		return ret;
	}
	
	@Override
	protected int getLayoutResourceId(){
		return R.layout.fragment_diagram_page_insulin;
	}
	
	@Override
	protected int getProgressIndicatorResourceId(){
		return R.id.fragment_diagram_page_insulin_progress_bar;
	}
	
	@Override
	protected DataLoader<DiagramPageFragmentDataLoader.LoaderInputData, DiagramPageFragmentInsulinDataLoader.LoaderOutputData> getDataLoader(View progressIndicator) {
		// The loader gets the patient database helper through the application context, this
		// fragment as the receiver of its result, and the progress view it shows while working.
		return new DiagramPageFragmentInsulinDataLoader(PatientDBHelper.getInstance(getActivity().getApplicationContext(), MMMApplication.getConfiguration()), this, progressIndicator);
	}

	@Override
	public void handleResult(DiagramPageFragmentInsulinDataLoader.LoaderOutputData result) {
		// A null result leaves whatever diagram is already shown in place.
		if(result != null){
			BarDiagramObject diagramObject = new BarDiagramObject();
			// Values and colors are added in matching pairs, so index 0 is always bolus and index
			// 1 scheduled; adding a series without its color would mismatch them.
			diagramObject.getValues().add(result.bolus);
			diagramObject.getColors().add(getResources().getColor(R.color.diagram_page_bolus_insulin_bar_color));
			diagramObject.getValues().add(result.scheduled);
			diagramObject.getColors().add(getResources().getColor(R.color.diagram_page_scheduled_insulin_bar_color));
			diagramObject.setLastValueStringPrefix(getString(R.string.diagram_page_diagram_today_text_prefix));
			// The suffix takes the last element of each list as today's value, formatted with the
			// unit's decimal count and followed by the unit name; with bolus values [2, 4.5] it
			// shows the bolus label, then 4.5, then the unit. Both lists must be non-empty here.
			diagramObject.setLastValueStringSuffix(
					new StringBuilder(getString(R.string.diagram_page_diagram_insulin_today_text_bolus)).append(" ")
					.append(Utils.formatValue(result.bolus.get(result.bolus.size() - 1).floatValue(), result.insulinUnit.getDecimals())).append(" ").append(result.insulinUnit.getName()).append(", ")
					.append(getString(R.string.diagram_page_diagram_insulin_today_text_scheduled)).append(" ")
					.append(Utils.formatValue(result.scheduled.get(result.scheduled.size() - 1).floatValue(), result.insulinUnit.getDecimals())).append(" ").append(result.insulinUnit.getName()).toString());
			// The average is set to zero with empty text rather than computed from the loaded
			// values.
			diagramObject.setAverageValue(0);
			diagramObject.setAverageText("");
			barDiagram.setDiagramObject(diagramObject);
		}
	}

	@Override
	protected void updatePage() {
		// Requests a single load covering DAYS_TO_LOAD days up to the current time, filtered by
		// whether the user is restricted.
		startDataLoader(new DiagramPageFragmentDataLoader.LoaderInputData[]{new DiagramPageFragmentDataLoader.LoaderInputData(Calendar.getInstance().getTime(), DiagramPage.DAYS_TO_LOAD, getRestrictedUser())});
	}
	
	@Override
	protected void hideProgressIndicator(){
		super.hideProgressIndicator();
		// Once loading is done, the diagram becomes visible again after the base class has handled
		// its progress indicator.
		barDiagram.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void showProgressIndicator(){
		super.showProgressIndicator();
		// The diagram is INVISIBLE rather than GONE, so it keeps its place in the layout while the
		// spinner runs.
		barDiagram.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onClick(View v) {
		// Restricted users get no info dialog.
		if(!getRestrictedUser()){
			showInfo(R.string.diagram_page_insulin_info_title, R.string.diagram_page_insulin_info_text);
		}
	}
}
