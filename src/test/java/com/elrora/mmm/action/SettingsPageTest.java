/*
 * Drives the personal Settings, About and Online services pages through their own views, as a new
 * user would, and checks the outcome both on the screen and in the database. settings opens the
 * personal page and waits for its list, row clicks a row found by its shown text, and choose
 * answers the list dialog that row opened, so each edit in the tests is a row call followed by a
 * choose call or a picker. The tests then reopen the page, so the values can only come back from
 * storage, and read them again.
 */
package com.elrora.mmm.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.elrora.data.CountryDatabaseSelection;
import com.elrora.data.DiabetesType;
import com.elrora.data.MeasurementType;
import com.elrora.data.SettingType;
import com.elrora.data.Units;
import com.elrora.mmm.AppRunner;
import com.elrora.mmm.R;
import com.elrora.mmm.Screen;
import com.elrora.mmm.NewUser;
import com.elrora.mmm.Utils;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The drawer's Settings, About and Online services pages, as a new user opens them. */
@RunWith(AppRunner.class)
@Config(qualifiers = "h2000dp")
public class SettingsPageTest {

    /**
     * The application supplies the resource strings and the package info that the expected values
     * are built from.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Taps the main drawer's row with that text and opens the page it starts. */
    private static Activity drawer(TopLevelPage top, String text) {
        NewUser.tapRow(top.findViewById(R.id.main_drawer), text);
        return NewUser.open(NewUser.nextActivity());
    }

    /**
     * Waits until the list has an adapter, because before that it has no rows and row would fail
     * with "No row"; the idle after it lets the rows lay out.
     */
    private static Activity settings(Intent intent) {
        Activity page = NewUser.open(SettingsPagePersonal.class, intent);
        NewUser.waitFor(() -> ((ListView) page.findViewById(R.id.fragment_settings_personl_list)).getAdapter() != null);
        NewUser.idle();
        return page;
    }

    /** Taps the settings row that shows the text. */
    private static void row(Activity page, String text) {
        // Only the list's attached children are searched, so a row scrolled out of view is never
        // found; the class's tall h2000dp screen gives the list room.
        ListView list = page.findViewById(R.id.fragment_settings_personl_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (NewUser.shows(list.getChildAt(i), text)) {
                // A child index counts from the first visible row, so the adapter position adds
                // getFirstVisiblePosition: with row 3 on top, the match at child 2 is clicked as
                // position 5.
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
                NewUser.idle();
                return;
            }
        }
        throw new AssertionError("No row " + text + ":\n" + Screen.describe(page));
    }

    /** Picks the entry with that text in the list dialog on top. */
    private static void choose(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The match is on the exact item text; a missing entry gives -1 and the assertion prints
        // every item the dialog offers.
        int index = Arrays.asList(shadowOf(dialog).getItems()).indexOf(text);
        assertTrue(text + " in " + Arrays.toString(shadowOf(dialog).getItems()), index >= 0);
        shadowOf(dialog).clickOnItem(index);
        NewUser.idle();
    }

    @Test
    public void eachPersonalRowChangesItsValueWhichStaysAfterReopening() throws Exception {
        NewUser.tapRow(NewUser.topLevelPage().findViewById(R.id.main_drawer), "Settings");
        Activity page = settings(NewUser.nextActivity());
        assertEquals(app.getString(R.string.sp_title_settings), page.getActionBar().getTitle());
        // Read before the checkbox loop below toggles it, so the later checks can expect the
        // opposite value whatever the sign-up stored.
        boolean insulin = NewUser.db().selectSetting(SettingType.RequiresInsulin) == 1;

        row(page, "Date of birth");
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's date is set directly and then confirmed through its positive button, as a
        // tap on OK would.
        picker.updateDate(1970, Calendar.MAY, 3);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        NewUser.idle();
        // The weight row is found by its value, the sign-up's 75 kg, not by a label.
        row(page, "75 kg");
        choose("80 kg");
        row(page, "Height");
        choose("181 cm");
        row(page, "Gender");
        choose("Female");
        row(page, "Country");
        choose("United Kingdom");
        row(page, "Diabetes type");
        choose("Type 1");
        // Each checkbox that is shown is clicked once; the checks after reopening expect the
        // insulin setting flipped.
        for (int i = 0; i < ((ListView) page.findViewById(R.id.fragment_settings_personl_list)).getChildCount(); i++) {
            CheckBox box = ((ListView) page.findViewById(R.id.fragment_settings_personl_list)).getChildAt(i)
                    .findViewById(R.id.settings_page_list_item_checkbox);
            if (box != null && box.isShown()) {
                box.performClick();
            }
        }

        Calendar birth = Calendar.getInstance();
        birth.set(1970, Calendar.MAY, 3);
        // Reopening with the same intent starts a new page, so the values below must have been
        // saved, not just shown.
        page = settings(page.getIntent());
        for (String value : new String[] {Utils.formatShortDate(birth.getTime(), app), "80 kg", "181 cm", "Female",
                "United Kingdom", "Type 1", "Free version"}) {
            assertNotNull(value + " in\n" + Screen.describe(page), Screen.find(page, value));
        }
        // The box shows the flipped value: if insulin was required before, it is now unchecked,
        // shown as "[ ]".
        assertTrue(Screen.describe(page).contains("check:  [" + (insulin ? " " : "x") + "]"));
        assertEquals(80, NewUser.db().selectInitialWeight(Units.Kilogram), 0.001);
        assertEquals(181, NewUser.db().selectHeight(Units.Centimeter), 0.001);
        assertTrue(NewUser.db().isFemale());
        assertEquals(CountryDatabaseSelection.Uk.getValue(), NewUser.db().selectSetting(SettingType.CountryDatabaseSelection), 0);
        assertEquals(DiabetesType.Type1.getValue(), NewUser.db().selectSetting(SettingType.DiabetesType), 0);
        // The stored setting is the flipped value: 1 becomes 0 and 0 becomes 1.
        assertEquals(insulin ? 0 : 1, NewUser.db().selectSetting(SettingType.RequiresInsulin), 0);

        row(page, "Upgrade");
        // The Upgrade row starts the upgrade page instead of opening a dialog.
        assertEquals(UpgradePage.class.getName(), NewUser.nextActivity().getComponent().getClassName());
    }

    @Test
    public void aChosenUnitConvertsTheShownWeightAndItsChoices() throws Exception {
        NewUser.topLevelPage();
        Activity page = settings(new Intent());
        row(page, "Weight unit");
        // Switching to pounds converts the shown weight: 75 kg × 2.20462 = 165.35, shown as 165.3
        // lbs.
        choose("lbs");
        assertNotNull(Screen.describe(page), Screen.find(page, "165.3 lbs"));
        row(page, "165.3 lbs");
        // The weight choices are converted too; the first, 102 lbs, is the 46 kg lower bound
        // (101.4 lb) rounded up to a whole pound.
        assertEquals("102 lbs", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getItems()[0]);
        choose("176 lbs");
        // The pick is stored in kilograms: 176 / 2.20462262185 ≈ 79.83 kg.
        assertEquals(176 / 2.20462262185, NewUser.db().selectInitialWeight(Units.Kilogram), 0.001);
        row(page, "Blood glucose unit");
        choose("mg/dL");

        page = settings(new Intent());
        assertNotNull(Screen.describe(page), Screen.find(page, "176 lbs"));
        assertNotNull(Screen.find(page, "mg/dL"));
        // The fasting reading's unit is checked as one of the measurement types that follow the
        // blood glucose unit.
        assertEquals(Units.MilligramsPerDeciliter, NewUser.db().getMeasurementTypeUnit(MeasurementType.FastingBG).getUnit());
    }

    @Test
    public void aboutShowsTheVersionFoodSourcesAndCeMark() throws Exception {
        Activity page = drawer(NewUser.topLevelPage(), "About");
        assertEquals(app.getString(R.string.about_page_title), page.getActionBar().getTitle());
        // The expected version is read from the package manager, so the test holds for any
        // versionName.
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertEquals(version, ((TextView) page.findViewById(R.id.about_version_val)).getText().toString());
        // Both food sources share one view, separated by a newline.
        assertEquals(app.getString(R.string.about_food_source_lmv_val) + "\n" + app.getString(R.string.about_food_source_cof_ids_val),
                ((TextView) page.findViewById(R.id.about_food_source_val)).getText().toString());
        assertNotNull(Screen.find(page, app.getString(R.string.about_ce_mark_text)));
        assertNotNull(Screen.find(page, app.getString(R.string.about_us)));
        // This user's About page has no MRN label.
        assertNull(Screen.find(page, app.getString(R.string.about_mrn_label)));
    }

    @Test
    public void onlineServicesShowsItsTexts() throws Exception {
        Activity page = drawer(NewUser.topLevelPage(), "Online services");
        assertEquals(app.getString(R.string.online_services_page_title), page.getActionBar().getTitle());
        // Each of the four title and detail strings must be found on the page.
        for (int text : new int[] {R.string.online_services_your_companion_online_title, R.string.online_services_your_companion_online_detail,
                R.string.online_services_online_account_title, R.string.online_services_account_detail}) {
            assertNotNull(app.getString(text), Screen.find(page, app.getString(text)));
        }
    }
}
