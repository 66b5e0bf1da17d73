/*
 * Goals page that lists the weight, blood-glucose and exercise goals and shows a food budget line
 * that opens an info box when tapped. updatePage runs the loader unless a logout is in progress.
 * handleResult pushes the loaded values into the list adapter created in onCreateView and formats
 * the calorie budget. Tapping a row opens the matching goal sub page with the page's current date,
 * and a date change from the inherited picker reloads the page.
 */
package com.elrora.mmm.action;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elrora.configuration.FeatureRoleMatrix;
import com.elrora.configuration.SystemFeature;
import com.elrora.data.PatientDBHelper;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.action.dialog.InfoBoxDialogFragment;
import com.elrora.mmm.dataloaders.DataLoader;
import com.elrora.mmm.dataloaders.GoalsPageDataLoader;
import com.elrora.mmm.widget.GoalsPageListAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The fragment of goals page.
 */
public class GoalsPageFragment extends TopLevelPageFragment<Void, GoalsPageDataLoader.LoaderOutputData> implements DataLoader.DataLoaderListener<GoalsPageDataLoader.LoaderOutputData>, AdapterView.OnItemClickListener, View.OnClickListener {

    private static final Logger LOG = LoggerFactory.getLogger(GoalsPageFragment.class);

    // GUI references
    private ListView goalsList;
    private TextView foodBudgetText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LOG.debug("Creating view for goals page fragment.");

        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Goals list
        goalsList = (ListView) view.findViewById(R.id.fragment_goals_page_list);
        goalsList.setOnItemClickListener(this);
        // The adapter is set once here, and handleResult later updates it in place instead of
        // replacing it.
        goalsList.setAdapter(GoalsPageListAdapter.getInstance(getActivity()));

        // Food budget
        foodBudgetText = (TextView) view.findViewById(R.id.fragment_goals_page_food_budget_text);
        // Only this view is registered with onClick here, so onClick always means a tap on the
        // budget text.
        foodBudgetText.setOnClickListener(this);

        return view;
    }

    @Override
    public void updatePage() {
        // If logging out, we don't want the page to update
        if (!isLoggingOut())
            startDataLoader();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // super runs before the reload, so its handling of the picked date comes first.
        super.onDateSet(view, year, month, day);

        updatePage();
    }

    @Override
    protected ListAdapter getAddMenuAdapter() {
        // This adapter will never be used
        return null;
    }

    @Override
    protected int getTitleResourceId() {
        return R.string.goals_page_title;
    }

    /**
     * Neither the add action nor the date selector is shown on this page, which is why
     * getAddMenuAdapter can return null.
     */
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
        return R.layout.fragment_goals_page;
    }

    @Override
    protected DataLoader<Void, GoalsPageDataLoader.LoaderOutputData> getDataLoader(View progressIndicator) {
        return new GoalsPageDataLoader(this, PatientDBHelper.getInstance(getActivity(), MMMApplication.getConfiguration()), progressIndicator);
    }

    @Override
    public void handleResult(GoalsPageDataLoader.LoaderOutputData result) {
        LOG.debug("Handling data loader result for goals page fragment.");

        if (result != null) {
            // The adapter is the one installed in onCreateView. If it is missing, the goal rows
            // stay unchanged but the budget text below is still set.
            GoalsPageListAdapter adapter = (GoalsPageListAdapter) goalsList.getAdapter();
            if (adapter != null) {
                adapter.update(result.weightUnit, result.percentUnit, result.goalWeight, result.weekRateWeight, result.exercisesCount, result.stepCounterCount, result.bgControlGoal, result.weightGoalEnabled, result.bgControlGoalEnabled);
            } else
                LOG.error("Unable to handle result. Adapter is null.");
            // expandTemplate fills the ^1 and ^2 placeholders of wlp_kcal with the formatted
            // budget and the unit name, and the unit's decimal count is passed to formatValue.
            foodBudgetText.setText(TextUtils.expandTemplate(getText(R.string.wlp_kcal), Utils.formatValue(result.maxAllowedCalorieIntake, result.foodEnergyUnit.getDecimals()), result.foodEnergyUnit.getName()));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A row tap with no adapter, or with no item at that position, is logged and ignored.
        GoalsPageListAdapter adapter = (GoalsPageListAdapter) goalsList.getAdapter();
        if (adapter != null) {
            GoalsPageListAdapter.GoalsPageListAdapterItem item = (GoalsPageListAdapter.GoalsPageListAdapterItem) adapter.getItem(position);
            if (item != null) {
                // Create new intent depending on which item was selected
                Intent intent = null;
                // Each known tag builds an explicit intent for its sub page that carries the
                // current date under the SubLevelPage key. An unknown tag only logs, so intent
                // stays null and nothing is started.
                if (item.tagName.equals("WEIGHT_GOAL_TAG_NAME")) {
                    intent = new Intent();
                    intent.setClass(getActivity(), WeightGoalPage.class);
                    intent.putExtra("com.elrora.mmm.action.SubLevelPage.CURRENT_DATE_KEY", getCurrentDate());
                } else if (item.tagName.equals("BG_GOAL_TAG_NAME")) {
                    intent = new Intent();
                    intent.setClass(getActivity(), BloodGlucoseGoalPage.class);
                    intent.putExtra("com.elrora.mmm.action.SubLevelPage.CURRENT_DATE_KEY", getCurrentDate());

                    // If the current role isn't authorized for the BG goal, unauthorized action is set for the intent
                    if (!FeatureRoleMatrix.getInstance().isAuthorized(SystemFeature.BGGoal, MMMApplication.getConfiguration().getCurrentRole(getActivity().getApplicationContext())))
                        intent.setAction("com.elrora.mmm.action.BloodGlucoseGoalPage.UNAUTHORIZED_ACTION");
                } else if (item.tagName.equals("EXERCISE_PLAN_TAG_NAME")) {
                    intent = new Intent();
                    intent.setClass(getActivity(), ExercisePlanPage.class);
                    intent.putExtra("com.elrora.mmm.action.SubLevelPage.CURRENT_DATE_KEY", getCurrentDate());
                } else
                    LOG.error("Unable to go to goal sub page with position {}. Unknown item tag name: '{}'.", position, item.tagName);

                // Start activity
                if (intent != null)
                    startActivity(intent);
            } else
                LOG.error("Unable to go to goal sub page with position {}. Unable to get item.", position);
        } else
            LOG.error("Unable to go to goal sub page with position {}. Unable to get list adapter.", position);
    }

    @Override
    public void onClick(View v) {
        // The dialog is shown with a null tag, so it cannot later be looked up by tag.
        InfoBoxDialogFragment dialog = InfoBoxDialogFragment.getInstance(R.string.goals_page_info_box_title, R.string.goals_page_info_box_text);
        dialog.show(getFragmentManager(), null);
    }

}
