package com.example.smarthomesecurity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.biometric.BiometricPrompt;
import androidx.biometric.BiometricViewModel;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import hubstub.HubStandIn;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/** What every test shares: the hub stand-in, the main looper and the app's dialogs. */
abstract class HubTest {
    static final OkHttpClient HTTP = new OkHttpClient();
    HubStandIn standIn;

    @Before
    public void startStandIn() throws Exception {
        standIn = HubStandIn.ensureStarted();
    }

    /** Runs the main looper (network answers arrive on OkHttp's threads) until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("condition not reached in 15 s");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** A request to the stand-in as the hub's own side (device controls) or as another client. */
    static String hub(String pathAndQuery) throws Exception {
        try (okhttp3.Response r = HTTP.newCall(new Request.Builder().url("https://hub-control.example" + pathAndQuery).build()).execute()) {
            return r.body().string();
        }
    }

    /** Whether the stand-in's log for this hub has a line ending so. */
    boolean logged(String id, String line) { return standIn.hub(id).logs.stream().anyMatch(l -> l.endsWith(line)); }

    static Dialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Presses an app dialog's positive button (AppCompat's AlertDialog hands the click on through the looper). */
    static void clickPositive(Dialog d) {
        ((androidx.appcompat.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device's biometric check succeeds for the prompt the activity opened last. */
    static void biometricSuccess(FragmentActivity a) {
        BiometricViewModel vm = new ViewModelProvider(a).get(BiometricViewModel.class);
        BiometricPrompt.AuthenticationCallback callback = ReflectionHelpers.callInstanceMethod(vm, "getClientCallback");
        callback.onAuthenticationSucceeded(ReflectionHelpers.callConstructor(BiometricPrompt.AuthenticationResult.class,
                ClassParameter.from(BiometricPrompt.CryptoObject.class, null),
                ClassParameter.from(int.class, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)));
    }

    /** Every view of a type under root, in layout order (the app's dialogs give their fields no ids). */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }
}
