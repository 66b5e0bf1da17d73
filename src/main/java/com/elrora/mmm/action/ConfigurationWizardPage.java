package com.elrora.mmm.action;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;

import com.elrora.data.DataUtils;
import com.elrora.data.DiabetesType;
import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.SettingType;
import com.elrora.data.Units;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.action.ConfigurationWizardPageFragment.ConfigurationData;
import com.elrora.mmm.action.ConfigurationWizardPageFragment.ConfigurationData.ConfigurationWizardPageFragmentAnswer;
import com.elrora.mmm.action.ConfigurationWizardPageFragment.ConfigurationWizardPageFragmentResultListener;
import com.elrora.mmm.action.dialog.InputDialogFragment;
import com.elrora.mmm.action.dialog.SimpleDialogFragment;
import com.elrora.mmm.action.dialog.SimpleDialogFragment.SimpleDialogFragmentListener;
import com.elrora.mmm.widget.WeightGoalDialogFragmentListAdapter;
import com.elrora.mmm.widget.WeightGoalDialogFragmentListAdapter.SpinnerItem;
import com.elrora.mmm.widget.WeightGoalDialogFragmentListAdapter.SpinnerItemSpeed;

import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hosts the setup wizard. Pages 0 to 6 are shown one at a time as fragments, and the answers
 * gathered so far live in a single ConfigurationData that survives activity re-creation.
 */
public class ConfigurationWizardPage extends ApplicationPage implements ConfigurationWizardPageFragmentResultListener,
        SimpleDialogFragmentListener {

    private final static String DATA_KEY =
        "com.elrora.mmm.action.ConfigurationWizardPage.DATA_KEY";

    private final static String PAGE_NUMBER_KEY =
        "com.elrora.mmm.action.ConfigurationWizardPage.PAGE_NUMBER_KEY";

    public final static String WEIGHT_GOAL_DIALOG_TAG =
        "com.elrora.mmm.action.ConfigurationWizardPage.WEIGHT_GOAL_DIALOG_TAG";

    public final static String WEIGHT_GOAL_QUESTION_DIALOG_TAG =
        "com.elrora.mmm.action.ConfigurationWizardPage.WEIGHT_GOAL_QUESTION_DIALOG_TAG";

    private final static Logger LOG = LoggerFactory.getLogger(ConfigurationWizardPage.class);

    private int pageNr;

    private ConfigurationData data;

    @Override
    protected void loadViews(Bundle savedInstanceState) {
        setContentView(R.layout.configuration_wizard_page);
        if (savedInstanceState != null) {
            // Restore the page and answers kept by onSaveInstanceState.
            this.pageNr = savedInstanceState
                .getInt(PAGE_NUMBER_KEY);
            this.data = (ConfigurationData) savedInstanceState
                .getSerializable(DATA_KEY);
        } else {
            // If this is a new instance the configuration wizard should start up with data set from earlier
            // measurements, and page number 0.
            PatientDBHelper db = PatientDBHelper.getInstance(getApplicationContext(),
                MMMApplication.getConfiguration());
            UnitDataHolder weightUnit = db.getMeasurementTypeUnit(MeasurementType.Weight);
            // The initial weight is read in the user's chosen weight unit, the same unit the goal
            // dialog uses.
            double initialWeight = db.selectInitialWeight(weightUnit.getUnit());
            this.pageNr = ConfigurationWizardPageFragment.WELCOME_PAGE_NR;
            this.data = ConfigurationData.getInstance(initialWeight, weightUnit,
                DiabetesType.getFirstKey((int) db.selectSetting(SettingType.DiabetesType)));
        }
        selectPage(pageNr);

    }

    @Override
    public void onNextClick(int pageNr, ConfigurationData data) {
        int nextPageNr = pageNr;
        if (pageNr < ConfigurationWizardPageFragment.BP_PAGE_NR) {
            // All pages but the last one, which finishes the wizard.
            nextPageNr++;
            // nextPageNr already holds pageNr + 1, so each skip adds one more or sets the target
            // directly. For example, page 1 answered No goes to page 3, and page 2 with insulin
            // goes to page 4.
            switch (pageNr) {
                case ConfigurationWizardPageFragment.WELCOME_PAGE_NR:
                    // Since diabetes type 1 patients always take insulin, adjust
                    // the insulin questions and immediately jump to page 4.
                    if (this.data.getDiabetesType().equals(DiabetesType.Type1)) {
                        this.data.takeInsulin = ConfigurationWizardPageFragmentAnswer.Yes;
                        this.data.takeMealTimeInsulin = ConfigurationWizardPageFragmentAnswer.Yes;
                        this.data.checksBg = ConfigurationWizardPageFragmentAnswer.Yes;
                        nextPageNr = ConfigurationWizardPageFragment.MEDICINE_PAGE_NR;
                    }
                    break;
                case ConfigurationWizardPageFragment.INSULIN_PAGE_NR:
                    // If the user takes no insulin, skip past the meal time insulin question.
                    if (this.data.takeInsulin.equals(ConfigurationWizardPageFragmentAnswer.No)) {
                        this.data.takeMealTimeInsulin = ConfigurationWizardPageFragmentAnswer.No;
                        // An Unanswered takeInsulin matches neither branch and goes on to page 2.
                        nextPageNr++;
                    } else if (this.data.takeInsulin.equals(ConfigurationWizardPageFragmentAnswer.Yes)) {
                        // Insulin users are assumed to check BG, so page 2 will jump over the BG
                        // question on page 3.
                        this.data.checksBg = ConfigurationWizardPageFragmentAnswer.Yes;
                    }
                    break;
                case ConfigurationWizardPageFragment.MEAL_INSULIN_PAGE_NR:
                    // If the user takes insulin there is no need to ask about BG checks, since
                    // they were already assumed.
                    if (this.data.takeInsulin.equals(ConfigurationWizardPageFragmentAnswer.Yes)) {
                        nextPageNr++;
                    }
                    break;
            }
            selectPage(nextPageNr);
        } else {
            finishWizard();
        }
    }

    @Override
    public void onPreviousClick(int pageNr,
                                ConfigurationData data) {
        // On page 0 Previous does nothing.
        if (pageNr > ConfigurationWizardPageFragment.WELCOME_PAGE_NR) {
            int nextPageNr = pageNr;
            nextPageNr--;
            // Go back in the page history.
            getFragmentManager().popBackStack();
            switch (pageNr) {
                // Going back must mirror the forward skips in onNextClick, or the user lands on a
                // page that was never shown.
                case ConfigurationWizardPageFragment.BG_PAGE_NR:
                    // If the user takes no insulin the meal time insulin question was skipped,
                    // so go back to the insulin question and reset that answer.
                    if (this.data.takeInsulin.equals(ConfigurationWizardPageFragmentAnswer.No)) {
                        nextPageNr = ConfigurationWizardPageFragment.INSULIN_PAGE_NR;
                        // The forward path forced this answer to No, so clear it again in case the
                        // insulin answer changes.
                        this.data.takeMealTimeInsulin = ConfigurationWizardPageFragmentAnswer.Unanswered;
                    }
                    break;
                case ConfigurationWizardPageFragment.MEDICINE_PAGE_NR:
                    // If the user is type 1 skip past all insulin questions.
                    if (this.data.getDiabetesType().equals(DiabetesType.Type1)) {
                        // The Yes answers forced on page 0 stay set after going back.
                        nextPageNr = ConfigurationWizardPageFragment.WELCOME_PAGE_NR;
                    } else if (this.data.takeInsulin.equals(ConfigurationWizardPageFragmentAnswer.Yes)) {
                        // If the user takes insulin skip past asking if the user does BG checks.
                        nextPageNr = ConfigurationWizardPageFragment.MEAL_INSULIN_PAGE_NR;
                    }
                    break;
            }
            // Also drop the entry of the page being returned to, since selectPage adds it again.
            if (nextPageNr != ConfigurationWizardPageFragment.WELCOME_PAGE_NR) {
                getFragmentManager().popBackStack();
            }
            selectPage(nextPageNr);
        }
    }

    @Override
    public void onSkipClick() {
        // Skipping ends the wizard from any page without visiting the rest.
        finishWizard();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values must be saved so loadViews restores them instead of rebuilding the answers
        // from the database.
        outState.putInt(PAGE_NUMBER_KEY, this.pageNr);
        outState.putSerializable(DATA_KEY, this.data);
    }

    @Override
    public void onPositiveClick(SimpleDialogFragment dialog) {
        if (dialog.equals(getFragmentManager()
            .findFragmentByTag(WEIGHT_GOAL_QUESTION_DIALOG_TAG))) {
            // If the user answers "yes" when asked if they have a weight goal,
            // show the rest of the dialogs asking about the details.
            final InputDialogFragment goalDialog = InputDialogFragment.createInputDialog(
                this,
                R.string.configuration_wizard_weight_goal_title,
                R.string.Save,
                R.string.Cancel,
                WeightGoalDialogFragmentListAdapter.getInstance(this, data.getWeightUnit(), data.getInitialWeight(),
                    new OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                            // The spinners write straight into data while the dialog is open. The
                            // values are only persisted when weightGoal is true, which Save sets
                            // and Cancel leaves alone.
                            ConfigurationWizardPage.this.data.setWeightLossSpeed(
                                ((SpinnerItemSpeed) parent.getItemAtPosition(pos)).value);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    }, new OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view,
                                                   int pos, long id) {
                            ConfigurationWizardPage.this.data.setWeightGoalValue(
                                ((SpinnerItem) parent.getItemAtPosition(pos)).value);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    }));
            // Show the goal creation dialog.
            goalDialog.show(getFragmentManager(), WEIGHT_GOAL_DIALOG_TAG);
        } else if (dialog.equals(getFragmentManager()
            .findFragmentByTag(WEIGHT_GOAL_DIALOG_TAG))) {
            // If the user saves the weight goal dialog continue.
            this.data.weightGoal = true;
            // This re-creates the current page from the updated data rather than advancing, in
            // place of its own history entry.
            getFragmentManager().popBackStack();
            selectPage(pageNr);
        } else {
            LOG.error("Got a positive response from an unknown dialog.");
        }

    }

    @Override
    public void onNegativeClick(SimpleDialogFragment dialog) {
        if (dialog.equals(getFragmentManager()
            .findFragmentByTag(WEIGHT_GOAL_QUESTION_DIALOG_TAG))) {
            // Saying no to a weight goal records the answer and moves on as if Next had been
            // pressed on the current page.
            this.data.weightGoal = false;
            this.data.loseWeight = ConfigurationWizardPageFragmentAnswer.No;
            this.onNextClick(this.pageNr, this.data);
        } else if (dialog.equals(getFragmentManager()
            .findFragmentByTag(WEIGHT_GOAL_DIALOG_TAG))) {
            // Any spinner values already written to data stay there, but weightGoal keeps its
            // earlier value.
            LOG.debug("User cancelled set weight goal dialog.");
        } else {
            LOG.error("Got a negative response from an unknown dialog.");
        }

    }

    private void selectPage(int pageNr) {
        // Set before the commit so onSaveInstanceState stores the page actually shown.
        this.pageNr = pageNr;
        // Change the page.
        FragmentTransaction transaction = getFragmentManager().beginTransaction().replace(
            R.id.content_frame,
            ConfigurationWizardPageFragment.create(pageNr, this.data));
        // Allow going back to earlier pages.
        if (pageNr != ConfigurationWizardPageFragment.WELCOME_PAGE_NR) {
            // Page 0 is the root of the history and gets no back stack entry.
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    /** Finishes the wizard and takes the user back to the top level page. */
    private void finishWizard() {
        Intent intent = new Intent();
        // Save before leaving, so Skip also stores whatever was answered so far.
        this.saveWizardData();
        intent.setClass(this, TopLevelPage.class);
        // Put the current date in the top level page.
        intent.putExtra("com.elrora.mmm.action.TopLevelPage.CURRENT_DATE_KEY", Calendar.getInstance());
        startActivity(intent);
        // Closing the wizard keeps Back on the top level page from returning to it.
        finish();
    }

    /** Saves data collected by the configuration wizard. */
    private void saveWizardData() {
        // Only save the settings that the wizard changed.
        if (this.data.weightGoal
            || this.data.takeInsulin.equals(ConfigurationWizardPageFragmentAnswer.Yes)) {
            PatientDBHelper db = PatientDBHelper.getInstance(getApplicationContext(),
                MMMApplication.getConfiguration());
            if (this.data.weightGoal) {
                db.updateOutputGoalEnabledStatus(MeasurementType.Weight, true);
                // Goal values are entered in the user's weight unit and always stored in
                // kilograms. If that unit is pounds, a value of 2 is stored as about 0.91.
                db.updateOutputGoalRate(
                    MeasurementType.Weight,
                    DataUtils.convertValue(this.data.getWeightGoalWeightLossSpeed(), this.data.getWeightUnit()
                        .getUnit(), Units.Kilogram));
                db.updateOutputGoalValue(
                    MeasurementType.Weight,
                    Units.Kilogram,
                    DataUtils.convertValue(this.data.getWeightGoalGoalValue(), this.data.getWeightUnit().getUnit(),
                        Units.Kilogram));
            }
            if (this.data.takeInsulin.equals(ConfigurationWizardPageFragmentAnswer.Yes)) {
                // Only a Yes is ever written here. A No leaves any earlier stored RequiresInsulin
                // value untouched.
                db.updateSetting(SettingType.RequiresInsulin, 1.0);
            }
        }
    }
}
