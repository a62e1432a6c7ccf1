/*
 * Covers TcActivity's first-run flow. The terms are fetched over the network, and the continue
 * button follows the agree switch. Agreeing posts the profile name with a generated app ID and
 * then moves on to AppLockActivity. The second test stops the service to check the failure text
 * and that the controls come back after a failed post.
 */
package com.example.smarthomesecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import hubstub.HubStandIn;

@RunWith(RobolectricTestRunner.class)
public class TcActivityTest extends HubTest {

    @Test
    public void termsShownThenAgreementPostedAndRemembered() {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("UserProfile", Context.MODE_PRIVATE).edit().putString("NAME", "Alice").commit();
        TcActivity tc = Robolectric.buildActivity(TcActivity.class).setup().get();
        TextView text = tc.findViewById(R.id.txtTcContent);
        ProgressBar progress = tc.findViewById(R.id.progressBarTc);
        // The progress bar hides once the terms text has arrived.
        waitFor(() -> progress.getVisibility() == View.GONE);
        assertTrue(text.getText().toString().startsWith("Terms & Conditions"));

        Switch agree = tc.findViewById(R.id.switchAgree);
        Button cont = tc.findViewById(R.id.btnContinue);
        // Continue is enabled only while agree is checked.
        assertFalse(cont.isEnabled());
        agree.setChecked(true);
        assertTrue(cont.isEnabled());
        agree.setChecked(false);
        assertFalse(cont.isEnabled());
        agree.setChecked(true);
        cont.performClick();
        waitFor(tc::isFinishing);

        // The app ID is saved under APP_UUID as APP_ plus eight hex or dash characters, and the
        // same value appears in the recorded agreement.
        String appId = app.getSharedPreferences("SmartHomePrefs", Context.MODE_PRIVATE).getString("APP_UUID", "");
        assertTrue(appId.matches("APP_[0-9a-f-]{8}"));
        assertTrue(standIn.agreements.contains("Alice (" + appId + ")"));
        assertEquals(AppLockActivity.class.getName(), shadowOf(tc).getNextStartedActivity().getComponent().getClassName());

        // A later launch goes straight to the lock screen.
        TcActivity again = Robolectric.buildActivity(TcActivity.class).setup().get();
        assertTrue(again.isFinishing());
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(AppLockActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void serviceDownShowsFailureAndGivesControlsBack() throws Exception {
        // Stopping the service makes both the terms fetch and the agreement post fail.
        standIn.stop();
        try {
            TcActivity tc = Robolectric.buildActivity(TcActivity.class).setup().get();
            TextView text = tc.findViewById(R.id.txtTcContent);
            waitFor(() -> text.getText().toString().startsWith("Failed to load Terms"));

            Switch agree = tc.findViewById(R.id.switchAgree);
            Button cont = tc.findViewById(R.id.btnContinue);
            agree.setChecked(true);
            cont.performClick();
            // While the post is pending the switch is disabled. The error re-enables both controls
            // and restores the button label.
            assertFalse(agree.isEnabled());
            waitFor(() -> "Network error. Could not save agreement.".equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(cont.isEnabled());
            assertTrue(agree.isEnabled());
            assertEquals("AGREE & CONTINUE", cont.getText().toString());
            assertFalse(tc.isFinishing());
        } finally {
            // Restarts the service so later tests find it running.
            standIn = HubStandIn.ensureStarted();
        }
    }
}
