/*
 * Shows totals for the previous calendar week: weight, blood glucose, exercise, food energy, and a
 * count of registered versus expected entries. onCreateView binds the views. updatePage works out
 * the week range, resets every section to "-" placeholders and starts a
 * WeeklySummaryPageDataLoader for that range. handleResult later fills the sections from the
 * loaded LoaderOutputData. onActivityCreated, getSubTitle and updatePage each rebuild the same
 * range from the current clock and the default locale's first day of the week. Each update method
 * treats a null argument as "no data yet".
 */
package com.elrora.mmm.action;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.elrora.data.DataUtils;
import com.elrora.data.PatientDBHelper;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.dataloaders.DataLoader;
import com.elrora.mmm.dataloaders.WeeklySummaryPageDataLoader;
import com.elrora.mmm.dataloaders.WeeklySummaryPageDataLoader.LoaderInputData;
import com.elrora.mmm.dataloaders.WeeklySummaryPageDataLoader.LoaderOutputData;
import com.elrora.mmm.widget.PieChart;
import com.elrora.mmm.widget.TextView;

import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WeeklySummaryPageFragment extends TopLevelPageFragment<LoaderInputData, LoaderOutputData> {
	
	private static final Logger LOG = LoggerFactory.getLogger(WeeklySummaryPageFragment.class);
	
	/**
	 * These views are set in onCreateView, and the update methods use them without null checks, so
	 * onCreateView must run before any update.
	 */
	private TextView bgText;
	private View bgHeader;
	private TextView weightText;
	private View weightHeader;
	private TextView regsHeaderText;
	private TextView exerciseExercisePerformedText;
	private TextView exerciseWalkedText;
	private TextView exerciseEnergyText;
	private View exerciseHeader;
	private TextView foodEnergyText;
	private TextView foodAverageEnergyText;
	private PieChart foodPieChart;
	private View foodHeader;

	/**
	 * Fills every section from a loaded result. The section updaters accept null, but the
	 * registration header below reads result directly, so result must be non-null here.
	 */
	@Override
	public void handleResult(LoaderOutputData result) {
		updateWeight(result);
		updateBg(result);
		updateExercise(result);
		updateExercise(result);
		updateFood(result);

		// Shows registered over expected totals as two formatted integers joined by a slash, for
		// example 12 and 14 give "12/14".
		regsHeaderText.setText(
				new StringBuilder(String.valueOf(Utils.formatInteger(result.data.registredSummaryData.totalRegistrations)))
				.append("/")
				.append(Utils.formatInteger(result.data.expectedSummaryData.totalRegistrations))
				.toString());
	}

	@Override
	protected int getTitleResourceId() {
		return R.string.weekly_summary_page_title;
	}

	@Override
	protected boolean showAddAction() {
		return false;
	}

	@Override
	protected boolean showSelectDateAction() {
		return false;
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.fragment_weekly_summary_page;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LOG.debug("Creating view for weekly summary page fragment.");
		View result = super.onCreateView(inflater, container, savedInstanceState);

		// Each group header below is a shared list-group layout. The same icon and text ids are
		// looked up inside that header view, so each section gets its own icon and title.
		regsHeaderText = (TextView) result.findViewById(R.id.fragment_weekly_summary_page_header_regs);

		weightHeader = result.findViewById(R.id.fragment_weekly_summary_page_weight_group);
		((ImageView) weightHeader.findViewById(R.id.list_group_item_ex_icon))
				.setImageResource(R.drawable.general_symbol_list_weight);
		((TextView) weightHeader.findViewById(R.id.list_group_item_ex_text)).setText(R.string.weight_input_page_title);
		weightText = (TextView) result.findViewById(R.id.fragment_weekly_summary_page_weight_item);
		
		bgHeader = result.findViewById(R.id.fragment_weekly_summary_page_bg_group);
		((ImageView) bgHeader.findViewById(R.id.list_group_item_ex_icon))
				.setImageResource(R.drawable.general_symbol_list_bg);
		((TextView) bgHeader.findViewById(R.id.list_group_item_ex_text)).setText(R.string.blood_glucose_page_title);
		bgText = (TextView) result.findViewById(R.id.fragment_weekly_summary_page_bg_item);

		exerciseHeader = result.findViewById(R.id.fragment_weekly_summary_page_exercise_group);
		((ImageView) exerciseHeader.findViewById(R.id.list_group_item_ex_icon))
				.setImageResource(R.drawable.general_symbol_list_exercise);
		((TextView) exerciseHeader.findViewById(R.id.list_group_item_ex_text))
				.setText(R.string.exercise_input_page_title);
		exerciseExercisePerformedText = (TextView) result.findViewById(
				R.id.fragment_weekly_summary_page_exercise_times_item);
		exerciseWalkedText = (TextView) result.findViewById(R.id.fragment_weekly_summary_page_exercise_walked_item);
		exerciseEnergyText = (TextView) result.findViewById(R.id.fragment_weekly_summary_page_exercise_enrgy_item);

		foodHeader = result.findViewById(R.id.fragment_weekly_summary_page_food_group);
		((ImageView) foodHeader.findViewById(R.id.list_group_item_ex_icon))
				.setImageResource(R.drawable.general_symbol_list_food);
		((TextView) foodHeader.findViewById(R.id.list_group_item_ex_text)).setText(R.string.page_food_input_module);
		foodEnergyText = (TextView) result.findViewById(R.id.fragment_weekly_summary_page_food_energy_item);
		foodAverageEnergyText = (TextView) result.findViewById(R.id.fragment_weekly_summary_page_food_average_energy_item);
		foodPieChart = (PieChart) result.findViewById(R.id.fragment_weekly_summary_page_food_energy_distribution_item);
		
		return result;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Finds the previous week. Moving to the locale's first weekday lands on the start of the
		// current week, and one day back is the last day of the previous week. With Monday first,
		// this gives last Sunday, and the six days back below give the Monday before it, seven
		// days in all. Only day fields change, so both dates keep the current time of day.
		Calendar cal = Calendar.getInstance();

		int firstDayOfWeek = Calendar.getInstance().getFirstDayOfWeek();
		cal.set(Calendar.DAY_OF_WEEK, firstDayOfWeek);
		cal.add(Calendar.DAY_OF_WEEK, -1);
		final Date endDate = cal.getTime();

		cal.add(Calendar.DAY_OF_MONTH, -6);
		final Date startDate = cal.getTime();

		// This needs an attached activity with an action bar; getActivity() and getActionBar() are
		// dereferenced without checks.
		getActivity().getActionBar().setSubtitle(getSubTitle(startDate, endDate));

		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public String getSubTitle() {
		// Uses the same range calculation as onActivityCreated, so this returns the same subtitle
		// text that was placed in the action bar.
		Calendar cal = Calendar.getInstance();

		int firstDayOfWeek = Calendar.getInstance().getFirstDayOfWeek();
		cal.set(Calendar.DAY_OF_WEEK, firstDayOfWeek);
		cal.add(Calendar.DAY_OF_WEEK, -1);
		final Date endDate = cal.getTime();

		cal.add(Calendar.DAY_OF_MONTH, -6);
		final Date startDate = cal.getTime();
		
		return getSubTitle(startDate, endDate);
	}
	
	/**
	 * Shows weight only when data is present and the weight goal is enabled; otherwise it hides
	 * both the header and the text. A null argument, as sent by updatePage, therefore hides the
	 * section.
	 */
	private void updateWeight(LoaderOutputData data) {
		if (data != null && data.weightGoalEnabled) {
			weightHeader.setVisibility(View.VISIBLE);
			weightText.setVisibility(View.VISIBLE);
			// An expected weight loss equal to zero, as judged by DataUtils.doubleEquals, selects
			// the average-weight wording. Any other expected loss selects the weight-loss wording,
			// comparing actual against expected loss.
			if (DataUtils.doubleEquals(data.data.expectedSummaryData.weightLoss.value, 0)) {
				double averageWeightActual = data.data.registredSummaryData.averageWeight.value;
				double averageWeightExpected = data.data.expectedSummaryData.averageWeight.value;

				// A NaN value is shown as "-"; other values are formatted with the weight unit's
				// decimal count.
				String weightStringDone = Double.isNaN(averageWeightActual)
										? "-" : Utils.formatValue(averageWeightActual, data.weightUnit.getDecimals());
				String weightStringNeeded = Double.isNaN(averageWeightExpected)
											? "-" : Utils.formatValue(averageWeightExpected,
													data.weightUnit.getDecimals());

				weightText.setText(TextUtils.expandTemplate(getResources().getText(R.string.sp_average_weight),
						weightStringDone, weightStringNeeded, data.weightUnit.getName()));
			} else {
				double weightLossActual = data.data.registredSummaryData.weightLoss.value;
				double weightLossExpected = data.data.expectedSummaryData.weightLoss.value;

				String weightStringDone = Double.isNaN(weightLossActual)
										  ? "-" : Utils.formatValue(weightLossActual,
												  data.weightUnit.getDecimals());
				String weightStringNeeded = Double.isNaN(weightLossExpected)
											? "-" : Utils.formatValue(weightLossExpected,
													data.weightUnit.getDecimals());

				weightText.setText(TextUtils.expandTemplate(getResources().getText(R.string.sp_weight_loss),
						weightStringDone, weightStringNeeded, data.weightUnit.getName()));
			}
		} else {
			weightHeader.setVisibility(View.GONE);
			weightText.setVisibility(View.GONE);
		}
	}

	/**
	 * Works like updateWeight: hidden on null or when the blood glucose goal is off. Otherwise it
	 * fills a two-value template with the registered and expected goal values.
	 */
	private void updateBg(LoaderOutputData data) {
		if (data != null && data.bgGoalEnabled) {
			bgText.setVisibility(View.VISIBLE);
			bgHeader.setVisibility(View.VISIBLE);
			
			// These goal values are formatted with the percent unit's decimal count, not a glucose
			// unit, and NaN becomes "-".
			final String sr = Double.isNaN(data.data.registredSummaryData.bloodGlucoseGoalValue)
							  ? "-" : Utils.formatValue(data.data.registredSummaryData.bloodGlucoseGoalValue,
									  data.percentUnit.getDecimals());
			final String se = Double.isNaN(data.data.expectedSummaryData.bloodGlucoseGoalValue)
							  ? "-" : Utils.formatValue(data.data.expectedSummaryData.bloodGlucoseGoalValue,
									  data.percentUnit.getDecimals());
			bgText.setText(TextUtils.expandTemplate(getResources().getText(R.string.blood_glucose_control),
					sr, se));
		} else {
			bgText.setVisibility(View.GONE);
			bgHeader.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds seven strings, for counts, distance, steps and energy, all set to "-" on null, then
	 * always fills the three exercise texts. The section is never hidden, unlike weight and blood
	 * glucose.
	 */
	private void updateExercise(LoaderOutputData data) {
		final String rne;
		final String ree;
		final String reTotDis;
		final String rnp;
		final String rnpe;
		final String rue;
		final String rueExpected;
		if (data != null) {
			// Exercise and step counts go through formatValue with zero decimals and no NaN check.
			// Only distance and energy values are checked for NaN.
			rne = Utils.formatValue(data.data.registredSummaryData.numExercises, 0);
			ree = Utils.formatValue(data.data.expectedSummaryData.numExercises, 0);

			reTotDis = Double.isNaN(data.data.distanceWalked.value)
					   ? "-" : Utils.formatValue(data.data.distanceWalked.value, data.distanceWalkedUnit.getDecimals());
			rnp = Utils.formatValue(data.data.registredSummaryData.numPedometerSteps, 0);
			rnpe = Utils.formatValue(data.data.expectedSummaryData.numPedometerSteps, 0);

			double exerciseEnergyDone = data.data.registredSummaryData.totalExerciseEnergy.value;
			double exerciseEnergyExpected = data.data.expectedSummaryData.totalExerciseEnergy.value;

			rue = Double.isNaN(exerciseEnergyDone)
				  ? "-" : Utils.formatValue(exerciseEnergyDone, data.exerciseEnergyUnit.getDecimals());
			rueExpected = Double.isNaN(exerciseEnergyExpected)
					  ? "-" : Utils.formatValue(exerciseEnergyExpected, data.exerciseEnergyUnit.getDecimals());
		} else {
			rne = "-";
			ree = "-";

			reTotDis = "-";
			rnp = "-";
			rnpe = "-";

			rue = "-";
			rueExpected = "-";
		}

		exerciseExercisePerformedText.setText(TextUtils.expandTemplate(
				getResources().getText(R.string.sp_exercised), rne, ree));
		// The walked template takes four values in order: distance, distance unit name, registered
		// steps and expected steps. On null the unit name is empty and the rest are "-".
		exerciseWalkedText.setText(TextUtils.expandTemplate(
				getResources().getText(R.string.sp_walked), reTotDis, data == null ? "" :
																  data.distanceWalkedUnit.getName(), rnp, rnpe));
		exerciseEnergyText.setText(TextUtils.expandTemplate(
				getResources().getText(R.string.sp_total_burned), rue, rueExpected, data == null ? "" :
																				data.exerciseEnergyUnit.getName()));
	}

	/**
	 * Always fills the total and average food energy texts and the pie chart, using "-" strings
	 * and zero distributions when data is null.
	 */
	private void updateFood(LoaderOutputData data) {
		final String rfe;
		final String efe;

		final String rfae;
		final String efae;
		if (data != null) {
			double foodEnergyDone = data.data.registredSummaryData.totalFoodEnergy.value;
			double foodEnergyExpected = data.data.expectedSummaryData.totalFoodEnergy.value;

			double averageFoodEnergyDone = data.data.registredSummaryData.averageFoodEnergy.value;
			double averageFoodEnergyExpected = data.data.expectedSummaryData.averageFoodEnergy.value;

			rfe = Double.isNaN(foodEnergyDone) ? "-"
						  : Utils.formatValue(foodEnergyDone, data.foodEnergyUnit.getDecimals());
			efe = Double.isNaN(foodEnergyExpected) ? "-"
						  : Utils.formatValue(foodEnergyExpected, data.foodEnergyUnit.getDecimals());

			rfae = Double.isNaN(averageFoodEnergyDone)
					? "-" : Utils.formatValue(averageFoodEnergyDone, data.foodEnergyUnit.getDecimals());
			efae = Double.isNaN(averageFoodEnergyExpected) ? "-"
						  : Utils.formatValue(averageFoodEnergyExpected, data.foodEnergyUnit.getDecimals());
		} else {
			rfe = "-";
			efe = "-";

			rfae = "-";
			efae = "-";
		}

		foodEnergyText.setText(TextUtils.expandTemplate(
				getResources().getText(R.string.sp_food_total), rfe, efe, data == null ? "" :
																   data.foodEnergyUnit.getName()));

		foodAverageEnergyText.setText(TextUtils.expandTemplate(getResources().getText(R.string.sp_food_average),
				rfae, efae, data == null ? "" : data.foodEnergyUnit.getName()));

		if (data != null) {
			// The distributions are fractions, so they are scaled by 100 for the labels. For
			// example, 0.45 becomes 45, formatted with the percent unit's decimals, followed by a
			// space and the unit name. Label order is carbs, protein, fat.
			foodPieChart.setMacronutrientAmountStrings(
					Utils.formatValue(data.data.registredSummaryData.foodEnergyDistribution.getCarbEnergyDistr() * 100.0,
							data.percentUnit.getDecimals())
							+ " " + data.percentUnit.getName(),
					Utils.formatValue(data.data.registredSummaryData.foodEnergyDistribution.getProtEnergyDistr() * 100.0,
							data.percentUnit.getDecimals())
							+ " " + data.percentUnit.getName(),
					Utils.formatValue(data.data.registredSummaryData.foodEnergyDistribution.getFatEnergyDistr() * 100.0,
							data.percentUnit.getDecimals())
							+ " " + data.percentUnit.getName());
		} else {
			foodPieChart.setMacronutrientAmountStrings(
					"-",
					"-",
					"-");
		}
		// The static chart text is set on every update, including the null placeholder pass.
		foodPieChart.setStaticText(getString(R.string.diagram_page_food_pie_chart_text));
		if (data != null) {
			// The distribution setters take fat, protein, carbs, the reverse of the label order
			// above. The target is the expected distribution, and the actual one is the registered
			// distribution.
			foodPieChart.setDesiredDistributionByEnergy(
					(float) data.data.expectedSummaryData.foodEnergyDistribution.getFatEnergyDistr(),
					(float) data.data.expectedSummaryData.foodEnergyDistribution.getProtEnergyDistr(),
					(float) data.data.expectedSummaryData.foodEnergyDistribution.getCarbEnergyDistr());
		} else {
			foodPieChart.setDesiredDistributionByEnergy(0, 0, 0);
		}
		if (data != null) {
			foodPieChart.setDistributionByEnergy(
					(float) data.data.registredSummaryData.foodEnergyDistribution.getFatEnergyDistr(),
					(float) data.data.registredSummaryData.foodEnergyDistribution.getProtEnergyDistr(),
					(float) data.data.registredSummaryData.foodEnergyDistribution.getCarbEnergyDistr());
		} else {
			foodPieChart.setDistributionByEnergy(0, 0, 0);
		}
	}
	
	
	/**
	 * Builds the range label. If both dates fall in the same month, it shows the two-digit start
	 * day, a hyphen, then the end day and full month name, such as "03-09" plus the month.
	 * Otherwise each side shows day and abbreviated month, joined by " - ". Only months are
	 * compared, so a range crossing a year boundary still takes the second form.
	 */
	private static String getSubTitle(Date startDate, Date endDate) {
		Calendar tmpCalendar = Calendar.getInstance();
		tmpCalendar.setTime(startDate);
		int startMonth = tmpCalendar.get(Calendar.MONTH);
		tmpCalendar.setTime(endDate);
		int endMonth = tmpCalendar.get(Calendar.MONTH);
		if (startMonth == endMonth) {
			return Utils.formatDate("dd", startDate)  + "-" + Utils.formatDate("dd MMMM", endDate);
		} else {
			return Utils.formatDate("dd MMM", startDate)  + " - " + Utils.formatDate("dd MMM", endDate);
		}

	}

	@Override
	protected DataLoader<LoaderInputData, LoaderOutputData> getDataLoader(View progressIndicator) {
		// The loader gets the patient database helper built from the application context and
		// configuration, this fragment, and the view that shows progress while loading.
		return new WeeklySummaryPageDataLoader(PatientDBHelper.getInstance(getActivity().getApplicationContext(),
				MMMApplication.getConfiguration()), this, progressIndicator);
	}

	@Override
	protected ListAdapter getAddMenuAdapter() {
		// There is no add menu here, in line with showAddAction returning false.
		return null;
	}

	@Override
	public void updatePage() {
		// If user is logging out don't update page.
		if (isLoggingOut()) return;

		// The range is recomputed at each update, so a refresh after the week has rolled over
		// loads the new previous week.
		Calendar cal = Calendar.getInstance();
		int firstDayOfWeek = Calendar.getInstance().getFirstDayOfWeek();
		cal.set(Calendar.DAY_OF_WEEK, firstDayOfWeek);
		cal.add(Calendar.DAY_OF_WEEK, -1);
		final Date endDate = cal.getTime();
		cal.add(Calendar.DAY_OF_MONTH, -6);
		final Date startDate = cal.getTime();

		// Resets every section to placeholders before loading, so values from an earlier load are
		// not shown while the new one runs. Passing null hides weight and blood glucose and puts
		// "-" in the rest.
		updateWeight(null);
		updateBg(null);
		updateExercise(null);
		updateExercise(null);
		updateFood(null);
		regsHeaderText.setText("-");

		// The loader queries the start and end dates computed above, and both keep the current
		// time of day.
		startDataLoader(new LoaderInputData(startDate, endDate));
	}
}
