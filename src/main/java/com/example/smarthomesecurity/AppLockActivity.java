/*
 * A lock screen that accepts a 4-digit PIN or biometrics and also lets a PIN be created or
 * changed. currentMode drives everything: onCreate picks unlock or create mode from the stored
 * PASSCODE and the CHANGE_PASSCODE extra, keypad taps go through onKeyClick, and a full PIN is
 * routed by processPin. Every success ends in unlockSuccess, which either moves a change request
 * on to creating a new PIN, closes the screen, or opens the next screen. An ALARM_MSG extra turns
 * the screen into a red and black strobe and opens the biometric prompt after 500 ms.
 */
package com.example.smarthomesecurity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import java.util.concurrent.Executor;

public class AppLockActivity extends AppCompatActivity {

    /**
     * Holds the digits typed so far, from 0 to 4 characters; updateDots mirrors its length.
     */
    private StringBuilder inputPin = new StringBuilder();
    private SharedPreferences prefs;
    private TextView tvTitle, tvSubTitle;
    private ImageView[] dots;

    // Logic for the current screen mode
    private int currentMode = 0; // 0: Unlock, 1: Create, 2: Confirm
    /**
     * The first entry in create mode, compared against the second entry in confirm mode.
     */
    private String tempPin = "";
    /**
     * Tells unlockSuccess whether the current PIN has been accepted yet in a change request, so
     * the first success leads to creating a new PIN and the second one closes the screen.
     */
    private boolean currentPinVerified = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // --- LOCK SCREEN WAKE UP ---
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
            // From API 27 the Activity methods are used; older versions set the matching window
            // flags instead.
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        // Keep screen on while this screen is shown
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // -------------------------------------

        setContentView(R.layout.activity_app_lock);

        prefs = getSharedPreferences("AppLockPrefs", MODE_PRIVATE);

        tvTitle = findViewById(R.id.tvTitle);
        tvSubTitle = findViewById(R.id.tvSubTitle);
        dots = new ImageView[]{
                findViewById(R.id.dot1), findViewById(R.id.dot2),
                findViewById(R.id.dot3), findViewById(R.id.dot4)
        };

        // Check if PIN exists
        String savedPin = prefs.getString("PASSCODE", "");

        // CHECK FOR "CHANGE PASSCODE" INTENT
        boolean isChangeRequest = getIntent().getBooleanExtra("CHANGE_PASSCODE", false);

        // With no stored PIN the screen creates one even on a change request; marking the PIN as
        // verified makes unlockSuccess finish after the confirm step instead of starting creation
        // again.
        if (savedPin.isEmpty()) {
            currentPinVerified = true;
            setupCreationMode();
        } else if (isChangeRequest) {
            // Current passcode must be entered before a new one can be set
            setupUnlockMode();
            // Must come after setupUnlockMode, which would otherwise overwrite this subtitle.
            tvSubTitle.setText("Enter Current Passcode");
        } else {
            setupUnlockMode();
        }

        // --- STROBE ALARM UI ---
        String alarmMsg = getIntent().getStringExtra("ALARM_MSG");

        // The alarm text replaces the titles set above in every mode, including create mode.
        if (alarmMsg != null && !alarmMsg.isEmpty()) {
            // ALARM IS ACTIVE!
            tvTitle.setText("⚠️ ALARM TRIGGERED ⚠️");
            tvTitle.setTextSize(30); // Huge Text
            tvTitle.setTypeface(null, android.graphics.Typeface.BOLD);

            // 1. Create a Shadow Layer (Radius=15, X=0, Y=0, Color=Black)
            tvTitle.setShadowLayer(15, 0, 0, android.graphics.Color.BLACK);

            tvSubTitle.setText(alarmMsg.toUpperCase());
            tvSubTitle.setTextSize(24); // Huge Text
            tvSubTitle.setTypeface(null, android.graphics.Typeface.BOLD);

            // 2. Apply the exact same shadow here!
            tvSubTitle.setShadowLayer(15, 0, 0, android.graphics.Color.BLACK);

            // Start Strobe
            View root = getWindow().getDecorView();
            Handler strobeHandler = new Handler(Looper.getMainLooper());
            // A one-element array lets the anonymous Runnable flip a captured local variable.
            boolean[] isRed = {true};

            Runnable strobeRunnable = new Runnable() {
                @Override
                public void run() {
                    // A closed or recreated screen's strobe ends here instead of reposting.
                    if (isDestroyed()) return;
                    if (isRed[0]) {
                        root.setBackgroundColor(android.graphics.Color.parseColor("#FF0000")); // Red
                        tvTitle.setTextColor(android.graphics.Color.WHITE);
                        tvSubTitle.setTextColor(android.graphics.Color.WHITE);
                    } else {
                        root.setBackgroundColor(android.graphics.Color.parseColor("#000000")); // Black
                        tvTitle.setTextColor(android.graphics.Color.parseColor("#FF0000"));
                        tvSubTitle.setTextColor(android.graphics.Color.parseColor("#FF0000"));
                    }
                    isRed[0] = !isRed[0];
                    // Each run reposts itself, so the colors swap every 150 ms and a full
                    // red-then-black cycle takes 300 ms.
                    strobeHandler.postDelayed(this, 150); // Flicker every 150ms
                }
            };
            // The first frame is posted with no delay, so the strobe starts straight away.
            strobeHandler.post(strobeRunnable);

            // Auto-launch biometrics shortly after the alarm screen appears
            new Handler(Looper.getMainLooper()).postDelayed(() -> showBiometricPrompt(), 500);
        } else {
            // --- BIOMETRICS ---
            ImageButton btnBio = findViewById(R.id.btnBiometric);

            // Only show fingerprint when we are actually unlocking, not creating
            if (currentMode != 0) {
                // INVISIBLE hides the button but keeps its space in the layout.
                btnBio.setVisibility(View.INVISIBLE);
            } else {
                // In unlock mode the prompt opens on arrival, without waiting for a tap.
                showBiometricPrompt();
            }
        }

        // Click Listeners
        findViewById(R.id.btnBackspace).setOnClickListener(v -> {
            // The guard makes backspace on an empty entry do nothing.
            if (inputPin.length() > 0) {
                inputPin.deleteCharAt(inputPin.length() - 1);
                updateDots();
            }
        });

        // In create or confirm mode the tap does nothing, because showBiometricPrompt returns at
        // once.
        findViewById(R.id.btnBiometric).setOnClickListener(v -> showBiometricPrompt());
    }

    /**
     * Clears the typed digits and dots; it runs on first creation and again after a confirm
     * mismatch.
     */
    private void setupCreationMode() {
        currentMode = 1;
        tvTitle.setText("Create Passcode");
        tvSubTitle.setText("Set a 4-digit PIN for security");
        inputPin.setLength(0);
        updateDots();
    }

    /**
     * Leaves inputPin and the dots alone, since at these call sites they are still empty.
     */
    private void setupUnlockMode() {
        currentMode = 0;
        tvTitle.setText("Welcome Back");
        tvSubTitle.setText("Enter Passcode to Login");
    }

    // CALLED BY KEYPAD BUTTONS
    public void onKeyClick(View view) {
        // Taps after the fourth digit are ignored, including during the 200 ms wait before
        // processPin clears the buffer.
        if (inputPin.length() < 4) {
            Button b = (Button) view;
            // The pressed button's label text is the digit that gets appended.
            inputPin.append(b.getText().toString());
            updateDots();

            // If 4 digits reached, process logic
            if (inputPin.length() == 4) {
                // The 200 ms delay lets the fourth dot show as filled before the result appears.
                new Handler(Looper.getMainLooper()).postDelayed(this::processPin, 200);
            }
        }
    }

    private void updateDots() {
        // There are four dots, one for each possible PIN digit.
        for (int i = 0; i < 4; i++) {
            if (i < inputPin.length()) {
                dots[i].setImageResource(R.drawable.shape_circle_filled);
            } else {
                dots[i].setImageResource(R.drawable.shape_circle_empty);
            }
        }
    }

    private void processPin() {
        String entered = inputPin.toString();

        // --- LOGIC ---
        if (currentMode == 0) {
            // MODE 0: UNLOCK NORMAL
            String saved = prefs.getString("PASSCODE", "0000");
            if (entered.equals(saved)) {
                unlockSuccess();
            } else {
                // A wrong PIN clears the entry but stays in unlock mode for another try.
                shakeAnimation();
                inputPin.setLength(0);
                updateDots();
                Toast.makeText(this, "Incorrect Passcode", Toast.LENGTH_SHORT).show();
            }
        } else if (currentMode == 1) {
            // MODE 1: FIRST ENTRY (Create)
            tempPin = entered;
            // Example: typing 1234 stores tempPin "1234" and switches to confirm, where 1234 must
            // be typed again.
            currentMode = 2;
            inputPin.setLength(0);
            updateDots();
            tvTitle.setText("Confirm Passcode");
            tvSubTitle.setText("Re-enter to confirm");

        } else if (currentMode == 2) {
            // MODE 2: SECOND ENTRY (Confirm)
            if (entered.equals(tempPin)) {
                // Save to Prefs
                prefs.edit().putString("PASSCODE", entered).apply();
                // By this point the matching PIN has been written to PASSCODE with apply.
                Toast.makeText(this, "Passcode Set!", Toast.LENGTH_SHORT).show();
                unlockSuccess();
            } else {
                Toast.makeText(this, "Mismatch! Try again.", Toast.LENGTH_SHORT).show();
                // Example: 1234 then 1243 goes back to create mode, and both entries must be typed
                // again.
                setupCreationMode(); // Restart
            }
        }
    }

    /**
     * Reached from a correct PIN in unlock mode, a matching confirm entry, or a successful
     * biometric check.
     */
    private void unlockSuccess() {
        // If we were just changing passcode, close activity immediately
        if (getIntent().getBooleanExtra("CHANGE_PASSCODE", false)) {
            // In a change request, the first success only proves the current PIN and then switches
            // to create mode.
            if (!currentPinVerified) {
                currentPinVerified = true;
                setupCreationMode();
                return;
            }
            finish();
            return;
        }

        // Otherwise, Unlock Dashboard
        String targetId = getIntent().getStringExtra("TARGET_ID");

        // TARGET_ID is passed on as "ID" to MainActivity; when it is missing or empty,
        // HubSelectionActivity opens instead.
        if (targetId != null && !targetId.isEmpty()) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("ID", targetId);
            startActivity(intent);
        } else {
            startActivity(new Intent(this, HubSelectionActivity.class));
        }
        // Closing the lock screen means pressing back on the next screen does not return here.
        finish();
    }

    /**
     * Three chained 50 ms steps move the title 20 px right, then 20 px left, then back to 0.
     */
    private void shakeAnimation() {
        // Simple shake logic on the title
        tvTitle.animate().translationX(20).setDuration(50).withEndAction(() ->
                tvTitle.animate().translationX(-20).setDuration(50).withEndAction(() ->
                        tvTitle.animate().translationX(0).setDuration(50).start()
                ).start()
        ).start();
    }
    private void showBiometricPrompt() {
        // ONLY allow biometric scan if we are in UNLOCK mode
        if (currentMode != 0) return;

        // The main executor runs the callbacks on the UI thread, where unlockSuccess changes views
        // and starts activities.
        Executor executor = ContextCompat.getMainExecutor(this);
        BiometricPrompt biometricPrompt = new BiometricPrompt(AppLockActivity.this, executor,
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        // Biometric matched! Bypass PIN and open app.
                        unlockSuccess();
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        // User cancelled or failed. Stay on AppLockActivity for PIN.
                    }
                });

        // BiometricPrompt requires negative button text when device credentials are not allowed;
        // here it sends the user back to the keypad.
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Biometric Login")
                .setSubtitle("Log in using your face or fingerprint")
                .setNegativeButtonText("Use PIN")
                .build();

        biometricPrompt.authenticate(promptInfo);
    }
    @Override
    public void onBackPressed() {
        // Outside a change request, back closes every activity in the task; during a change it
        // simply returns to the caller.
        if (!getIntent().getBooleanExtra("CHANGE_PASSCODE", false)) {
            finishAffinity();
        } else {
            super.onBackPressed();
        }
    }
}
