/*
 * Runs MonitorService through a Robolectric ServiceController while the test changes the hub's
 * state with hub() calls, then waits for the service's notifications, broadcasts, preferences and
 * media players to follow. Notification 1 carries the running status and 9999 the alarm; other
 * notices are found by their text through hasNotice. A create listener on ShadowMediaPlayer
 * collects every player the service makes, so the test can see whether the alarm tone is playing.
 * Each controller is destroyed in a finally block, so a failing wait does not leave the service
 * running.
 */
package com.example.smarthomesecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MonitorServiceTest extends HubTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Gives null for a missing notification, so status() stays null until notification 1 is first
     * posted.
     */
    private String text(Notification n) { return n == null ? null : n.extras.getString(Notification.EXTRA_TEXT); }

    /**
     * Copy-on-write, so the stream checks can iterate while the create listener adds a player.
     */
    private final List<MediaPlayer> players = new CopyOnWriteArrayList<>();

    private String status() { return text(shadowOf(nm).getNotification(1)); }

    private boolean hasNotice(String text) {
        for (Notification n : shadowOf(nm).getAllNotifications()) if (text.equals(text(n))) return true;
        return false;
    }

    /**
     * Matches the overlay broadcast by its action and the exact MSG extra.
     */
    private boolean overlayBroadcast(String msg) {
        for (Intent i : shadowOf(app).getBroadcastIntents()) if ("SHOW_ALARM_OVERLAY".equals(i.getAction()) && msg.equals(i.getStringExtra("MSG"))) return true;
        return false;
    }

    @Test
    public void statusNoticesAndAlarmFollowTheHub() throws Exception {
        // The saved hub list gives MON1 the label Home, which prefixes the alarm titles below.
        // Zone names are set locally, and zone 3 is already open before the service starts.
        app.getSharedPreferences("SmartHomeHubs", Context.MODE_PRIVATE).edit().putString("HUBS", "Home:MON1").commit();
        app.getSharedPreferences("SmartHomeNames_MON1", Context.MODE_PRIVATE).edit().putString("Z2", "Back Door").putString("Z1", "Front Door").commit();
        hub("/device?id=MON1&zone=3&open=1");
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ServiceController<MonitorService> sc = Robolectric.buildService(MonitorService.class, new Intent(app, MonitorService.class).putExtra("ID", "MON1"));
        try {
            sc.create().startCommand(0, 1);
            waitFor(() -> "🟢 ONLINE | System is DISARMED 🔓".equals(status()));
            assertEquals("Home Security", shadowOf(nm).getNotification(1).extras.getString(Notification.EXTRA_TITLE));
            sc.startCommand(0, 3); // started again for the same hub, as each dashboard login does
            // A repeat start resets the status to syncing until the next reply restores it.
            assertEquals("Syncing with Hub...", status());
            waitFor(() -> "🟢 ONLINE | System is DISARMED 🔓".equals(status()));
            Thread.sleep(3500);
            // The first reply only sets the baseline: zone 3, already open, gives no notice.
            assertEquals(1, shadowOf(nm).size());

            // Zone 3 closes before arming, so only the later opening of zone 2 causes the breach.
            hub("/device?id=MON1&zone=3&open=0");
            hub("/webapp_control.php?id=MON1&action=on&user=Alice");
            waitFor(() -> hasNotice("ARMED by Alice 🛡️"));
            waitFor(() -> "🟢 ONLINE | System is ARMED 🛡️".equals(status()));

            // Opening a named zone while armed posts an opened notice and the alarm notification
            // with a full-screen intent. It also sends the overlay broadcast and sets IS_ALARMING.
            hub("/device?id=MON1&zone=2&open=1");
            waitFor(() -> shadowOf(nm).getNotification(9999) != null);
            assertTrue(hasNotice("Back Door Opened"));
            Notification alarm = shadowOf(nm).getNotification(9999);
            assertEquals("⚠️ Home: Back Door BREACH!", alarm.extras.getString(Notification.EXTRA_TITLE));
            assertNotNull(alarm.fullScreenIntent);
            waitFor(() -> overlayBroadcast("Back Door BREACH!"));
            waitFor(() -> "🔴 BREACH DETECTED! INTRUDER ALERT!".equals(status()));
            // The alarm screen and the status notification each keep their own extras.
            assertEquals("Home: Back Door BREACH!", shadowOf(alarm.fullScreenIntent).getSavedIntent().getStringExtra("ALARM_MSG"));
            assertNull(shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent().getStringExtra("ALARM_MSG"));
            assertTrue(app.getSharedPreferences("SmartHomeAlarm", Context.MODE_PRIVATE).getBoolean("IS_ALARMING", false));
            // The tone could not be read (no media known yet); once it can, the next poll plays it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), new ShadowMediaPlayer.MediaInfo(60000, 0));
            waitFor(() -> players.stream().anyMatch(MediaPlayer::isPlaying));

            // STOP_SOUND reaches the same service instance through startCommand. It cancels 9999,
            // clears IS_ALARMING and stops the player.
            sc.withIntent(new Intent(app, MonitorService.class).setAction("STOP_SOUND")).startCommand(0, 2);
            assertNull(shadowOf(nm).getNotification(9999));
            assertFalse(app.getSharedPreferences("SmartHomeAlarm", Context.MODE_PRIVATE).getBoolean("IS_ALARMING", false));
            assertFalse(players.stream().anyMatch(MediaPlayer::isPlaying));
            Thread.sleep(3500); // the hub is still in breach: silenced, it doesn't ring again
            assertNull(shadowOf(nm).getNotification(9999));

            // Bob disarms, zone 2 closes and zone 12 opens before rearming; zone 12 has no saved
            // name, so it is titled Sensor 12.
            hub("/webapp_control.php?id=MON1&action=off&user=Bob");
            waitFor(() -> hasNotice("DISARMED by Bob 🔓"));
            hub("/device?id=MON1&zone=2&open=0");
            hub("/device?id=MON1&zone=12&open=1");
            hub("/webapp_control.php?id=MON1&action=on&user=Bob"); // zone 12 is open: breach, named as given
            waitFor(() -> shadowOf(nm).getNotification(9999) != null);
            assertEquals("⚠️ Home: Sensor 12 BREACH!", shadowOf(nm).getNotification(9999).extras.getString(Notification.EXTRA_TITLE));
            // Disarming removes the alarm notification without any STOP_SOUND.
            hub("/webapp_control.php?id=MON1&action=off&user=Bob");
            waitFor(() -> shadowOf(nm).getNotification(9999) == null);

            // online=0 drives the status notification to the offline text.
            hub("/device?id=MON1&online=0");
            waitFor(() -> "⚪ OFFLINE | Hub is Disconnected 🚫".equals(status()));
        } finally {
            sc.destroy();
        }
    }

    @Test
    public void destroyedServiceIsRestartedOnlyForASavedHub() throws Exception {
        // With no intent and no saved ID, destroying the service starts nothing.
        Robolectric.buildService(MonitorService.class).create().destroy(); // as after logout: no hub
        assertNull(shadowOf(app).getNextStartedService());
        app.getSharedPreferences("SmartHomePrefs", Context.MODE_PRIVATE).edit().putString("ID", "MON21").commit();
        hub("/webapp_control.php?id=MON21&action=on&user=Alice");
        // With an ID saved, destroying it starts a new MonitorService. The test runs that intent
        // itself, and the status then shows the armed state set for MON21 just before.
        Robolectric.buildService(MonitorService.class).create().destroy();

        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(MonitorService.class.getName(), restart.getComponent().getClassName());
        ServiceController<MonitorService> sc = Robolectric.buildService(MonitorService.class, restart);
        try {
            sc.create().startCommand(0, 1);
            waitFor(() -> "🟢 ONLINE | System is ARMED 🛡️".equals(status()));
        } finally {
            sc.destroy();
        }
    }
}
