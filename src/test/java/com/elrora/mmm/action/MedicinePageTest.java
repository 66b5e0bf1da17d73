package com.elrora.mmm.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.graphics.Color;
import android.view.View;

import com.elrora.mmm.AppRunner;
import com.elrora.mmm.R;
import com.elrora.mmm.Screen;
import com.elrora.mmm.NewUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLegacyCanvas;

/** The medicine page of a new (free) user: scheduled medicines are a paid job, so it shows a preview behind the gate. */
@RunWith(AppRunner.class)
@Config(qualifiers = "h1200dp")
public class MedicinePageTest {

    @Test
    public void theFreeVersionSeesARestrictedPreviewBehindTheGate() {
        NewUser.signUp();
        TopLevelPage page = NewUser.open(TopLevelPage.class, NewUser.today().putExtra(TopLevelPage.SELECTED_PAGE_ID_KEY, TopLevelPage.MEDICINE_PAGE_ID));
        String screen = Screen.describe(page);
        assertTrue(screen, screen.contains("text: Breakfast\ntext: Upgrade needed\ntext: Glucophage\ntext: 1 pill, --:--\ncheck:  [ ]\n"
                + "text: Lunch\ntext: Upgrade needed\ntext: Captopril Actavis\ntext: 2 pills, --:--\n")
                && screen.contains(page.getString(R.string.upgrade_dialog_medicines_text)));

        // The colour dot of the first sample draws in its medicine's colour.
        View dot = page.findViewById(R.id.medicine_list_item_circle);
        ShadowLegacyCanvas drawn = NewUser.draw(dot);
        assertEquals(Color.argb(255, 0, 160, 74), drawn.getDrawnCircle(0).paint.getColor());
        assertEquals(dot.getWidth() / 2f, drawn.getDrawnCircle(0).radius, 0);

        Screen.tap(page, "Learn more");
        assertEquals(UpgradePage.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        // Medicines come from the care team's server; the add action only says so.
        shadowOf(page).clickMenuItem(R.id.top_level_page_fragment_menu_add);
        NewUser.idle();
        assertTrue(Screen.describe(page).contains(page.getString(R.string.medicine_page_add_dialog_text)));
        Screen.tap(page, page.getString(R.string.Ok));

        // "Not now" leaves the page.
        ((DialogFragment) page.getFragmentManager().findFragmentByTag("com.elrora.mmm.action.MedicinePageFragment.UPGRADE_DIALOG_TAG_NAME"))
                .getDialog().findViewById(R.id.upgrade_dialog_upgrade_cancel_text).performClick();
        NewUser.idle();
        assertTrue(page.isFinishing());
    }
}
