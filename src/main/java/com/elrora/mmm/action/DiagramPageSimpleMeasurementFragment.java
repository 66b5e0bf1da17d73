/*
 * Abstract base for diagram pages that chart one measurement type by day on a SimpleDataChart.
 * Subclasses name the measurement type and can optionally supply info-dialog strings. updatePage
 * loads data for that type, and handleResult caches the loader's output in fields. It then
 * registers this fragment as the chart's data and info-cloud provider and forces a redraw. The
 * chart pulls values back through the provider methods, which read those cached fields; before the
 * first result, the guarded methods fall back to -1, null, an empty string or 0.
 */
package com.elrora.mmm.action;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.dataholders.MeasurementLimitDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.data.dataholders.ValueDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.dataloaders.DataLoader;
import com.elrora.mmm.dataloaders.DiagramPageFragmentSimpleMeasurementDataLoader;
import com.elrora.mmm.widget.TextView;
import com.elrora.mmm.widget.chart.DataChart;
import com.elrora.mmm.widget.chart.SimpleDataChart;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public abstract class DiagramPageSimpleMeasurementFragment extends DiagramPageFragment<DiagramPageFragmentSimpleMeasurementDataLoader.LoaderInputData, DiagramPageFragmentSimpleMeasurementDataLoader.LoaderOutputData>
	implements View.OnClickListener, DataChart.InfoCloudDataProvider, DataChart.DataChartProvider{
	
	/**
	 * Sentinel for "no string resource"; both info getters return it by default, so the info
	 * button does nothing until a subclass overrides both.
	 */
	protected static final int NO_RESOURCE_ID = -1;
	
	private SimpleDataChart diagram;
	private MeasurementLimitDataHolder goalBounds;
	/**
	 * One entry per day, where index 0 is day 1; entries may be null for days without a value.
	 */
	private ArrayList<ValueDataHolder> data;
	private ArrayList<Double> filteredData;
	/**
	 * Shared by dateByDayNumber, which shifts it temporarily and restores it before returning.
	 */
	private Calendar startDate;
	private UnitDataHolder unit;
	private Pair<Double, Double> minmax;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View ret = super.onCreateView(inflater, container, savedInstanceState);
		diagram = (SimpleDataChart)ret.findViewById(R.id.fragment_diagram_page_simple_measurement_diagram);
		TextView title = (TextView)ret.findViewById(R.id.fragment_diagram_page_simple_measurement_diagram_title);
		// The title text comes from the measurement type's own resource id.
		title.setText(getMeasurementType().getResourceId());
		ret.findViewById(R.id.fragment_diagram_page_simple_measurement_info).setOnClickListener(this);
		return ret;
	}
	
	protected int getLayoutResourceId(){
		return R.layout.fragment_diagram_page_simple_measurement;
	}
	
	protected int getProgressIndicatorResourceId(){
		return R.id.fragment_diagram_page_simple_measurement_progress_bar;
	}

	@Override
	protected DataLoader<DiagramPageFragmentSimpleMeasurementDataLoader.LoaderInputData, DiagramPageFragmentSimpleMeasurementDataLoader.LoaderOutputData> getDataLoader(View progressIndicator) {
		return new DiagramPageFragmentSimpleMeasurementDataLoader(PatientDBHelper.getInstance(getActivity().getApplicationContext(), MMMApplication.getConfiguration()), this, progressIndicator);
	}
	
	@Override
	protected void updatePage(){
		// Same request as the other diagram pages, plus the measurement type the subclass
		// supplies.
		startDataLoader(new DiagramPageFragmentSimpleMeasurementDataLoader.LoaderInputData[]{new DiagramPageFragmentSimpleMeasurementDataLoader.LoaderInputData(Calendar.getInstance().getTime(), DiagramPage.DAYS_TO_LOAD, getMeasurementType(), getRestrictedUser())});
	}

	@Override
	public void handleResult(DiagramPageFragmentSimpleMeasurementDataLoader.LoaderOutputData result) {
		if(result != null){
			// All cached fields are replaced together from one result, so the provider methods
			// never mix data from two loads.
			goalBounds = result.goalsBounds;
			unit = result.unit;
			minmax = result.minAndMaxValues;
			data = result.data;
			filteredData = result.filteredData;
			startDate = result.startDate;
			// The current day is set one below the day count, to 29.
			diagram.setDaysNumber(DiagramPage.DAYS_TO_LOAD);
			diagram.setCurrentDay(29);
			// The chart is pointed at this fragment as its source and is then told to lay out and
			// redraw, so it reads the fields set just above.
			diagram.setCloudDataProvider(this);
			diagram.setProvider(this);
			diagram.forceLayout();
			diagram.forceWidget();
			diagram.invalidate();
		}
	}
	
	@Override
	protected void hideProgressIndicator(){
		super.hideProgressIndicator();
		diagram.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void showProgressIndicator(){
		super.showProgressIndicator();
		diagram.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onClick(View v) {
		if(!getRestrictedUser()){
			int titleResource = getInfoTitleResourceId();
			int textResource = getInfoTextResourceId();
			// Both ids must be overridden; if only one is set, no dialog appears.
			if(titleResource != NO_RESOURCE_ID && textResource != NO_RESOURCE_ID){
				showInfo(titleResource, textResource);
			}
		}
	}
	
	protected int getInfoTitleResourceId(){
		return NO_RESOURCE_ID;
	}
	
	protected int getInfoTextResourceId(){
		return NO_RESOURCE_ID;
	}
	
	protected abstract MeasurementType getMeasurementType();
	
	@Override
	public Pair<Double, Double> goalsBounds() {
		// Returns a new Pair built from the lower and upper limits, or null when no goal limits
		// were loaded.
		return goalBounds == null ? null: new Pair<Double, Double>(goalBounds.lowerLimit, goalBounds.upperLimit);
	}

	@Override
	public double dataByDayNumber(int dayNumber) {
		if(data != null){
			// Day numbers are 1-based: with 30 entries, day 1 reads index 0 and day 30 reads index
			// 29, while day 0 or 31 gets -1, which also marks a missing value.
			if(dayNumber >= 1 && dayNumber <= data.size()){
				ValueDataHolder dataObject = data.get(dayNumber - 1);
				// Rounds the value to the unit's decimal count, which is 0 when no unit is loaded.
				return dataObject == null ? -1 : Utils.roundMeasurementValue(dataObject.value, unitDecimals());
			}
		}
		return -1;
	}
	
	@Override
	public String dateByDayNumber(int dayNumber){
		// Moves the shared date forward by dayNumber - 1 days, formats it, then moves it back by
		// the same amount; for day 3 it adds 2 days and then subtracts 2.
		startDate.add(Calendar.DAY_OF_YEAR, dayNumber - 1);
		String ret = Utils.formatShortDate(startDate.getTime(), getActivity());
		startDate.add(Calendar.DAY_OF_YEAR, 1 - dayNumber);
		return ret;
	}

	@Override
	public String unitString() {
		return unit != null ? unit.getName() : "";
	}

	@Override
	public int unitDecimals() {
		return unit != null ? unit.getDecimals() : 0;
	}

	@Override
	public Pair<Double, Double> getMinAndMaxValues() {
		// Hands out a new Pair with the same bounds, or null before any result.
		return minmax != null ? new Pair<Double, Double>(minmax.first, minmax.second) : null;
	}

	@Override
	public CharSequence[] getDataForCloud(String... strings) {
		// strings[0] must hold the value text; the unit line is filled from unitString.
		CharSequence[] ret = {
				TextUtils.expandTemplate(getText(R.string.bc_info_cloud_vale), strings[0]),
				TextUtils.expandTemplate(getText(R.string.bc_info_cloud_unit), unitString())
		};
		return ret;
	}

	@Override
	public List<Double> filteredData() {
		return filteredData;
	}

	@Override
	public boolean dataAvailable() {
		// False both before the first load and when the load returned an empty list.
		return data != null && data.size() > 0;
	}
}
