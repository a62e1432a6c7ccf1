/*
 * Drives MainActivity under Robolectric. Each test seeds a hub with hub() calls, builds the
 * activity, and then uses waitFor to run the main looper until the dashboard shows what the hub's
 * replies imply. Most tests start from dashboard(), which saves a profile name so commands are
 * logged as by Alice. Results are then checked in the hub's log through logged() and in its
 * recorded fields through standIn. Clicks, dialogs and the settings popup are driven directly, and
 * started services and activities are read back from Robolectric's shadows.
 */
package com.example.smarthomesecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends HubTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Seeds names for zones 1 to 3; the percent-encoded query reads Z1:Front Door|Z2:Back
     * Door|Z3:[Empty Slot]|. It then closes zone 3, opens zone 2 and waits for an online hub with
     * exactly two cards, the open Back Door first. The Z3 slot therefore gets no card, and Front
     * Door sits at index 1.
     */
    private MainActivity dashboard(String id) throws Exception {
        app.getSharedPreferences("UserProfile", Context.MODE_PRIVATE).edit().putString("NAME", "Alice").commit();
        hub("/webapp_control.php?id=" + id + "&set_names=Z1:Front%20Door%7CZ2:Back%20Door%7CZ3:%5BEmpty%20Slot%5D%7C");
        hub("/device?id=" + id + "&zone=3&open=0");
        hub("/device?id=" + id + "&zone=2&open=1");
        MainActivity a = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("ID", id)).setup().get();
        waitFor(() -> "ONLINE".equals(text(a, R.id.txtOnlineStatus)) && grid(a).getChildCount() == 2
                && "Back Door".equals(cardName(grid(a).getChildAt(0))));
        return a;
    }

    private static String text(MainActivity a, int id) { return a.<TextView>findViewById(id).getText().toString(); }
    private static GridLayout grid(MainActivity a) { return a.findViewById(R.id.gridDashboardSensors); }
    private static String cardName(View card) { return ((TextView) card.findViewById(R.id.txtSensorName)).getText().toString(); }

    @Test
    public void loginByTypedIdShowsTheHubAndStartsMonitoring() throws Exception {
        // Built with no ID extra, and Robolectric clears preferences between tests, so there is no
        // saved hub. Connect with an empty field keeps the login form and starts no service.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.btnConnect).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutLogin).getVisibility());
        assertNull(shadowOf(app).getNextStartedService());

        // csq=18 is the signal value the hub reports; the later assert expects it to read as ▅
        // Good.
        hub("/device?id=LOGIN1&csq=18");
        // The padding checks that the typed ID is trimmed before it is shown, saved under
        // SmartHomePrefs and passed to MonitorService as its ID extra.
        a.<EditText>findViewById(R.id.inpDeviceId).setText(" LOGIN1 ");
        a.findViewById(R.id.btnConnect).performClick();
        assertEquals("HUB: LOGIN1", text(a, R.id.txtCurrentId));
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutDashboard).getVisibility());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MonitorService.class.getName(), service.getComponent().getClassName());
        assertEquals("LOGIN1", service.getStringExtra("ID"));
        assertEquals("LOGIN1", app.getSharedPreferences("SmartHomePrefs", Context.MODE_PRIVATE).getString("ID", ""));
        waitFor(() -> "SYSTEM DISARMED".equals(text(a, R.id.txtStatus)));
        assertEquals("GSM: ▅ Good", text(a, R.id.txtGsmSignal));

        // The next start logs into the saved hub.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("HUB: LOGIN1", text(next, R.id.txtCurrentId));
    }

    @Test
    public void readShowsSensorsOpenFirstBypassWiredZonesAndBreach() throws Exception {
        // The bypass list 1,0,0 sets only zone 1, so the Front Door card shows the bypassed tag
        // and Back Door's does not.
        hub("/webapp_control.php?id=DASH1&set_bypass=1,0,0");
        MainActivity a = dashboard("DASH1");
        assertEquals("SYSTEM DISARMED", text(a, R.id.txtStatus));
        // Open zones sort first, so the closed Front Door is the second card.
        View front = grid(a).getChildAt(1);
        assertEquals("Front Door", cardName(front));
        assertEquals(View.VISIBLE, front.findViewById(R.id.txtBypassedTag).getVisibility());
        assertEquals(View.GONE, grid(a).getChildAt(0).findViewById(R.id.txtBypassedTag).getVisibility());
        // Wired zones get their own containers outside the grid, with default names.
        assertEquals("Wired Zone 1", cardName(a.<FrameLayout>findViewById(R.id.containerWired1).getChildAt(0)));
        assertEquals("Wired Zone 2", cardName(a.<FrameLayout>findViewById(R.id.containerWired2).getChildAt(0)));

        a.findViewById(R.id.btnArm).performClick(); // zone 2 is open: the hub goes into breach
        waitFor(() -> text(a, R.id.txtStatus).equals("⚠️ BREACH DETECTED"));
        assertTrue(logged("DASH1", "on by Alice"));
        View breached = grid(a).getChildAt(0); // the next poll rebuilds the cards: the new one flashes
        waitFor(() -> grid(a).getChildAt(0) != breached);
        // A ColorDrawable background on the rebuilt card is how the flashing breach state is
        // observed.
        assertTrue(grid(a).getChildAt(0).findViewById(R.id.layoutSensorCard).getBackground() instanceof ColorDrawable);
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutAlarmOverlay).getVisibility());

        // Stopping the overlay hides it and sends STOP_SOUND to the service. The hub then reports
        // disarmed, with an off entry by Alice in its log.
        a.findViewById(R.id.btnStopAlarmOverlay).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.layoutAlarmOverlay).getVisibility());
        assertTrue(shadowOf(app).getAllStartedServices().stream().anyMatch(i -> "STOP_SOUND".equals(i.getAction())));
        waitFor(() -> text(a, R.id.txtStatus).equals("SYSTEM DISARMED"));
        assertTrue(logged("DASH1", "off by Alice"));
    }

    @Test
    public void commandsAreRefusedOfflineAndPanicAsksFirst() throws Exception {
        // Panic goes through a confirm dialog, and only its positive button sends the command that
        // puts the hub into breach.
        MainActivity a = dashboard("DASH2");
        a.findViewById(R.id.btnPanic).performClick();
        clickPositive(latestDialog());
        waitFor(() -> "⚠️ BREACH DETECTED".equals(text(a, R.id.txtStatus)));
        assertTrue(logged("DASH2", "PANIC by Alice"));

        // Marking the hub offline from the device side turns the header to OFFLINE and blanks the
        // GSM reading. A command is then refused locally with a toast instead of being sent.
        hub("/device?id=DASH2&online=0");
        waitFor(() -> "OFFLINE".equals(text(a, R.id.txtOnlineStatus)));
        assertEquals("GSM: --", text(a, R.id.txtGsmSignal));
        a.findViewById(R.id.btnDisarm).performClick();
        assertEquals("Hub is OFFLINE. Cannot send command.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void renameFromACardIsKeptPerHubAndUploaded() throws Exception {
        MainActivity a = dashboard("DASH3");
        // Child 1 is Front Door (zone 1). The rename dialog's field has no id, so views() finds it
        // by type.
        grid(a).getChildAt(1).findViewById(R.id.iconEdit).performClick();
        android.app.Dialog d = latestDialog();
        views(d.getWindow().getDecorView(), EditText.class).get(0).setText("Garage");
        clickPositive(d);
        // The new name is written at once to this hub's own names file, then uploaded as Z1:Garage
        // and shown on the card after a later read.
        assertEquals("Garage", app.getSharedPreferences("SmartHomeNames_DASH3", Context.MODE_PRIVATE).getString("Z1", ""));
        waitFor(() -> standIn.hub("DASH3").names.contains("Z1:Garage"));
        waitFor(() -> "Garage".equals(cardName(grid(a).getChildAt(1))));
    }

    @Test
    public void settingsMenuOpensScreensSavesGsmAndLogsOut() throws Exception {
        MainActivity a = dashboard("DASH4");
        // Menu items are used by position. Items 0 to 2 open Wi-Fi setup, history and devices,
        // each with the hub ID; item 3 edits the GSM numbers and item 4 logs out.
        a.findViewById(R.id.btnSettings).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        String[] screens = {WifiConfigActivity.class.getName(), HistoryActivity.class.getName(), DevicesActivity.class.getName()};
        for (int i = 0; i < 3; i++) {
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
            Intent opened = shadowOf(a).getNextStartedActivity();
            assertEquals(screens[i], opened.getComponent().getClassName());
            assertEquals("DASH4", opened.getStringExtra("ID"));
        }

        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(3));
        android.app.Dialog d = latestDialog();
        // The typed number goes to the hub as a SYNC_GSM command by Alice and is kept there as its
        // gsm value.
        views(d.getWindow().getDecorView(), EditText.class).get(0).setText("+91 9876543210");
        clickPositive(d);
        waitFor(() -> "Numbers Saved".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> logged("DASH4", "SYNC_GSM by Alice"));
        assertEquals("+91 9876543210", standIn.hub("DASH4").gsm);

        // Refresh re-reads names from the hub.
        hub("/webapp_control.php?id=DASH4&set_names=Z1:Hall%7CZ2:Back%20Door%7C");
        a.findViewById(R.id.btnManualRefresh).performClick();
        waitFor(() -> "Hall".equals(cardName(grid(a).getChildAt(1))));

        // Logout clears the saved hub ID, stops MonitorService and finishes the activity.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(4));
        assertNull(app.getSharedPreferences("SmartHomePrefs", Context.MODE_PRIVATE).getString("ID", null));
        assertEquals(MonitorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
