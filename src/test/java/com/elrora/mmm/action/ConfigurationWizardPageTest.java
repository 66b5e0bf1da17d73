/*
 * Walks the configuration wizard with NewUser.tap, which taps the labelled buttons in the order
 * given. Each step's header text tells which page is shown. The path branches on the insulin
 * answer and the diabetes type. The weight goal, chosen in a spinner dialog, is read back in
 * kilograms even when the user picked pounds. Finishing or skipping starts TopLevelPage and
 * finishes the wizard.
 */
package com.elrora.mmm.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.Spinner;
import android.widget.TextView;

import com.elrora.data.DiabetesType;
import com.elrora.data.MeasurementType;
import com.elrora.data.SettingType;
import com.elrora.data.Units;
import com.elrora.data.dataholders.OutputVarGoalDataHolder;
import com.elrora.mmm.AppRunner;
import com.elrora.mmm.R;
import com.elrora.mmm.Screen;
import com.elrora.mmm.NewUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The configuration wizard that a first login opens. */
@RunWith(AppRunner.class)
public class ConfigurationWizardPageTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private String title(ConfigurationWizardPage wizard) {
        return ((TextView) wizard.findViewById(R.id.signup_header_text)).getText().toString();
    }

    /** Opens the weight goal dialog from the weight page and picks the goal at that position of its list. */
    private static Spinner pickGoal(ConfigurationWizardPage wizard, int position) {
        // Taps Yes, Next and Yes in turn to reach the weight goal dialog.
        NewUser.tap(wizard, "Yes", "Next", "Yes");
        Spinner goal = ShadowDialog.getLatestDialog().findViewById(R.id.configuration_wizard_weight_goal_dialog_fragment_item_spinner);
        goal.setSelection(position);
        // Idling lets the new selection take effect before the caller reads or saves it.
        NewUser.idle();
        return goal;
    }

    @Test
    public void answersStoreTheWeightGoalAndInsulinThenTheMainPageOpens() {
        NewUser.signUp();
        ConfigurationWizardPage wizard = NewUser.open(ConfigurationWizardPage.class);
        // The starting weight is read before the wizard opens, to work out the expected goal.
        double weight = NewUser.db().selectInitialWeight(Units.Kilogram);
        // Yes to insulin leads to the meal-time insulin question.
        NewUser.tap(wizard, "Start", "Yes", "Next");
        assertEquals(app.getString(R.string.configuration_wizard_meal_time_insulin_title), title(wizard));
        // Insulin takers are not asked about blood glucose checks.
        NewUser.tap(wizard, "Next");
        assertEquals(app.getString(R.string.configuration_wizard_medicine_title), title(wizard));
        NewUser.tap(wizard, "No", "Next");
        // Position 0 is one kilogram below the whole-kilogram weight, so position 5 is six below:
        // a weight of 80.4 kg gives (int)(80.4 - 6) = 74 kg.
        pickGoal(wizard, 5);
        NewUser.tap(wizard, "Save");
        String goal = (int) (weight - 6) + " kg";
        assertTrue(Screen.describe(wizard), Screen.find(wizard, "Goal: " + goal) != null
                && Screen.find(wizard, "Rate: 0.1 kg per week") != null);
        NewUser.tap(wizard, "Next");
        assertEquals(app.getString(R.string.configuration_wizard_bp_title), title(wizard));
        NewUser.tap(wizard, "Done");

        assertEquals(TopLevelPage.class.getName(), NewUser.nextActivity().getComponent().getClassName());
        assertTrue(wizard.isFinishing());
        OutputVarGoalDataHolder stored = NewUser.db().selectOutputGoalLimits(MeasurementType.Weight, Units.Kilogram);
        assertTrue(NewUser.db().selectOutputGoalEnabled(MeasurementType.Weight));
        assertEquals((int) (weight - 6), stored.upperLimit, 0.001);
        // The stored rate matches the 0.1 kg per week shown on the page.
        assertEquals(0.1, stored.getWeekRate(), 0.001);
        assertEquals(1, NewUser.db().selectSetting(SettingType.RequiresInsulin), 0);
    }

    @Test
    public void withoutInsulinTheMealQuestionIsSkippedBothWaysAndSkipEndsTheWizard() {
        NewUser.signUp();
        // Starts from 0, so the final check can see whether the wizard changed it.
        NewUser.db().updateSetting(SettingType.RequiresInsulin, 0);
        ConfigurationWizardPage wizard = NewUser.open(ConfigurationWizardPage.class);
        // No to insulin goes straight from the insulin page to the blood glucose page, skipping
        // the meal-time question.
        NewUser.tap(wizard, "Start", "No", "Next");
        assertEquals(app.getString(R.string.configuration_wizard_bg_title), title(wizard));
        // Back skips the meal-time question as well: blood glucose, then insulin, then welcome.
        NewUser.tap(wizard, "Back");
        assertEquals(app.getString(R.string.configuration_wizard_insulin_title), title(wizard));
        NewUser.tap(wizard, "Back");
        assertEquals(app.getString(R.string.configuration_wizard_welcome_title), title(wizard));
        // Back leaves no history behind, so the system Back key has no page to return to.
        assertEquals(0, wizard.getFragmentManager().getBackStackEntryCount());

        Spanned skip = (Spanned) ((TextView) wizard.findViewById(R.id.configuration_wizard_page_fragment_skip_text)).getText();
        // The skip link is a ClickableSpan in the text; the first span is clicked directly, with
        // no view passed.
        skip.getSpans(0, skip.length(), ClickableSpan.class)[0].onClick(null);
        assertEquals(TopLevelPage.class.getName(), NewUser.nextActivity().getComponent().getClassName());
        assertTrue(wizard.isFinishing());
        // A "no" to insulin is not stored.
        assertEquals(0, NewUser.db().selectSetting(SettingType.RequiresInsulin), 0);
    }

    @Test
    public void typeOneJumpsOverTheInsulinQuestionsAndGoalsFollowThePoundUnit() {
        NewUser.signUp();
        // Type 1 is stored before the wizard opens, so Start leads straight to the medicine
        // question.
        NewUser.db().updateSetting(SettingType.DiabetesType, DiabetesType.Type1.getValue());
        // Weight is shown in pounds from here on; both starting weights are kept for the checks.
        NewUser.db().setMeasurementTypeUnit(MeasurementType.Weight, Units.Pound);
        double pounds = NewUser.db().selectInitialWeight(Units.Pound);
        double kilograms = NewUser.db().selectInitialWeight(Units.Kilogram);
        ConfigurationWizardPage wizard = NewUser.open(ConfigurationWizardPage.class);
        NewUser.tap(wizard, "Start");
        assertEquals(app.getString(R.string.configuration_wizard_medicine_title), title(wizard));
        NewUser.tap(wizard, "Back");
        assertEquals(app.getString(R.string.configuration_wizard_welcome_title), title(wizard));
        NewUser.tap(wizard, "Start", "Next");

        // The goals offered are below the user's weight, in pounds: one kilogram less first.
        Spinner goal = pickGoal(wizard, 0);
        String first = goal.getSelectedItem().toString();
        assertTrue(first + " for " + pounds + " lbs", first.endsWith(" lbs")
                && Math.abs(Double.parseDouble(first.replace(" lbs", "")) - ((int) kilograms - 1) * 2.20462262185) < 0.1);
        NewUser.tap(wizard, "Save", "Next", "Done");
        // In that example the goal reads back in kilograms as the same 79 kg.
        assertEquals((int) kilograms - 1, NewUser.db().selectOutputGoalLimits(MeasurementType.Weight, Units.Kilogram).upperLimit, 0.001);
        // Type 1 takes insulin.
        assertEquals(1, NewUser.db().selectSetting(SettingType.RequiresInsulin), 0);
    }
}
