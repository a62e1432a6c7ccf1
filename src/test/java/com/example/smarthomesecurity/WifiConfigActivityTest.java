/*
 * Drives WifiConfigActivity, which needs the hub's own Wi-Fi network. The test grants the location
 * and network-change permissions first, then fires the ConnectivityManager callbacks the screen
 * registered to say that network is up. One test saves Wi-Fi credentials to the hub's setup
 * address; the other sends a factory reset through the cloud.
 */
package com.example.smarthomesecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WifiConfigActivityTest extends HubTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private WifiConfigActivity open(String id) {
        // Permissions are granted before setup so the screen's permission checks pass.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CHANGE_NETWORK_STATE);
        return Robolectric.buildActivity(WifiConfigActivity.class, new Intent(app, WifiConfigActivity.class).putExtra("ID", id)).setup().get();
    }

    /** The hub's Wi-Fi comes up for every network request the screen has made. */
    private void hubWifiAvailable() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every registered callback is told the same network is available, whichever request it
        // belongs to.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onAvailable(ShadowNetwork.newInstance(7));
    }

    private static String text(WifiConfigActivity a, int id) { return a.<TextView>findViewById(id).getText().toString(); }

    @Test
    public void savesEncodedCredentialsToTheHubSetupAddress() {
        WifiConfigActivity a = open("WIFI1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(text(a, R.id.txtTimer).matches("01:5\\d")); // counting down from 02:00
        hubWifiAvailable();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CONNECTED TO HUB", text(a, R.id.txtConnectionStatus));

        a.findViewById(R.id.btnSaveWifi).performClick();
        // An empty SSID is rejected with a toast before anything is sent.
        assertEquals("Enter Wi-Fi Name", ShadowToast.getTextOfLatestToast());

        // The SSID and password contain characters that must be escaped in a request, and the hub
        // records them decoded, exactly as typed.
        a.<EditText>findViewById(R.id.inpSsid).setText("My Home&Net");
        a.<EditText>findViewById(R.id.inpPass).setText("p@ss #word+1");
        a.findViewById(R.id.btnSaveWifi).performClick();
        // Callbacks are fired again after the save, so any network request the save made is
        // answered.
        hubWifiAvailable();
        waitFor(() -> "Saved! Hub Rebooting...".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(standIn.setupSaved.contains("My Home&Net:p@ss #word+1"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void factoryResetGoesThroughTheCloud() {
        WifiConfigActivity a = open("WIFI2");
        // The reset is confirmed in a dialog, then sent as a cloud command logged as RESET_WIFI by
        // App, without the hub network ever being made available.
        a.findViewById(R.id.btnFactoryReset).performClick();
        clickPositive(latestDialog());
        waitFor(() -> "Reset Command Sent!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(logged("WIFI2", "RESET_WIFI by App"));
    }
}
