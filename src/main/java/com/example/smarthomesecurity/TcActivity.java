/*
 * Gates first use of the app behind a terms-and-conditions screen. If the stored agreement flag is
 * already set, it forwards straight to AppLockActivity. Otherwise it shows terms fetched from the
 * hub server, rendered as HTML. When the user turns on the agree switch and presses continue, a
 * persisted random app ID is posted to the server, prefixed by the name stored in UserProfile if
 * there is one. Only a successful HTTP response sets the flag and moves on. OkHttp callbacks hand
 * all UI work to the main thread through one Handler.
 */
package com.example.smarthomesecurity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class TcActivity extends AppCompatActivity {

    private OkHttpClient client = new OkHttpClient();
    /**
     * OkHttp runs callbacks on its own worker threads, so every view update below is posted
     * through this main-looper Handler.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private TextView txtTcContent;
    private Switch switchAgree;
    private Button btnContinue;
    private ProgressBar progressBarTc;
    private SharedPreferences prefs;

    private String uniqueDeviceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences("SmartHomePrefs", MODE_PRIVATE);

        // Check if already agreed
        boolean hasAgreed = prefs.getBoolean("tc_agreed", false);
        // Forwarding happens before setContentView, so agreed users never inflate this layout, and
        // finish() keeps this screen off the back stack.
        if (hasAgreed) {
            startActivity(new Intent(this, AppLockActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_tc);

        // --- GENERATE APP UNIQUE ID IF NONE EXISTS ---
        uniqueDeviceId = prefs.getString("APP_UUID", "");
        // The ID is created only when none is stored, then persisted and reused on every later
        // launch. An example value is "APP_" plus the first 8 hex characters of a random UUID,
        // such as APP_1a2b3c4d.
        if (uniqueDeviceId.isEmpty()) {
            uniqueDeviceId = "APP_" + UUID.randomUUID().toString().substring(0, 8);
            prefs.edit().putString("APP_UUID", uniqueDeviceId).apply();
        }

        txtTcContent = findViewById(R.id.txtTcContent);
        switchAgree = findViewById(R.id.switchAgree);
        btnContinue = findViewById(R.id.btnContinue);
        progressBarTc = findViewById(R.id.progressBarTc);

        // The fetch is asynchronous, so the listeners below are wired while the terms are still
        // loading.
        fetchTermsAndConditions();

        // Toggle switch logic
        switchAgree.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Continue is clickable only while the switch is on, and its background switches
            // between an enabled and a disabled shade to match.
            btnContinue.setEnabled(isChecked);
            if(isChecked) {
                btnContinue.setBackgroundColor(android.graphics.Color.parseColor("#2563EB"));
            } else {
                btnContinue.setBackgroundColor(android.graphics.Color.parseColor("#94A3B8"));
            }
        });

        btnContinue.setOnClickListener(v -> submitAgreement());
    }

    private void fetchTermsAndConditions() {
        Request request = new Request.Builder().url("https://hub-service.example/wp-json/hubapi/v1/tc").build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.post(() -> {
                    progressBarTc.setVisibility(View.GONE);
                    txtTcContent.setText("Failed to load Terms & Conditions. Please check your internet connection and restart the app.");
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // With a null body nothing is posted, so the screen keeps its current state.
                if (response.body() != null) {
                    try {
                        String jsonResponse = response.body().string();
                        JSONObject json = new JSONObject(jsonResponse);
                        // getString throws when "tc_text" is missing, so a reply without that key
                        // lands in the parsing-error branch.
                        String tcText = json.getString("tc_text");

                        handler.post(() -> {
                            progressBarTc.setVisibility(View.GONE);
                            txtTcContent.setText(Html.fromHtml(tcText, Html.FROM_HTML_MODE_COMPACT));
                        });
                    } catch (Exception e) {
                        handler.post(() -> txtTcContent.setText("Data parsing error."));
                    }
                }
            }
        });
    }

    /**
     * The button and the switch are locked while the request is in flight, so the agreement cannot
     * be submitted twice.
     */
    private void submitAgreement() {
        btnContinue.setText("SAVING...");
        btnContinue.setEnabled(false);
        switchAgree.setEnabled(false);

        // Grab the USER'S typed name from UserProfile
        SharedPreferences userPrefs = getSharedPreferences("UserProfile", MODE_PRIVATE);
        String typedName = userPrefs.getString("NAME", "");

// If they didn't type a name yet, send just the ID. If they DID type a name, format it!
        final String finalTrackingString;
        // For example, a stored name "Alex" and the ID APP_1a2b3c4d produce "Alex (APP_1a2b3c4d)".
        // An empty name sends the bare ID.
        if (typedName.isEmpty()) {
            finalTrackingString = uniqueDeviceId;
        } else {
            finalTrackingString = typedName + " (" + uniqueDeviceId + ")";
        }

        okhttp3.RequestBody formBody = new okhttp3.FormBody.Builder()
                .add("device_id", finalTrackingString)
                .build();

        Request request = new Request.Builder()
                .url("https://hub-service.example/wp-json/hubapi/v1/agree")
                .post(formBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.post(() -> {
                    Toast.makeText(TcActivity.this, "Network error. Could not save agreement.", Toast.LENGTH_LONG).show();
                    // Restoring the label and controls lets the user retry the submission.
                    btnContinue.setText("AGREE & CONTINUE");
                    btnContinue.setEnabled(true);
                    switchAgree.setEnabled(true);
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
                // An error status means the server did not record the agreement.
                if (!response.isSuccessful()) { onFailure(call, new IOException("HTTP " + response.code())); return; }
                handler.post(() -> {
                    // The flag is written only after the server accepts the agreement, and on
                    // later launches the check in onCreate skips this screen.
                    prefs.edit().putBoolean("tc_agreed", true).apply();
                    Intent intent = new Intent(TcActivity.this, AppLockActivity.class);
                    startActivity(intent);
                    finish();
                });
            }
        });
    }
}
