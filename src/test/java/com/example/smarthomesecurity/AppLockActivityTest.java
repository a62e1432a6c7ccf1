/*
 * Drives AppLockActivity through creating a passcode, unlocking, changing the passcode and the
 * alarm screen. Each test seeds the stored PASSCODE, opens the screen with chosen extras and
 * presses keypad buttons. type clicks buttons by their label, then advances the main looper so the
 * delayed check runs. filledDots reads the four dot images, and next reports which activity was
 * started and with which ID. Outcomes are read from the title, toasts, dots, the stored passcode
 * and started intents.
 */
package com.example.smarthomesecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppLockActivityTest extends HubTest {

    /**
     * Kept so the alarm test can take the screen through pause, stop and destroy.
     */
    private ActivityController<AppLockActivity> screen;

    private AppLockActivity open(String pin, Intent extras) {
        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the passcode is stored before the activity reads it
        // during setup; an empty PIN opens the create flow, as the first test shows.
        app.getSharedPreferences("AppLockPrefs", Context.MODE_PRIVATE).edit().putString("PASSCODE", pin).commit();
        screen = Robolectric.buildActivity(AppLockActivity.class, extras.setClass(app, AppLockActivity.class)).setup();
        return screen.get();
    }

    /** Presses keypad buttons by their digit, then lets the 200 ms check run. */
    private void type(AppLockActivity a, String digits) {
        for (char c : digits.toCharArray()) {
            // Every Button under the root is scanned for each digit, and any button whose label
            // equals that digit is clicked.
            for (Button b : views(a.findViewById(R.id.tvTitle).getRootView(), Button.class)) {
                if (b.getText().toString().equals(String.valueOf(c))) b.performClick();
            }
        }
        // 250 ms covers the 200 ms delay with margin; a shorter idle would leave the check unrun,
        // and the assertions would see the earlier state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    private String title(AppLockActivity a) { return a.<TextView>findViewById(R.id.tvTitle).getText().toString(); }

    private int filledDots(AppLockActivity a) {
        int n = 0;
        for (int id : new int[]{R.id.dot1, R.id.dot2, R.id.dot3, R.id.dot4}) {
            // A dot counts as filled when its drawable was created from the filled-circle
            // resource.
            if (shadowOf(a.<ImageView>findViewById(id).getDrawable()).getCreatedFromResId() == R.drawable.shape_circle_filled) n++;
        }
        return n;
    }

    private String next(AppLockActivity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // Gives short class name plus ID extra, e.g. ".MainActivity:HUB7", or
        // ".HubSelectionActivity:null" when no ID was passed; null means nothing was started.
        return i == null ? null : i.getComponent().getShortClassName() + ":" + i.getStringExtra("ID");
    }

    @Test
    public void createPasscodeConfirmsAndRestartsOnMismatch() {
        AppLockActivity a = open("", new Intent());
        assertEquals("Create Passcode", title(a));
        type(a, "1234");
        assertEquals("Confirm Passcode", title(a));
        // A wrong confirmation shows the mismatch toast and returns to the first step, so the next
        // two entries must both be 1234.
        type(a, "5678");
        assertEquals("Mismatch! Try again.", ShadowToast.getTextOfLatestToast());
        assertEquals("Create Passcode", title(a));
        type(a, "1234");
        type(a, "1234");
        assertEquals("1234", a.getSharedPreferences("AppLockPrefs", Context.MODE_PRIVATE).getString("PASSCODE", ""));
        assertEquals(".HubSelectionActivity:null", next(a));

        // With TARGET_ID, the new passcode leads straight to that hub's MainActivity instead of
        // the hub list.
        AppLockActivity withTarget = open("", new Intent().putExtra("TARGET_ID", "HUB7"));
        type(withTarget, "4321");
        type(withTarget, "4321");
        assertEquals(".MainActivity:HUB7", next(withTarget));
    }

    @Test
    public void unlockChecksThePinAndBackspaceRemovesADigit() {
        AppLockActivity a = open("2580", new Intent());
        assertEquals("Welcome Back", title(a));
        type(a, "12");
        // After typing 1 and 2, backspace leaves one filled dot.
        a.findViewById(R.id.btnBackspace).performClick();
        assertEquals(1, filledDots(a));
        // The kept 1 plus 999 makes the four digits 1999, which fails and clears every dot.
        type(a, "999");
        assertEquals("Incorrect Passcode", ShadowToast.getTextOfLatestToast());
        assertEquals(0, filledDots(a));
        // A wrong code starts no activity.
        assertEquals(null, next(a));
        type(a, "2580");
        assertEquals(".HubSelectionActivity:null", next(a));
        assertTrue(a.isFinishing());
    }

    @Test
    public void biometricSuccessUnlocks() {
        AppLockActivity a = open("2580", new Intent().putExtra("TARGET_ID", "HUB9"));
        biometricSuccess(a);
        assertEquals(".MainActivity:HUB9", next(a));
    }

    @Test
    public void changePasscodeVerifiesThenSavesTheNewOne() {
        AppLockActivity a = open("1111", new Intent().putExtra("CHANGE_PASSCODE", true));
        assertEquals("Enter Current Passcode", a.<TextView>findViewById(R.id.tvSubTitle).getText().toString());
        type(a, "1111");
        assertEquals("Create Passcode", title(a));
        type(a, "2222");
        type(a, "2222");
        assertEquals("2222", a.getSharedPreferences("AppLockPrefs", Context.MODE_PRIVATE).getString("PASSCODE", ""));
        assertTrue(a.isFinishing());
        // A passcode change finishes the screen without starting any activity.
        assertEquals(null, next(a));
    }

    @Test
    public void alarmScreenStrobesAndUnlocksToTheHub() {
        AppLockActivity a = open("1379", new Intent().putExtra("ALARM_MSG", "Home: Back Door BREACH!").putExtra("TARGET_ID", "HUB5"));
        assertEquals("⚠️ ALARM TRIGGERED ⚠️", title(a));
        // The alarm message is shown in upper case.
        assertEquals("HOME: BACK DOOR BREACH!", a.<TextView>findViewById(R.id.tvSubTitle).getText().toString());
        ColorDrawable bg = (ColorDrawable) a.getWindow().getDecorView().getBackground();
        assertEquals(Color.RED, bg.getColor());
        // After 150 ms the background has flipped from red to black, which is the strobe.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(Color.BLACK, ((ColorDrawable) a.getWindow().getDecorView().getBackground()).getColor());
        type(a, "1379");
        assertEquals(".MainActivity:HUB5", next(a));
        View root = a.getWindow().getDecorView();
        screen.pause().stop().destroy(); // the strobe ends with the screen
        // The color at destroy time is sampled and must be unchanged 150 ms later, so no strobe
        // step runs after destroy.
        int shown = ((ColorDrawable) root.getBackground()).getColor();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(shown, ((ColorDrawable) root.getBackground()).getColor());
    }
}
