/*
 * Shows weight progress toward a goal on a burndown chart and reports weekly rates to the host
 * activity. onAttach keeps the activity as the page manager, and onCreateView registers this
 * fragment as the chart's providers. updatePage starts the weight loader. handleResult copies the
 * loader's output into fields, reconfigures and redraws the chart, then sends the average weekly
 * change and the planned weekly rate to the page's bottom subtext. The chart reads values and
 * dates through the provider methods by day number; two special numbers there stand for the start
 * and the goal.
 */
package com.elrora.mmm.action;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elrora.data.DataUtils;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.dataloaders.DataLoader;
import com.elrora.mmm.dataloaders.DiagramPageFragmentDataLoader;
import com.elrora.mmm.dataloaders.DiagramPageFragmentWeightDataLoader;
import com.elrora.mmm.listener.IDialogPageFragmentManager;
import com.elrora.mmm.widget.chart.BurndownChart;
import com.elrora.mmm.widget.chart.DataChart;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class DiagramPageWeightFragment extends DiagramPageFragment<DiagramPageFragmentDataLoader.LoaderInputData, DiagramPageFragmentWeightDataLoader.LoaderOutputData>
	implements DataChart.InfoCloudDataProvider, DataChart.DataChartProvider, View.OnClickListener{
	
	public static final int NUM_PAGES = 1;
	
	/**
	 * Set in onAttach, and used in handleResult to write the page subtext.
	 */
	private IDialogPageFragmentManager dialogPageFragmentManager;
	private BurndownChart diagram;
	private UnitDataHolder weightUnit;
	/**
	 * Before the first result, the min/max pair read by the chart is (-1, 0).
	 */
	private double min = -1, max = 0, averageWeightLossPerWeek, initialWeight, goalWeight, weekRateWeight;
	private Date goalDate, startDate;
	/**
	 * Weight per day, keyed by the day number the chart asks for; chartXData holds the matching
	 * dates.
	 */
	private HashMap<Integer, Double> chartYData;
	private HashMap<Integer, Date> chartXData;
	private boolean enableGoal;
	private int daysNumber;

	public static DiagramPageWeightFragment createFragment(int position) {
		DiagramPageWeightFragment ret = new DiagramPageWeightFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("com.elrora.mmm.action.DiagramPageFragment.FRAGMENT_INDEX_KEY", position);
		ret.setArguments(bundle);
		return ret;
	}
	
	@Override
	protected DataLoader<DiagramPageFragmentDataLoader.LoaderInputData, DiagramPageFragmentWeightDataLoader.LoaderOutputData> getDataLoader(View progressIndicator) {
		return new DiagramPageFragmentWeightDataLoader(PatientDBHelper.getInstance(getActivity().getApplicationContext(), MMMApplication.getConfiguration()), this, progressIndicator);
	}
	
	@Override
	public void onAttach(Activity activity){
		// The host activity must implement IDialogPageFragmentManager; otherwise the cast throws a
		// ClassCastException.
		dialogPageFragmentManager = (IDialogPageFragmentManager)activity;
		super.onAttach(activity);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View ret = super.onCreateView(inflater, container, savedInstanceState);
		diagram = (BurndownChart)ret.findViewById(R.id.fragment_diagram_page_weight_diagram);
		// The providers are registered once here, so later results only need updateDiagram to
		// refresh the chart.
		diagram.setCloudDataProvider(this);
		diagram.setProvider(this);
		ret.findViewById(R.id.fragment_diagram_page_weight_info).setOnClickListener(this);
		
		return ret;
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.fragment_diagram_page_weight;
	}

	@Override
	protected int getProgressIndicatorResourceId() {
		return R.id.fragment_diagram_page_weight_progress_bar;
	}

	@Override
	public Pair<Double, Double> goalsBounds() {
		// This chart has no goal band, so no bounds are given.
		return null;
	}

	// Day number -1 stands for the initial weight, -2 for the goal weight
	@Override
	public double dataByDayNumber(int i) {
		// Returns -1 before any data is loaded and for day numbers with no stored weight.
		double ret = -1;
		if (chartYData != null){
			if(i == -1)
				ret = initialWeight;
			else if(i == -2) 
				ret = goalWeight;
			else {
				Double d = chartYData.get(i);
				ret = d != null ? d : -1;
			}
		}
		return ret;	
	}

	@Override
	public String dateByDayNumber(int i) {
		// Returns an empty string before loading. Day -1 formats the start date, and day -2
		// formats the goal date, unless the weekly rate is zero: then it shows the maintain-weight
		// text instead. Other days use their stored date, or an empty string if there is none.
		return chartXData == null? "" : 
			(i == -1)? Utils.formatShortDate(startDate, getActivity().getApplicationContext()) : 
			(i == -2) ? (
					(DataUtils.doubleEquals(weekRateWeight, 0d)) ? getString(R.string.weight_goal_page_maintain_weight_info_cloud_text) : Utils.formatShortDate(goalDate, getActivity().getApplicationContext()) 
					
				) : 
				(chartXData.get(i) == null)? "" : Utils.formatShortDate(chartXData.get(i), getActivity().getApplicationContext());
	}

	@Override
	public String unitString() {
		return weightUnit == null ? "" : weightUnit.getName();
	}

	@Override
	public int unitDecimals() {
		return weightUnit == null ? 0 : weightUnit.getDecimals();
	}

	@Override
	public Pair<Double, Double> getMinAndMaxValues() {
		// Always returns a new pair, even before loading, when it holds the initial values.
		return new Pair<Double, Double>(min, max);
	}

	@Override
	public CharSequence[] getDataForCloud(String... dataArr) {
		// dataArr[0] must be the value text and dataArr[1] the date text; the value line also
		// carries the unit name.
		CharSequence[] ret = {
				TextUtils.expandTemplate(getResources().getText(R.string.wlpc_info_cloud_vale), dataArr[0], unitString()),
				TextUtils.expandTemplate(getResources().getText(R.string.wlpc_info_cloud_date), dataArr[1])
		};
		return ret;
	}

	@Override
	public List<Double> filteredData() {
		// This chart uses no filtered series.
		return null;
	}

	@Override
	public boolean dataAvailable() {
		// Availability depends only on the date map having entries.
		return chartXData != null && chartXData.size() > 0;
	}

	@Override
	public void handleResult(DiagramPageFragmentWeightDataLoader.LoaderOutputData result) {
		if(result != null){
			chartXData = result.chartXData;
			chartYData = result.chartYData;
			daysNumber = result.daysNumber;
			enableGoal = result.enableGoal;
			goalDate = result.goalDate;
			goalWeight = result.goalWeight;
			initialWeight = result.initialWeight;
			weekRateWeight = result.weekRateWeight;
			min = result.min;
			max = result.max;
			startDate = result.startDate;
			weightUnit = result.weightUnit;
			averageWeightLossPerWeek = result.averageWeightLossPerWeek;
			
			// The chart is refreshed only after every field above is set, because the provider
			// methods read them.
			updateDiagram();
			
			// Builds "average unit (rate unit)", both numbers formatted with the unit's decimal
			// count; weightUnit must be non-null here.
			dialogPageFragmentManager.setSubTextBottom(DiagramPage.Type.Weight,
					new StringBuilder().append(Utils.formatValue(averageWeightLossPerWeek, weightUnit.getDecimals()))
					.append(" ").append(weightUnit.getName()).append(" (")
					.append(Utils.formatValue(weekRateWeight, weightUnit.getDecimals())).append(" ")
					.append(weightUnit.getName()).append(")").toString());
		}
	}
	
	private void updateDiagram(){
		if (enableGoal){
			diagram.enableGoal();
		} else {
			diagram.disableGoal();
		}
		diagram.setDaysNumber(daysNumber);
		// A weekly rate of zero selects the maintain-weight goal type, which matches the day -2
		// text in dateByDayNumber.
		diagram.setGoalType(DataUtils.doubleEquals(weekRateWeight, 0d));
		diagram.forceWidget();
		diagram.invalidate();
	}
	
	@Override
	protected void updatePage() {
		// Unlike the other diagram pages, this one always passes false for the restricted-user
		// flag.
		startDataLoader(new DiagramPageFragmentDataLoader.LoaderInputData[]{new DiagramPageFragmentDataLoader.LoaderInputData(Calendar.getInstance().getTime(), DiagramPage.DAYS_TO_LOAD, false)});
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
		// This dialog is shown without checking for a restricted user.
		showInfo(R.string.diagram_page_weight_info_diagram_title, R.string.diagram_page_weight_info_diagram_text);
	}
	
}
