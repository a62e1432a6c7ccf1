/*
 * Drives HubSelectionActivity through adding, opening and deleting hubs, refusing blank input, and
 * the account menu. addHub clicks the add button, fills the newest dialog's two EditTexts with
 * name then ID, and presses its positive button. Results are read from the HUBS preference string,
 * the card list and the intents the activity starts.
 */
package com.example.smarthomesecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HubSelectionActivityTest extends HubTest {

    private void addHub(HubSelectionActivity a, String name, String id) {
        a.findViewById(R.id.btnAddHub).performClick();
        Dialog d = latestDialog();
        // Fields come in view order, which matches the order the dialog adds them: name first,
        // then ID.
        List<EditText> fields = views(d.getWindow().getDecorView(), EditText.class);
        fields.get(0).setText(name);
        fields.get(1).setText(id);
        clickPositive(d);
    }

    @Test
    public void hubsAreAddedListedOpenedAndDeleted() {
        HubSelectionActivity a = Robolectric.buildActivity(HubSelectionActivity.class).setup().get();
        LinearLayout list = a.findViewById(R.id.listHubs);
        assertEquals(View.VISIBLE, a.findViewById(R.id.txtNoHubs).getVisibility());

        addHub(a, "Home", "HUB1");
        addHub(a, "Shed", "HUB2");
        // Two adds give the joined form, with "|" only between the pairs.
        assertEquals("Home:HUB1|Shed:HUB2", a.getSharedPreferences("SmartHomeHubs", Context.MODE_PRIVATE).getString("HUBS", ""));
        assertEquals(2, list.getChildCount());
        assertEquals(View.GONE, a.findViewById(R.id.txtNoHubs).getVisibility());
        assertEquals("Shed", ((TextView) list.getChildAt(1).findViewById(R.id.txtHubName)).getText().toString());

        // Clicking the second card must start MainActivity carrying that card's ID.
        list.getChildAt(1).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("HUB2", open.getStringExtra("ID"));

        // Deleting the first card leaves only Shed stored; the list is rebuilt, so the next delete
        // at index 0 removes Shed.
        list.getChildAt(0).findViewById(R.id.btnDelete).performClick();
        assertEquals("Shed:HUB2", a.getSharedPreferences("SmartHomeHubs", Context.MODE_PRIVATE).getString("HUBS", ""));
        list.getChildAt(0).findViewById(R.id.btnDelete).performClick();
        assertEquals(0, list.getChildCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.txtNoHubs).getVisibility());
    }

    @Test
    public void anEmptyNameOrIdIsRefused() {
        HubSelectionActivity a = Robolectric.buildActivity(HubSelectionActivity.class).setup().get();
        // A single space trims to empty, so the ID counts as missing.
        addHub(a, "Home", " ");
        assertEquals("Enter both a name and a hub ID", ShadowToast.getTextOfLatestToast());
        addHub(a, "", "HUB1");
        // Neither refused add reaches the preference or the list.
        assertEquals("", a.getSharedPreferences("SmartHomeHubs", Context.MODE_PRIVATE).getString("HUBS", ""));
        assertEquals(0, ((LinearLayout) a.findViewById(R.id.listHubs)).getChildCount());
    }

    @Test
    public void accountMenuOpensAccountAndChangePasscode() {
        HubSelectionActivity a = Robolectric.buildActivity(HubSelectionActivity.class).setup().get();
        a.findViewById(R.id.btnAccountSettings).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Menu items are clicked through the listener by index: 0 is Account Settings and 1 is
        // Change Passcode.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        assertEquals(AccountActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(1));
        Intent lock = shadowOf(a).getNextStartedActivity();
        assertEquals(AppLockActivity.class.getName(), lock.getComponent().getClassName());
        assertTrue(lock.getBooleanExtra("CHANGE_PASSCODE", false));
    }
}
