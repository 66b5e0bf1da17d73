/*
 * Shows one of two food diagrams, chosen by the fragment index stored in the arguments. Index 0
 * shows a bar diagram of food energy values, and any other index shows a macronutrient pie chart
 * that compares the actual energy distribution with the desired one. On each start the base class
 * runs a DiagramPageFragmentFoodDataLoader, and handleResult fills the visible chart. It also sets
 * the bottom summary line of the Food page on the hosting activity. The activity reference comes
 * from onAttach and the chart views from onCreateView, and the result and progress callbacks rely
 * on both.
 */
package com.elrora.mmm.action;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elrora.data.PatientDBHelper;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.dataloaders.DataLoader;
import com.elrora.mmm.dataloaders.DiagramPageFragmentFoodDataLoader;
import com.elrora.mmm.listener.IDialogPageFragmentManager;
import com.elrora.mmm.widget.PieChart;
import com.elrora.mmm.widget.chart.BarDiagram;
import com.elrora.mmm.widget.chart.BarDiagramObject;

import java.util.Calendar;

/**
 * A fragment which shows diagrams on the {@link DiagramPage.Type#Food} page.
 */
public class DiagramPageFoodFragment
        extends DiagramPageFragment<DiagramPageFragmentFoodDataLoader.LoaderInputData, DiagramPageFragmentFoodDataLoader.LoaderOutputData>
        implements View.OnClickListener{

    /**
     * Number of pages this fragment type is built for; the two index constants below name them.
     */
    public static final int NUM_PAGES = 2;
    public static final int BAR_DIAGRAM_INDEX = 0;
    public static final int PIE_CHART_INDEX = 1;

    private BarDiagram barDiagram;
    private PieChart pieChart;
    /**
     * Hosting activity, cast in onAttach; it receives the bottom summary text for the Food page.
     */
    private IDialogPageFragmentManager dialogPageFragmentManager;

    /**
     * Puts the index into the arguments bundle, so the base class onCreate can read it back,
     * including after the system recreates the fragment.
     */
    public static DiagramPageFoodFragment createFragment(int index) {
        DiagramPageFoodFragment fragment = new DiagramPageFoodFragment();

        Bundle args = new Bundle();
        args.putInt(FRAGMENT_INDEX_KEY, index);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        // Throws ClassCastException if the activity does not implement IDialogPageFragmentManager;
        // it is stored before super.onAttach so it exists for later callbacks.
        this.dialogPageFragmentManager = (IDialogPageFragmentManager) activity;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the food layout and finds the progress indicator, so the chart
        // and info views below must be in that layout.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        barDiagram = (BarDiagram) view.findViewById(R.id.fragment_diagram_page_food_bar_diagram);
        // Only index 0 shows the bar diagram; any other index shows the pie chart.
        barDiagram.setVisibility(getFragmentIndex() == BAR_DIAGRAM_INDEX ? View.VISIBLE : View.GONE);
        pieChart = (PieChart) view.findViewById(R.id.fragment_diagram_page_food_pie_chart);
        pieChart.setVisibility(getFragmentIndex() != BAR_DIAGRAM_INDEX ? View.VISIBLE : View.GONE);

        // Click to show info dialog
        View infoImageView = view.findViewById(R.id.fragment_diagram_page_food_info);
        infoImageView.setOnClickListener(this);

        return view;
    }

    @Override
    public void handleResult(DiagramPageFragmentFoodDataLoader.LoaderOutputData result) {
        // A null result changes nothing. Otherwise the bottom summary shows the average energy
        // followed by the average maximum allowed intake in parentheses, both formatted with the
        // food energy unit's decimals and name.
        if (result != null) {
            if (getFragmentIndex() == BAR_DIAGRAM_INDEX) {
                updateBarDiagram(result);
            } else {
                updatePieChart(result);
            }

            // Update overview
            dialogPageFragmentManager.setSubTextBottom(
                    DiagramPage.Type.Food,
                    Utils.formatValue(result.averageEnergy, result.foodEnergyUnit.getDecimals())+" "+result.foodEnergyUnit.getName()+
                            " ("+Utils.formatValue(result.averageMaxAllowedCalorieIntake, result.foodEnergyUnit.getDecimals())+" "+result.foodEnergyUnit.getName()+")");
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_diagram_page_food;
    }

    @Override
    protected int getProgressIndicatorResourceId() {
        return R.id.fragment_diagram_page_food_progress_bar;
    }

    @Override
    protected DataLoader<DiagramPageFragmentFoodDataLoader.LoaderInputData, DiagramPageFragmentFoodDataLoader.LoaderOutputData> getDataLoader(View progressIndicator) {
        // Opens the patient database helper with the app-wide configuration and registers this
        // fragment as listener for handleResult and dataLoaderDone.
        return new DiagramPageFragmentFoodDataLoader(
                PatientDBHelper.getInstance(getActivity().getApplicationContext(),
                    MMMApplication.getConfiguration()), this, progressIndicator);
    }

    @Override
    protected void hideProgressIndicator() {
        super.hideProgressIndicator();
        barDiagram.setVisibility(getFragmentIndex() == BAR_DIAGRAM_INDEX ? View.VISIBLE : View.GONE);
        pieChart.setVisibility(getFragmentIndex() != BAR_DIAGRAM_INDEX ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void showProgressIndicator() {
        super.showProgressIndicator();
        // While loading, this index's chart turns INVISIBLE so its layout space is kept;
        // hideProgressIndicator makes it VISIBLE again.
        barDiagram.setVisibility(getFragmentIndex() == BAR_DIAGRAM_INDEX ? View.INVISIBLE : View.GONE);
        pieChart.setVisibility(getFragmentIndex() != BAR_DIAGRAM_INDEX ? View.INVISIBLE : View.GONE);
    }

    @Override
    protected void updatePage() {
        // Passes the current time, the day count and whether this is the bar diagram page; the
        // restricted flag was set in onStart just before this call.
        startDataLoader(
                new DiagramPageFragmentFoodDataLoader.LoaderInputData(Calendar
                        .getInstance().getTime(),
                        DiagramPage.DAYS_TO_LOAD,
                        this.getFragmentIndex() == BAR_DIAGRAM_INDEX,
                        getRestrictedUser()));
    }

    private void updateBarDiagram(DiagramPageFragmentFoodDataLoader.LoaderOutputData result) {
        BarDiagramObject barDiagramObject = new BarDiagramObject();
        barDiagramObject.getValues().add(result.energyValues);
        barDiagramObject
                .getColors()
                .add(getResources()
                        .getColor(R.color.diagram_page_food_energy_bar_color));
        barDiagramObject.setLastValueStringPrefix(
                getString(R.string.diagram_page_diagram_today_text_prefix));
        // energyValues must hold at least one entry, because its last value becomes the suffix
        // after the today prefix.
        barDiagramObject.setLastValueStringSuffix(
                Utils.formatValue(result.energyValues.get(result.energyValues.size() - 1).floatValue(), result.foodEnergyUnit.getDecimals())+" "+result.foodEnergyUnit.getName());
        // The average line uses the average maximum allowed intake, not averageEnergy, so the
        // daily bars are drawn against the allowed amount, and its label shows that same value.
        barDiagramObject
                .setAverageValue((float) result
                        .averageMaxAllowedCalorieIntake);
        barDiagramObject.setAverageText(Utils.formatValue(result.averageMaxAllowedCalorieIntake, result.foodEnergyUnit.getDecimals())+" "+result.foodEnergyUnit.getName());
        barDiagram.setDiagramObject(barDiagramObject);
    }

    private void updatePieChart(DiagramPageFragmentFoodDataLoader.LoaderOutputData pieChartViewModel) {
        // The distributions are fractions of energy and are scaled by 100 for the labels, so a
        // carb share of 0.25 is shown as 25 followed by the percent unit name. The label order
        // here is carbs, protein, fat.
        pieChart.setMacronutrientAmountStrings(
        		Utils.formatValue(
        				pieChartViewModel.foodComposition.getCarbEnergyDistr() * 100, pieChartViewModel.percentUnit.getDecimals())+" "+pieChartViewModel.percentUnit.getName(),
                Utils.formatValue(
                		pieChartViewModel.foodComposition.getProtEnergyDistr() * 100, pieChartViewModel.percentUnit.getDecimals())+" "+pieChartViewModel.percentUnit.getName(),
                Utils.formatValue(
                		pieChartViewModel.foodComposition.getFatEnergyDistr() * 100, pieChartViewModel.percentUnit.getDecimals())+" "+pieChartViewModel.percentUnit.getName());
        pieChart.setStaticText(getString(R.string.diagram_page_food_pie_chart_text));
        // Desired and actual distributions are both passed unscaled and in fat, protein, carbs
        // order, which differs from the label order above.
        pieChart.setDesiredDistributionByEnergy(pieChartViewModel.desiredMacronutrientDistributionFat, pieChartViewModel.desiredMacronutrientDistributionProtein, pieChartViewModel.desiredMacronutrientDistributionCarbs);
        pieChart.setDistributionByEnergy(
                (float) pieChartViewModel.foodComposition.getFatEnergyDistr(),
                (float) pieChartViewModel.foodComposition.getProtEnergyDistr(),
                (float) pieChartViewModel.foodComposition.getCarbEnergyDistr());
    }

    @Override
    public void onClick(View v) {
        // Restricted users get no info dialog; an index other than 0 or 1 also shows nothing.
        if (!getRestrictedUser()) {
            int fragmentIndex = getFragmentIndex();
            if (fragmentIndex == BAR_DIAGRAM_INDEX) {
                showInfo(
                        R.string.diagram_page_food_info_bar_diagram_title,
                        R.string.diagram_page_food_info_bar_diagram_text);
            } else if (fragmentIndex == PIE_CHART_INDEX) {
                showInfo(
                        R.string.diagram_page_food_info_pie_chart_title,
                        R.string.diagram_page_food_info_pie_chart_text);
            }
        }
    }
}
