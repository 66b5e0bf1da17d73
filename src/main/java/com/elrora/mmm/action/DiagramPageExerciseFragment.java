/*
 * Shows one of two exercise diagrams, chosen by the fragment index stored in the arguments. Index
 * 0 shows a bar diagram of energy values, and any other index shows an energy pie chart of
 * performed versus scheduled energy. On each start the base class runs a
 * DiagramPageFragmentExerciseDataLoader, and its result comes back through handleResult.
 * handleResult fills the visible chart and pushes three summary lines for the Exercise page to the
 * hosting activity. The activity reference is stored in onAttach and the chart views in
 * onCreateView, and both are used later by the result and progress-indicator callbacks.
 */
package com.elrora.mmm.action;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elrora.data.PatientDBHelper;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.dataloaders.DataLoader;
import com.elrora.mmm.dataloaders.DiagramPageFragmentExerciseDataLoader;
import com.elrora.mmm.listener.IDialogPageFragmentManager;
import com.elrora.mmm.widget.EnergyPieChart;
import com.elrora.mmm.widget.chart.BarDiagram;
import com.elrora.mmm.widget.chart.BarDiagramObject;

import java.util.Calendar;

/**
 * A fragment which shows diagrams on the {@link DiagramPage.Type#Exercise} page.
 */
public class DiagramPageExerciseFragment
        extends DiagramPageFragment<DiagramPageFragmentExerciseDataLoader.LoaderInputData, DiagramPageFragmentExerciseDataLoader.LoaderOutputData>
        implements View.OnClickListener {

    /**
     * Number of pages this fragment type is built for; the two index constants below name them.
     */
    public static final int NUM_PAGES = 2;
    public static final int BAR_DIAGRAM_INDEX = 0;
    public static final int ENERGY_PIE_CHART_INDEX = 1;

    private BarDiagram barDiagram;
    private EnergyPieChart pieChart;
    /**
     * Hosting activity, cast in onAttach; it receives the summary texts shown for the Exercise
     * page.
     */
    private IDialogPageFragmentManager dialogPageFragmentManager;

    /**
     * Puts the index into the arguments bundle instead of a field, so the base class onCreate can
     * read it back, including when the system recreates the fragment.
     */
    public static DiagramPageExerciseFragment createFragment(int index) {
        DiagramPageExerciseFragment fragment = new DiagramPageExerciseFragment();

        Bundle args = new Bundle();
        args.putInt(FRAGMENT_INDEX_KEY, index);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast throws ClassCastException if the activity does not implement
        // IDialogPageFragmentManager; it is stored before super.onAttach so it is ready for any
        // later callback.
        this.dialogPageFragmentManager = (IDialogPageFragmentManager) activity;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the exercise layout and looks up the progress indicator, so the
        // chart and info views found below must exist in that layout.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        barDiagram = (BarDiagram) view.findViewById(R.id.fragment_diagram_page_exercise_bar_diagram);
        // Only index 0 shows the bar diagram; every other index, even one outside the two defined,
        // shows the pie chart instead.
        barDiagram.setVisibility(getFragmentIndex() == BAR_DIAGRAM_INDEX ? View.VISIBLE : View.GONE);
        pieChart = (EnergyPieChart) view.findViewById(R.id.fragment_diagram_page_exercise_pie_chart);
        pieChart.setVisibility(getFragmentIndex() != BAR_DIAGRAM_INDEX ? View.VISIBLE : View.GONE);

        // Click to show info dialog
        View infoImageView = view.findViewById(R.id.fragment_diagram_page_exercise_info);
        infoImageView.setOnClickListener(this);

        return view;
    }

    @Override
    public void handleResult(DiagramPageFragmentExerciseDataLoader.LoaderOutputData result) {
        // A null result leaves both charts and all summary texts as they were.
        if (result != null) {
            if (getFragmentIndex() == BAR_DIAGRAM_INDEX) {
                updateBarDiagram(result);
            } else {
                updatePieChart(result);
            }

            // Update overview
            dialogPageFragmentManager.setSubTextTop(
                    DiagramPage.Type.Exercise,
                    Utils.formatInteger(result.performedExercises)+" ("+Utils.formatInteger(result.scheduledExercises)+")");
            // The top line above reads performed exercises followed by scheduled ones in
            // parentheses; this middle line gives steps walked with the step goal in parentheses,
            // then the distance rounded to the distance unit's own decimals and that unit's name.
            dialogPageFragmentManager.setSubTextMiddle(
                    DiagramPage.Type.Exercise,
                    Utils.formatInteger(result.stepsWalked)+" ("+Utils.formatInteger(result.stepGoal)+"), "
                            +Utils.formatValue(result.kilometerWalked, result.kilometerUnit.getDecimals())+" "+result.kilometerUnit.getName());
            // The bottom line shows the same daily average that updateBarDiagram draws as its
            // average line, using the energy unit's decimals.
            dialogPageFragmentManager.setSubTextBottom(
                    DiagramPage.Type.Exercise,
                    Utils.formatValue(result.averageExerciseEnergyPerDay, result.exerciseEnergyUnit.getDecimals())+" "+result.exerciseEnergyUnit.getName());
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_diagram_page_exercise;
    }

    @Override
    protected int getProgressIndicatorResourceId() {
        return R.id.fragment_diagram_page_exercise_progress_bar;
    }

    @Override
    protected DataLoader<DiagramPageFragmentExerciseDataLoader.LoaderInputData, DiagramPageFragmentExerciseDataLoader.LoaderOutputData> getDataLoader(View progressIndicator) {
        // Opens the patient database helper with the app-wide configuration and passes this
        // fragment as listener, so the loader reports back through handleResult and
        // dataLoaderDone.
        return new DiagramPageFragmentExerciseDataLoader(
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
        // While loading, this index's chart turns INVISIBLE rather than GONE so it keeps its space
        // in the layout; the other chart stays GONE.
        barDiagram.setVisibility(getFragmentIndex() == BAR_DIAGRAM_INDEX ? View.INVISIBLE : View.GONE);
        pieChart.setVisibility(getFragmentIndex() != BAR_DIAGRAM_INDEX ? View.INVISIBLE : View.GONE);
    }

    @Override
    protected void updatePage() {
        // The boolean tells the loader whether this is the bar diagram page; the restricted flag
        // was computed in the base class onStart just before updatePage runs.
        startDataLoader(
                new DiagramPageFragmentExerciseDataLoader.LoaderInputData(
                        Calendar.getInstance().getTime(),
                        DiagramPage.DAYS_TO_LOAD,
                        this.getFragmentIndex() == BAR_DIAGRAM_INDEX,
                        getRestrictedUser()));
    }

    private void updateBarDiagram(DiagramPageFragmentExerciseDataLoader.LoaderOutputData result) {
        BarDiagramObject barDiagramObject = new BarDiagramObject();
        barDiagramObject.getValues().add(result.energyValues);
        barDiagramObject
                .getColors()
                .add(getResources()
                        .getColor(R.color.diagram_page_exercise_energy_bar_color));
        barDiagramObject.setLastValueStringPrefix(
                getString(R.string.diagram_page_diagram_today_text_prefix));
        // energyValues must hold at least one entry, because its last value is formatted with the
        // energy unit's decimals as the suffix after the today prefix.
        barDiagramObject.setLastValueStringSuffix(
                Utils.formatValue(result.energyValues.get(result.energyValues.size() - 1).floatValue(), result.exerciseEnergyUnit.getDecimals())+" "+result.exerciseEnergyUnit.getName());
        barDiagramObject
                .setAverageValue((float) result.averageExerciseEnergyPerDay);
        barDiagramObject.setAverageText(Utils.formatValue(result.averageExerciseEnergyPerDay, result.exerciseEnergyUnit.getDecimals())+" "+result.exerciseEnergyUnit.getName());
        barDiagram.setDiagramObject(barDiagramObject);
    }

    private void updatePieChart(DiagramPageFragmentExerciseDataLoader.LoaderOutputData result) {
        // Passes performed and scheduled total energy with the percent unit; the sub text is the
        // string resource template with the energy unit's name put in for its first placeholder.
        pieChart.setEnergy(result.performedTotalEnergy, result.scheduledTotalEnergy,
        		result.percentUnit, TextUtils
                .expandTemplate(
                        getString(R.string.diagram_page_exercise_pie_chart_sub_text),
                        result.exerciseEnergyUnit.getName()).toString());
    }

    @Override
    public void onClick(View v) {
        // Users who are restricted, meaning their role is not authorized for the Trends feature,
        // get no info dialog.
        if (!getRestrictedUser()) {
            int fragmentIndex = getFragmentIndex();
            // Each defined index has its own title and text; an index other than 0 or 1 shows
            // nothing.
            if (fragmentIndex == BAR_DIAGRAM_INDEX) {
                showInfo(
                        R.string.diagram_page_exercise_info_bar_diagram_title,
                        R.string.diagram_page_exercise_info_bar_diagram_text);
            } else if (fragmentIndex == ENERGY_PIE_CHART_INDEX) {
                showInfo(
                        R.string.diagram_page_exercise_info_pie_chart_title,
                        R.string.diagram_page_exercise_info_pie_chart_text);
            }
        }
    }
}
