/*
 * Opens SensorDetailActivity for one hub and zone index through the ID and INDEX extras, with
 * names, icons and hub state seeded beforehand. It checks the status line, the filtered log, the
 * bypass switch and the icon picker. Bypass changes are checked on the hub's recorded bypass list
 * and log. Icon choices are checked in the detail screen and on a MainActivity dashboard built for
 * the same hub, which must show the same icon.
 */
package com.example.smarthomesecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SensorDetailActivityTest extends HubTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private SensorDetailActivity open(String id, int index) {
        Intent i = new Intent(app, SensorDetailActivity.class).putExtra("ID", id).putExtra("INDEX", index);
        return Robolectric.buildActivity(SensorDetailActivity.class, i).setup().get();
    }

    private static String text(SensorDetailActivity a, int id) { return a.<TextView>findViewById(id).getText().toString(); }

    /**
     * Opens the icon list dialog and clicks an entry by position. The last latestDialog() call
     * only idles the main looper, so the choice is applied and any follow-up dialog is shown.
     */
    private static void pickIcon(SensorDetailActivity a, int item) {
        a.findViewById(R.id.btnEditIcon).performClick();
        ListView list = ((AlertDialog) latestDialog()).getListView();
        list.performItemClick(null, item, item);
        latestDialog();
    }

    @Test
    public void statusBypassAndThisSensorsLogs() throws Exception {
        app.getSharedPreferences("UserProfile", Context.MODE_PRIVATE).edit().putString("NAME", "Alice").commit();
        app.getSharedPreferences("SmartHomeNames_SD1", Context.MODE_PRIVATE).edit().putString("Z2", "Back Door").commit();
        // Four zones are opened, but only zone 2's lines may appear in this screen's log.
        for (int zone : new int[]{3, 22, 57, 2}) hub("/device?id=SD1&zone=" + zone + "&open=1");
        SensorDetailActivity a = open("SD1", 2);
        assertEquals("Back Door", text(a, R.id.txtSensorName));
        waitFor(() -> text(a, R.id.txtCurrentState).equals("Status: OPEN / ALERT"));
        waitFor(() -> text(a, R.id.txtLogs).contains("Sensor 2 Opened"));
        String logs = text(a, R.id.txtLogs);
        assertFalse(logs.contains("Sensor 3") || logs.contains("Sensor 22") || logs.contains("Wired Zone 2"));

        // Checking the switch uploads a full 57-entry list with only position 1 (zone 2, counted
        // from zero) set, and logs the change under the profile name.
        a.<Switch>findViewById(R.id.switchBypass).setChecked(true);
        waitFor(() -> standIn.hub("SD1").bypass.startsWith("0,1,0,"));
        assertEquals(57, standIn.hub("SD1").bypass.split(",").length);
        waitFor(() -> logged("SD1", "Sensor 2 BYPASSED by Alice"));

        hub("/device?id=SD1&zone=2&open=0");
        // A fresh screen reads the bypass state back from the hub, so the switch is checked even
        // though the zone is now closed.
        SensorDetailActivity again = open("SD1", 2);
        waitFor(() -> text(again, R.id.txtCurrentState).equals("Status: CLOSED / SAFE"));
        assertTrue(again.<Switch>findViewById(R.id.switchBypass).isChecked());
    }

    @Test
    public void pickedIconOrEmojiShowsHereAndOnTheDashboard() throws Exception {
        hub("/device?id=SD2&zone=1&open=0");
        SensorDetailActivity a = open("SD2", 1);
        pickIcon(a, 3); // Door Sensor
        // The choice is stored by resource name under the zone's key in this hub's icon file.
        assertEquals("ic_door", app.getSharedPreferences("SmartHomeIcons_SD2", Context.MODE_PRIVATE).getString("Z1", ""));
        assertEquals(R.drawable.ic_door, shadowOf(a.<ImageView>findViewById(R.id.imgSensorIcon).getDrawable()).getCreatedFromResId());

        MainActivity dash = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("ID", "SD2")).setup().get();
        GridLayout grid = dash.findViewById(R.id.gridDashboardSensors);
        waitFor(() -> grid.getChildCount() == 1);
        ImageView cardIcon = grid.getChildAt(0).findViewById(R.id.imgSensorIcon);
        assertEquals(R.drawable.ic_door, shadowOf(cardIcon.getDrawable()).getCreatedFromResId());

        pickIcon(a, 7); // Custom Emoji, left blank: ignored
        Dialog emoji = latestDialog();
        clickPositive(emoji);
        assertEquals("ic_door", app.getSharedPreferences("SmartHomeIcons_SD2", Context.MODE_PRIVATE).getString("Z1", ""));
        pickIcon(a, 7);
        emoji = latestDialog();
        // A non-blank emoji shows in its own text view, which is made visible.
        views(emoji.getWindow().getDecorView(), EditText.class).get(0).setText("🚨");
        clickPositive(emoji);
        assertEquals(View.VISIBLE, a.findViewById(R.id.txtSensorEmoji).getVisibility());
        assertEquals("🚨", text(a, R.id.txtSensorEmoji));
    }

    @Test
    public void wiredZoneOpensWithItsNameLogsIconStatusAndBypass() throws Exception {
        // Wired zone index 56 takes its name from the WZ1 key, not Z56, and its log lines say
        // Wired Zone 1.
        app.getSharedPreferences("SmartHomeNames_SD3", Context.MODE_PRIVATE).edit().putString("WZ1", "Garage").commit();
        hub("/device?id=SD3&zone=56&open=1");
        SensorDetailActivity a = open("SD3", 56);
        assertEquals("Garage", text(a, R.id.txtSensorName));
        waitFor(() -> text(a, R.id.txtCurrentState).equals("Status: OPEN / ALERT"));
        waitFor(() -> text(a, R.id.txtLogs).contains("Wired Zone 1 Opened"));
        pickIcon(a, 3); // Door Sensor
        MainActivity dash = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("ID", "SD3")).setup().get();
        FrameLayout wired = dash.findViewById(R.id.containerWired1);
        waitFor(() -> wired.getChildCount() == 1);
        // The dashboard draws wired zone 1 in containerWired1 with the icon picked here.
        assertEquals(R.drawable.ic_door, shadowOf(wired.<ImageView>findViewById(R.id.imgSensorIcon).getDrawable()).getCreatedFromResId());

        a.<Switch>findViewById(R.id.switchBypass).setChecked(true);
        waitFor(() -> standIn.hub("SD3").bypass.split(",").length == 57);
        // Position 55 of the list holds zone 56's flag. No profile name is saved in this test, so
        // the log credits App User.
        assertEquals("1", standIn.hub("SD3").bypass.split(",")[55]);
        waitFor(() -> logged("SD3", "Wired Zone 1 BYPASSED by App User"));
    }
}
