/*
 * Exercises DevicesActivity against the standIn hub: listing, renaming and deleting devices,
 * pairing, wiping sensors and editing GSM numbers. open seeds the hub's names through hub(),
 * launches the activity for that ID and waits until its isHubOnline field is true, so each test
 * starts online. stopPolling destroys the activity after each test. Tests click views, answer
 * dialogs with typeAndSave or clickPositive and advance the main looper for timed steps. Results
 * are checked in the per-hub SmartHomeNames_ preferences, on screen, and in the hub's recorded
 * names, GSM list and log.
 */
package com.example.smarthomesecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DevicesActivityTest extends HubTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<DevicesActivity> controller;

    /** Opens the device list for a hub that has these names and waits until the poll finds it online. */
    private DevicesActivity open(String id, String names) throws Exception {
        hub("/webapp_control.php?id=" + id + "&set_names=" + names);
        controller = Robolectric.buildActivity(DevicesActivity.class, new Intent(app, DevicesActivity.class).putExtra("ID", id)).setup();
        DevicesActivity a = controller.get();
        // isHubOnline is read by reflection because nothing on screen reports the poll result;
        // waiting on it keeps the first actions out of the offline block.
        waitFor(() -> ReflectionHelpers.<Boolean>getField(a, "isHubOnline"));
        return a;
    }

    /**
     * Destroying the activity after each test stops its polling from carrying into the next test.
     */
    @After
    public void stopPolling() { if (controller != null) controller.destroy(); }

    private static String text(DevicesActivity a, int id) { return a.<TextView>findViewById(id).getText().toString(); }
    private static GridLayout sensors(DevicesActivity a) { return a.findViewById(R.id.gridSensors); }
    /**
     * Device names are kept per hub, in a preferences file whose name ends with the hub ID.
     */
    private SharedPreferences names(String id) { return app.getSharedPreferences("SmartHomeNames_" + id, Context.MODE_PRIVATE); }

    private static void typeAndSave(String value) {
        Dialog d = latestDialog();
        // The first EditText in the newest dialog is where the rename dialog takes its text.
        views(d.getWindow().getDecorView(), EditText.class).get(0).setText(value);
        clickPositive(d);
    }

    @Test
    public void listRenameDeleteAndOfflineBlock() throws Exception {
        app.getSharedPreferences("UserProfile", Context.MODE_PRIVATE).edit().putString("NAME", "Alice").commit();
        // Stale local names are seeded so the test can see them replaced by the names the hub
        // reports.
        names("DEV1").edit().putString("R1", "Old Fob").putString("Z1", "Old Door").putString("Z2", "Old Window").commit();
        // The names are URL-encoded: %20 is a space and %7C the "|" closing each "slot:name"
        // entry, so this is R1 "Key One", Z1 "Front" and Z2 "Back".
        DevicesActivity a = open("DEV1", "R1:Key%20One%7CZ1:Front%7CZ2:Back%7C");
        waitFor(() -> text(a, R.id.txtCounts).equals("Remotes: 1  |  Sensors: 2"));
        waitFor(() -> ((TextView) sensors(a).getChildAt(1).findViewById(R.id.s1_text)).getText().toString().equals("Back"));
        assertEquals(1, a.<GridLayout>findViewById(R.id.gridRemotes).getChildCount());

        sensors(a).getChildAt(0).findViewById(R.id.s1_edit).performClick();
        // Saving an empty name leaves Z1 as Front, so a blank rename changes nothing.
        typeAndSave("");
        assertEquals("Front", names("DEV1").getString("Z1", ""));
        sensors(a).getChildAt(0).findViewById(R.id.s1_edit).performClick();
        typeAndSave("Hall");
        assertEquals("Hall", names("DEV1").getString("Z1", ""));
        assertEquals("Hall", ((TextView) sensors(a).getChildAt(0).findViewById(R.id.s1_text)).getText().toString());
        // The rename also reaches the hub, whose names string then contains "Z1:Hall|".
        waitFor(() -> standIn.hub("DEV1").names.contains("Z1:Hall|"));

        sensors(a).getChildAt(1).findViewById(R.id.s1_delete).performClick();
        clickPositive(latestDialog());
        // Deleting marks the slot "[Empty Slot]" instead of removing the key, and the card count
        // and the counts line drop to one sensor.
        assertEquals("[Empty Slot]", names("DEV1").getString("Z2", ""));
        assertEquals(1, sensors(a).getChildCount());
        assertEquals("Remotes: 1  |  Sensors: 1", text(a, R.id.txtCounts));
        // The hub log names the profile user Alice seeded above; the other tests set no name and
        // see "by App".
        waitFor(() -> logged("DEV1", "DEL_S_2 by Alice"));

        // Once the hub reports offline, pairing must be refused with a toast and the pairing
        // overlay must stay hidden.
        hub("/device?id=DEV1&online=0");
        waitFor(() -> !ReflectionHelpers.<Boolean>getField(a, "isHubOnline"));
        a.findViewById(R.id.btnAddSensor).performClick();
        assertEquals("Hub is OFFLINE. Action blocked.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.layoutAnimation).getVisibility());
    }

    @Test
    public void pairingSucceedsRefusesDuplicatesAndCancels() throws Exception {
        // Z2 is stored as "[Empty Slot]", so only two sensor cards show and the pairing below
        // fills slot 2.
        DevicesActivity a = open("DEV2", "Z1:Front%7CZ2:%5BEmpty%20Slot%5D%7CZ3:Side%7C");
        waitFor(() -> sensors(a).getChildCount() == 2);
        a.findViewById(R.id.btnAddSensor).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutAnimation).getVisibility());
        assertEquals("CONNECTING TO HUB...", text(a, R.id.txtAnimStatus));
        waitFor(() -> text(a, R.id.txtAnimStatus).endsWith("PRESS DEVICE BUTTON NOW"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the app repeats PAIR_S twice
        hub("/device?id=DEV2&press=1");
        waitFor(() -> text(a, R.id.txtAnimStatus).equals("SUCCESS!"));
        // A newly paired sensor gets the name "Sensor 2" for its slot before the rename dialog
        // opens.
        assertEquals("Sensor 2", names("DEV2").getString("Z2", ""));
        assertEquals("Sensor 2", ((TextView) sensors(a).getChildAt(1).findViewById(R.id.s1_text)).getText().toString());
        // 1.6 s of looper time lets the SUCCESS overlay close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(View.GONE, a.findViewById(R.id.layoutAnimation).getVisibility());
        typeAndSave("Garage"); // the rename dialog that follows
        assertEquals("Garage", names("DEV2").getString("Z2", ""));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the add buttons come back
        standIn.hub("DEV2").source = "App"; // the hub moves on: polls in flight still report the last pairing
        // A real sleep, not looper time, lets polls already sent on worker threads finish before
        // the next pairing starts.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.btnAddRemote).performClick();
        waitFor(() -> text(a, R.id.txtAnimStatus).endsWith("PRESS DEVICE BUTTON NOW"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // duplicate=1 makes the press report an already paired device; the app closes the overlay,
        // shows "Already paired." and sends EXIT_PAIR.
        hub("/device?id=DEV2&press=1&duplicate=1");
        waitFor(() -> a.findViewById(R.id.layoutAnimation).getVisibility() == View.GONE);
        assertEquals("Already paired.", ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        waitFor(() -> logged("DEV2", "EXIT_PAIR by App"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Clearing the hub log makes the final EXIT_PAIR wait prove that the cancel button sent
        // its own.
        standIn.hub("DEV2").logs.clear();
        a.findViewById(R.id.btnAddSensor).performClick();
        a.findViewById(R.id.btnCancelAnim).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.layoutAnimation).getVisibility());
        waitFor(() -> logged("DEV2", "EXIT_PAIR by App"));
    }

    @Test
    public void wipeAfterBiometricCheckClearsSensors() throws Exception {
        DevicesActivity a = open("DEV3", "Z1:Front%7CZ2:Back%7C");
        waitFor(() -> sensors(a).getChildCount() == 2);
        a.findViewById(R.id.btnDelSensors).performClick();
        // The wipe starts only after a biometric success.
        biometricSuccess(a);
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutDeleteAnim).getVisibility());
        waitFor(() -> logged("DEV3", "CLEAR_S by App"));
        // Six seconds of looper time runs the wipe animation to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("WIPE COMPLETE", text(a, R.id.txtDeleteStatus));
        assertEquals(0, sensors(a).getChildCount());
        // After the wipe the hub's names file holds no keys at all.
        assertTrue(names("DEV3").getAll().isEmpty());
    }

    @Test
    public void gsmNumbersLoadSaveAndNeedOne() throws Exception {
        // Numbers are seeded as comma-separated "name:number" pairs, Mom first and Dad second.
        hub("/webapp_control.php?id=DEV4&set_gsm=Mom:5551,Dad:5552");
        DevicesActivity a = open("DEV4", "");
        waitFor(() -> text(a, R.id.phone2).equals("5552"));
        assertEquals("Mom", text(a, R.id.name1));

        a.findViewById(R.id.btnEditPhones).performClick();
        a.<EditText>findViewById(R.id.phone3).setText("+15553");
        a.findViewById(R.id.btnSavePhones).performClick();
        // Saving gives the new third row the default name "User 3", producing
        // "Mom:5551,Dad:5552,User 3:+15553".
        waitFor(() -> standIn.hub("DEV4").gsm.equals("Mom:5551,Dad:5552,User 3:+15553"));
        waitFor(() -> logged("DEV4", "SYNC_GSM by App"));

        // Sync uploads the names and reads the numbers back.
        app.getSharedPreferences("SmartHomeNames_DEV4", Context.MODE_PRIVATE).edit().putString("Z1", "Porch").commit();
        hub("/webapp_control.php?id=DEV4&set_gsm=Gran:5559");
        a.findViewById(R.id.btnSyncCloud).performClick();
        waitFor(() -> text(a, R.id.phone1).equals("5559"));
        assertEquals("", text(a, R.id.phone2) + text(a, R.id.name3)); // rows past the hub's list are cleared
        waitFor(() -> standIn.hub("DEV4").names.equals("Z1:Porch|"));

        // With the only remaining number cleared, saving is refused with a toast.
        a.<EditText>findViewById(R.id.phone1).setText("");
        a.findViewById(R.id.btnEditPhones).performClick();
        a.findViewById(R.id.btnSavePhones).performClick();
        assertEquals("Enter at least one number", ShadowToast.getTextOfLatestToast());
    }
}
