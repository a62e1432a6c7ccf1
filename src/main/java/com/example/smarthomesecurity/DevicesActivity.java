/*
 * Shows the remotes and sensors paired to one security hub, lets the user pair, rename and delete
 * them, and edits up to five alert phone contacts for that hub. Device names and phone contacts
 * are kept in per-device SharedPreferences files and mirrored to a web endpoint through
 * fire-and-forget OkHttp requests. A background thread polls the hub status every 500 ms and posts
 * the results to the main thread, where they drive the pairing state (waiting for handshake, then
 * pairing, then success or duplicate). The same poll sets the online flag that every hub action
 * checks first. A wipe pauses polling until its overlay closes.
 */
package com.example.smarthomesecurity;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Executor;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DevicesActivity extends AppCompatActivity {

    // Grid Layouts for Left-Right Listing
    private GridLayout gridRemotes, gridSensors;
    private Button btnAddRemote, btnAddSensor;

    // Inputs
    private EditText[] phoneInputs = new EditText[5];
    /**
     * Index i of nameInputs pairs with index i of phoneInputs, and both map to the preference keys
     * NAME_i and PHONE_i.
     */
    private EditText[] nameInputs = new EditText[5];
    private Button btnSavePhones;
    private View btnEditPhones;

    /**
     * One shared client serves both the asynchronous UI requests and the blocking poll requests
     * made from the polling thread.
     */
    private OkHttpClient client = new OkHttpClient();
    /**
     * Main-thread handler used to move OkHttp callback results back onto the UI thread before any
     * view is touched.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private String deviceId;
    /**
     * Holds device names under keys R<n> for remotes and Z<n> for sensors, with n starting at 1;
     * the value "[Empty Slot]" marks a deleted slot that keeps its number.
     */
    private SharedPreferences prefs;
    private SharedPreferences countPrefs;
    private SharedPreferences phonePrefs;
    private TextView txtCounts;
    private FrameLayout layoutAnimation, layoutDeleteAnim;
    private ImageView ivScanner, ivPulseRing, ivSuccess, ivVortex;
    private TextView txtAnimStatus, txtDeleteStatus;
    private ObjectAnimator rotateAnim, pulseAnim, deleteAnim;

    /**
     * Read by the polling thread on every loop pass; onDestroy sets it false so the loop ends.
     */
    private volatile boolean isActivityActive = true;
    /**
     * Set only after the hub reports Pairing_Ready; while true, each poll checks the pair status
     * for success or a duplicate.
     */
    private boolean isPairing = false;
    private boolean isDeleting = false;
    /**
     * Set during a wipe so the polling thread skips its requests; cleared 1.5 s after the wipe
     * finishes.
     */
    private volatile boolean blockPolling = false;
    /**
     * True from the first PAIR command until the hub answers with Pairing_Ready or Timeout, or
     * until pairing is cancelled.
     */
    private boolean isWaitingForHandshake = false;
    /**
     * Written by the polling thread and read on the UI thread by isHubActionAllowed; it starts
     * false, so every action is blocked until the first poll reports ONLINE.
     */
    private volatile boolean isHubOnline = false;

    /**
     * Highest slot index present in prefs for each type, not the number of active devices; deleted
     * slots below the maximum still count.
     */
    private int localR = 0;
    private int localS = 0;
    /**
     * "R" or "S", recorded when pairing or a wipe starts so the later success handler knows which
     * key prefix to use.
     */
    private String activeType = "";

    // Cache to track UI updates and prevent flickering
    private int lastRenderedR = -1;
    /**
     * Last counts drawn into the grids; setting both to -1 forces the next updateDeviceGrids call
     * to rebuild the cards even if the counts are unchanged.
     */
    private int lastRenderedS = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_devices);

            // The caller may pass the hub id as the "ID" extra; otherwise the id saved in
            // SmartHomePrefs is used, with a fixed default.
            deviceId = getIntent().getStringExtra("ID");
            if (deviceId == null) {
                SharedPreferences mainPrefs = getSharedPreferences("SmartHomePrefs", MODE_PRIVATE);
                deviceId = mainPrefs.getString("ID", "SEC_DEVICE_01");
            }

            // Preference file names include the device id, so each hub keeps its own names and
            // contacts.
            prefs = getSharedPreferences("SmartHomeNames_" + deviceId, MODE_PRIVATE);
            countPrefs = getSharedPreferences("SmartHomeCounts_" + deviceId, MODE_PRIVATE);
            phonePrefs = getSharedPreferences("SmartHomePhones_" + deviceId, MODE_PRIVATE);

            // 1. INITIALIZE UI
            txtCounts = findViewById(R.id.txtCounts);
            gridRemotes = findViewById(R.id.gridRemotes);
            gridSensors = findViewById(R.id.gridSensors);
            btnAddRemote = findViewById(R.id.btnAddRemote);
            btnAddSensor = findViewById(R.id.btnAddSensor);

            nameInputs[0] = findViewById(R.id.name1);
            phoneInputs[0] = findViewById(R.id.phone1);
            nameInputs[1] = findViewById(R.id.name2);
            phoneInputs[1] = findViewById(R.id.phone2);
            nameInputs[2] = findViewById(R.id.name3);
            phoneInputs[2] = findViewById(R.id.phone3);
            nameInputs[3] = findViewById(R.id.name4);
            phoneInputs[3] = findViewById(R.id.phone4);
            nameInputs[4] = findViewById(R.id.name5);
            phoneInputs[4] = findViewById(R.id.phone5);

            btnSavePhones = findViewById(R.id.btnSavePhones);
            btnEditPhones = findViewById(R.id.btnEditPhones);

            // Saving contacts is gated on the hub being online; entering edit mode is not.
            if (btnSavePhones != null) btnSavePhones.setOnClickListener(v -> { if(isHubActionAllowed()) saveGsmNumbers(); });
            if (btnEditPhones != null) btnEditPhones.setOnClickListener(v -> { setPhonesEditable(true); Toast.makeText(this, "Editing Enabled", Toast.LENGTH_SHORT).show(); });

            layoutAnimation = findViewById(R.id.layoutAnimation);
            ivScanner = findViewById(R.id.ivScanner);
            ivPulseRing = findViewById(R.id.ivPulseRing);
            ivSuccess = findViewById(R.id.ivSuccess);
            txtAnimStatus = findViewById(R.id.txtAnimStatus);
            layoutDeleteAnim = findViewById(R.id.layoutDeleteAnim);
            ivVortex = findViewById(R.id.ivVortex);
            txtDeleteStatus = findViewById(R.id.txtDeleteStatus);

            // 2. INITIAL DATA LOAD
            recalculateLocalCounts();
            loadLocalGsmData();
            fetchCloudGsmData();
            downloadSensorNames();

            // 3. BUTTON LISTENERS (Pairing)
            if (btnAddRemote != null) btnAddRemote.setOnClickListener(v -> { if (isHubActionAllowed()) handleSafePairing("R", btnAddRemote); });
            if (btnAddSensor != null) btnAddSensor.setOnClickListener(v -> { if (isHubActionAllowed()) handleSafePairing("S", btnAddSensor); });

            View btnCancel = findViewById(R.id.btnCancelAnim);
            if (btnCancel != null) {
                btnCancel.setOnClickListener(v -> {
                    // Hides the overlay and clears both pairing flags before telling the hub to
                    // leave pairing mode, so a late poll result cannot trigger success.
                    stopPairingAnimation();
                    sendCommand("EXIT_PAIR");
                });
            }

            // Tells the hub to leave pairing mode and closes the screen without waiting for the
            // request to finish.
            findViewById(R.id.btnStopPair).setOnClickListener(v -> { sendCommand("EXIT_PAIR"); finish(); });

            // Wiping a whole device list needs a biometric check first; single deletes only need a
            // confirmation dialog.
            findViewById(R.id.btnDelRemotes).setOnClickListener(v -> { if(isHubActionAllowed()) authenticateForDelete("CLEAR_R", "R"); });
            findViewById(R.id.btnDelSensors).setOnClickListener(v -> { if(isHubActionAllowed()) authenticateForDelete("CLEAR_S", "S"); });

            // 4. SYNC LISTENER
            findViewById(R.id.btnSyncCloud).setOnClickListener(v -> {
                if(isHubActionAllowed()) {
                    uploadSensorNames();
                    fetchCloudGsmData();
                }
            });

            // Started last so the views that poll results update already exist.
            startPollingLoop();
        } catch (Exception e) {
            Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows a toast and returns false when the last poll did not report the hub as ONLINE.
     */
    private boolean isHubActionAllowed() {
        if (!isHubOnline) {
            Toast.makeText(this, "Hub is OFFLINE. Action blocked.", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    // =========================================================================
    // DYNAMIC GRID LOGIC
    // =========================================================================

    private void recalculateLocalCounts() {
        // Finds the highest numbered key per type and then counts the slots not marked empty.
        // Example: R1="Gate", R2="[Empty Slot]", R3="" gives localR = 3 and 2 active remotes. Keys
        // whose suffix is not a number are skipped by the caught parse error.
        int maxR = 0; int maxS = 0;
        Map<String, ?> all = prefs.getAll();
        for (String key : all.keySet()) {
            if (key.startsWith("R")) {
                try { int idx = Integer.parseInt(key.substring(1)); if (idx > maxR) maxR = idx; } catch (Exception e) {}
            } else if (key.startsWith("Z")) {
                try { int idx = Integer.parseInt(key.substring(1)); if (idx > maxS) maxS = idx; } catch (Exception e) {}
            }
        }
        localR = maxR; localS = maxS;
        int activeR = 0; int activeS = 0;
        for (int i = 1; i <= localR; i++) if (!prefs.getString("R" + i, "").equals("[Empty Slot]")) activeR++;
        for (int i = 1; i <= localS; i++) if (!prefs.getString("Z" + i, "").equals("[Empty Slot]")) activeS++;
        // The grids are drawn up to the highest index, while the text shows only the active count.
        updateDeviceGrids(localR, localS);
        txtCounts.setText("Remotes: " + activeR + "  |  Sensors: " + activeS);
    }

    private void updateDeviceGrids(int rCount, int sCount) {
        // Skips rebuilding when the counts are unchanged, so rename and delete paths reset the
        // cache to -1 to force a redraw.
        if (rCount == lastRenderedR && sCount == lastRenderedS) return;
        lastRenderedR = rCount; lastRenderedS = sCount;
        LayoutInflater inflater = LayoutInflater.from(this);

        if (gridRemotes != null) {
            gridRemotes.removeAllViews();
            for (int i = 1; i <= rCount; i++) {
                String savedName = prefs.getString("R" + i, "");
                // Deleted slots get no card but keep their number, so later cards still show and
                // edit their own slot index.
                if (savedName.equals("[Empty Slot]")) continue;

                View card = inflater.inflate(R.layout.item_sensor_card, gridRemotes, false);

                // INJECT WEIGHTED LAYOUT PARAMS
                GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                // Width 0 with column weight 1 makes the cards share the row width equally instead
                // of sizing to their text.
                params.width = 0;
                params.height = GridLayout.LayoutParams.WRAP_CONTENT;
                params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
                params.setMargins(10, 10, 10, 10);
                card.setLayoutParams(params);

                TextView name = card.findViewById(R.id.s1_text);
                ImageView icon = card.findViewById(R.id.s1_icon);
                View btnEdit = card.findViewById(R.id.s1_edit);
                View btnDelete = card.findViewById(R.id.s1_delete);

                // A slot with an empty stored name shows a default label built from its index.
                if (savedName.isEmpty()) {
                    name.setText("Remote " + i);
                } else {
                    name.setText(savedName);
                }

                name.setTextColor(Color.BLACK);
                icon.setImageResource(android.R.drawable.ic_lock_power_off);
                icon.setColorFilter(0xFF2563EB); // Blue Tint

                // idx captures the loop value so each card's listeners act on its own slot.
                if (btnEdit != null) { btnEdit.setVisibility(View.VISIBLE); final int idx = i; btnEdit.setOnClickListener(v -> { if(isHubActionAllowed()) showRenameDialog(idx, "R"); }); }
                if (btnDelete != null) { btnDelete.setVisibility(View.VISIBLE); final int idx = i; btnDelete.setOnClickListener(v -> { if(isHubActionAllowed()) confirmSingleDelete(idx, "R"); }); }
                final int idx = i; card.setOnClickListener(v -> { if(isHubActionAllowed()) showRenameDialog(idx, "R"); });
                gridRemotes.addView(card);
            }
        }

        if (gridSensors != null) {
            gridSensors.removeAllViews();
            for (int i = 1; i <= sCount; i++) {
                String savedName = prefs.getString("Z" + i, "");
                // Sensors use the Z key prefix, while the type code passed to the dialogs stays
                // "S".
                if (savedName.equals("[Empty Slot]")) continue;

                View card = inflater.inflate(R.layout.item_sensor_card, gridSensors, false);

                // INJECT WEIGHTED LAYOUT PARAMS
                GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                params.width = 0;
                params.height = GridLayout.LayoutParams.WRAP_CONTENT;
                params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
                params.setMargins(10, 10, 10, 10);
                card.setLayoutParams(params);

                TextView name = card.findViewById(R.id.s1_text);
                ImageView icon = card.findViewById(R.id.s1_icon);
                View btnEdit = card.findViewById(R.id.s1_edit);
                View btnDelete = card.findViewById(R.id.s1_delete);

                if (savedName.isEmpty()) {
                    name.setText("Sensor " + i);
                } else {
                    name.setText(savedName);
                }

                name.setTextColor(Color.BLACK);
                icon.setImageResource(android.R.drawable.ic_menu_crop);
                icon.setColorFilter(0xFF059669); // Green Tint

                if (btnEdit != null) { btnEdit.setVisibility(View.VISIBLE); final int idx = i; btnEdit.setOnClickListener(v -> { if(isHubActionAllowed()) showRenameDialog(idx, "S"); }); }
                if (btnDelete != null) { btnDelete.setVisibility(View.VISIBLE); final int idx = i; btnDelete.setOnClickListener(v -> { if(isHubActionAllowed()) confirmSingleDelete(idx, "S"); }); }
                final int idx = i; card.setOnClickListener(v -> { if(isHubActionAllowed()) showRenameDialog(idx, "S"); });
                gridSensors.addView(card);
            }
        }
    }

    /**
     * Sends DEL_<type>_<index> to the hub with the encoded user name, then marks the slot as
     * "[Empty Slot]" instead of removing the key. This keeps the highest index and the numbering
     * of later slots intact, and lets pairing reuse the slot. The local change happens whatever
     * the request returns.
     */
    private void confirmSingleDelete(int index, String type) {
        String typeName = type.equals("R") ? "Remote" : "Sensor";
        new AlertDialog.Builder(this)
                .setTitle("Delete " + typeName + " " + index + "?")
                .setMessage("This will permanently wipe it from the hub memory.")
                .setPositiveButton("DELETE", (dialog, which) -> {
                    String cmd = "DEL_" + type + "_" + index;
                    SharedPreferences uPrefs = getSharedPreferences("UserProfile", MODE_PRIVATE);
                    String userName = uPrefs.getString("NAME", "App User");
                    String url = "https://hub-control.example/webapp_control.php?action=" + cmd + "&id=" + deviceId + "&user=" + Uri.encode(userName);
                    Request request = new Request.Builder().url(url).build();
                    client.newCall(request).enqueue(new Callback() { @Override public void onFailure(Call call, IOException e) {} @Override public void onResponse(Call call, Response r) { r.close(); } });
                    String key = (type.equals("R") ? "R" : "Z") + index;
                    prefs.edit().putString(key, "[Empty Slot]").apply();
                    uploadSensorNames();
                    lastRenderedR = -1; lastRenderedS = -1;
                    // The dialog callback already runs on the UI thread, so runOnUiThread runs
                    // this block at once.
                    runOnUiThread(() -> { recalculateLocalCounts(); Toast.makeText(DevicesActivity.this, "Device Deleted!", Toast.LENGTH_SHORT).show(); });
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Disables the button for 5 s so repeated taps cannot start several pairing sequences.
     */
    private void handleSafePairing(String type, Button btn) { btn.setEnabled(false); btn.setAlpha(0.5f); startPairingSequence(type); new Handler(Looper.getMainLooper()).postDelayed(() -> { btn.setEnabled(true); btn.setAlpha(1.0f); }, 5000); }
    private void setPhonesEditable(boolean isEditable) { for (int i = 0; i < 5; i++) { if (phoneInputs[i] != null) phoneInputs[i].setEnabled(isEditable); if (nameInputs[i] != null) nameInputs[i].setEnabled(isEditable); } if (btnSavePhones != null) { btnSavePhones.setEnabled(isEditable); btnSavePhones.setAlpha(isEditable ? 1.0f : 0.5f); } }
    /**
     * Reads slots 0 to 4 from the phone preferences; a missing value shows as an empty field.
     */
    private void loadLocalGsmData() { try { for(int i=0; i<5; i++) { if(phoneInputs[i] != null) phoneInputs[i].setText(phonePrefs.getString("PHONE_" + i, "")); if(nameInputs[i] != null) nameInputs[i].setText(phonePrefs.getString("NAME_" + i, "")); } } catch(Exception e) {} }
    /**
     * The response body is read on the OkHttp thread, and parsing is posted to the main thread
     * because it writes to the input views.
     */
    private void fetchCloudGsmData() { Request r = new Request.Builder().url("https://hub-control.example/webapp_control.php?get_gsm=true&id=" + deviceId).build(); client.newCall(r).enqueue(new Callback() { @Override public void onFailure(Call c, IOException e) {} @Override public void onResponse(Call c, Response r) throws IOException { if(r.isSuccessful() && r.body()!=null) { String d = r.body().string().trim(); if(!d.isEmpty()) handler.post(() -> parseAndFillGsmData(d)); } } }); }
    /**
     * Walks up to five comma-separated entries, each either name:number or a bare number,
     * splitting at the first colon. Example: "Home:111,222" fills slot 0 with name Home and number
     * 111 and slot 1 with number 222 and no name. Once the text runs out, s equals the length, so
     * slots 2 to 4 are cleared both on screen and in preferences.
     */
    private void parseAndFillGsmData(String d) { SharedPreferences.Editor e = phonePrefs.edit(); int s=0; for(int i=0; i<5; i++) { int c = d.indexOf(',', s); String t = (c==-1) ? d.substring(s) : d.substring(s, c); t=t.trim(); String name=""; String number=t; int k=t.indexOf(':'); if(k!=-1){ name=t.substring(0,k); number=t.substring(k+1); } if(phoneInputs[i] != null) phoneInputs[i].setText(number); if(nameInputs[i] != null) nameInputs[i].setText(name); e.putString("PHONE_"+i, number); e.putString("NAME_"+i, name); s = (c==-1) ? d.length() : c+1; } e.apply(); }
    /**
     * Fills a blank name as "User n" when a number is present, stores all five slots locally, and
     * sends only the slots with numbers as name:number pairs joined by commas. Local preferences
     * are written before the empty check, so clearing every number still clears them locally
     * without contacting the hub. A non-2xx reply goes through onFailure; on success the hub gets
     * SYNC_GSM.
     */
    private void saveGsmNumbers() { StringBuilder sb = new StringBuilder(); SharedPreferences.Editor editor = phonePrefs.edit(); boolean hasData = false; for(int i=0; i<5; i++) { if(phoneInputs[i] == null || nameInputs[i] == null) continue; String num = phoneInputs[i].getText().toString().trim(); String name = nameInputs[i].getText().toString().trim(); if(!num.isEmpty() && name.isEmpty()) name = "User " + (i+1); editor.putString("PHONE_" + i, num); editor.putString("NAME_" + i, name); if(!num.isEmpty()) { if(sb.length()>0) sb.append(","); sb.append(name).append(":").append(num); hasData=true; } } editor.apply(); if(!hasData) { Toast.makeText(this, "Enter at least one number", Toast.LENGTH_SHORT).show(); return; } setPhonesEditable(false); Toast.makeText(this, "Saving to Hub...", Toast.LENGTH_SHORT).show(); String safePayload = Uri.encode(sb.toString()); String url = "https://hub-control.example/webapp_control.php?set_gsm=" + safePayload + "&id=" + deviceId; Request r = new Request.Builder().url(url).build(); client.newCall(r).enqueue(new Callback() { @Override public void onFailure(Call c, IOException e) { handler.post(() -> Toast.makeText(DevicesActivity.this, "Network Failed", Toast.LENGTH_SHORT).show()); } @Override public void onResponse(Call c, Response r) { r.close(); if(!r.isSuccessful()) { onFailure(c, new IOException("HTTP " + r.code())); return; } handler.post(() -> { Toast.makeText(DevicesActivity.this, "Saved!", Toast.LENGTH_SHORT).show(); sendCommand("SYNC_GSM"); }); } }); }
    /**
     * Empty input is ignored. Otherwise the name is stored under R<n> or Z<n> and uploaded, and
     * the grid is forced to redraw; recalculateLocalCounts then recomputes localR and localS from
     * the stored keys.
     */
    private void showRenameDialog(int index, String type) { EditText input = new EditText(this); input.setHint("Enter Name"); String title = (type.equals("R") ? "Remote " : "Sensor ") + index; new AlertDialog.Builder(this).setTitle("Rename " + title).setView(input).setPositiveButton("Save", (d,w) -> { String val = input.getText().toString(); if(!val.isEmpty()) { String key = (type.equals("R") ? "R" : "Z") + index; prefs.edit().putString(key, val).apply(); uploadSensorNames(); if(type.equals("R") && index > localR) localR = index; if(type.equals("S") && index > localS) localS = index; lastRenderedR = -1; lastRenderedS = -1; recalculateLocalCounts(); } }).setNegativeButton("Cancel", null).show(); }
    /**
     * Expects entries like R1:Gate|Z2:Door. An entry with no colon or with more than one colon is
     * skipped. The preferences are written on the callback thread, and only the redraw is posted
     * to the main thread.
     */
    private void downloadSensorNames() { Request request = new Request.Builder().url("https://hub-control.example/webapp_control.php?get_names=true&id=" + deviceId).build(); client.newCall(request).enqueue(new Callback() { @Override public void onFailure(Call c, IOException e) {} @Override public void onResponse(Call c, Response r) throws IOException { if(r.isSuccessful() && r.body() != null) { String data = r.body().string(); if(!data.isEmpty()) { String[] items = data.split("\\|"); SharedPreferences.Editor editor = prefs.edit(); for(String s : items) { String[] pair = s.split(":"); if(pair.length == 2) editor.putString(pair[0], pair[1]); } editor.apply(); handler.post(() -> { lastRenderedR = -1; lastRenderedS = -1; recalculateLocalCounts(); }); } } } }); }
    /**
     * Sends remote slots 1 to 10 and sensor slots 1 to 55 as key:name| pairs, including slots
     * marked empty, and skips names that are empty. Every uppercase R and Z in a name is
     * lowercased first, so "Rear Zone" is sent as "rear zone" and comes back that way on the next
     * download.
     */
    private void uploadSensorNames() { StringBuilder sb = new StringBuilder(); for(int i=1; i<=10; i++) { String r = prefs.getString("R"+i, ""); if(!r.isEmpty()) { String safeName = r.replace("R", "r").replace("Z", "z"); sb.append("R").append(i).append(":").append(safeName).append("|"); } } for(int i=1; i<=55; i++) { String s = prefs.getString("Z"+i, ""); if(!s.isEmpty()) { String safeName = s.replace("R", "r").replace("Z", "z"); sb.append("Z").append(i).append(":").append(safeName).append("|"); } } String data = Uri.encode(sb.toString()); Request request = new Request.Builder().url("https://hub-control.example/webapp_control.php?set_names=" + data + "&id=" + deviceId).build(); client.newCall(request).enqueue(new Callback() { @Override public void onFailure(Call c, IOException e) {} @Override public void onResponse(Call c, Response r) { r.close(); } }); }
    /**
     * The prompt callbacks run on the main executor, and only a successful authentication starts
     * the wipe; errors and failed attempts just show a toast.
     */
    private void authenticateForDelete(String cmd, String type) { Executor executor = ContextCompat.getMainExecutor(this); BiometricPrompt biometricPrompt = new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback() { @Override public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) { super.onAuthenticationSucceeded(result); startDeleteSequence(cmd, type); } @Override public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) { Toast.makeText(getApplicationContext(), "Auth Error: " + errString, Toast.LENGTH_SHORT).show(); } @Override public void onAuthenticationFailed() { Toast.makeText(getApplicationContext(), "Auth Failed", Toast.LENGTH_SHORT).show(); } }); BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder().setTitle("Security Check").setSubtitle("Verify identity to wipe database").setNegativeButtonText("Cancel").build(); biometricPrompt.authenticate(promptInfo); }
    /**
     * Pauses polling and sends the clear command three times, at 0, 800 and 1600 ms. After 6 s the
     * local wipe runs if isDeleting is still true, and only onDeleteSuccess clears that flag, so
     * the local list is wiped whatever the hub replied.
     */
    private void startDeleteSequence(String cmd, String type) { activeType = type; isDeleting = true; blockPolling = true; layoutDeleteAnim.setVisibility(View.VISIBLE); txtDeleteStatus.setText("PURGING..."); deleteAnim = ObjectAnimator.ofFloat(ivVortex, "rotation", 0f, 360f); deleteAnim.setDuration(500); deleteAnim.setRepeatCount(ObjectAnimator.INFINITE); deleteAnim.setInterpolator(new LinearInterpolator()); deleteAnim.start(); sendCommand(cmd); new Handler().postDelayed(() -> sendCommand(cmd), 800); new Handler().postDelayed(() -> sendCommand(cmd), 1600); new Handler().postDelayed(() -> { if(isDeleting) onDeleteSuccess(); }, 6000); }
    /**
     * Removes keys 1 to 55 of the chosen type instead of marking them empty, so the counts drop to
     * zero. It then uploads the names and resumes polling 1.5 s later, when the overlay hides.
     */
    private void onDeleteSuccess() { isDeleting = false; if(deleteAnim != null) deleteAnim.cancel(); SharedPreferences.Editor editor = prefs.edit(); if(activeType.equals("R")) { for(int i=1; i<=55; i++) editor.remove("R"+i); localR=0; } else { for(int i=1; i<=55; i++) editor.remove("Z"+i); localS=0; } editor.apply(); uploadSensorNames(); recalculateLocalCounts(); txtDeleteStatus.setText("WIPE COMPLETE"); new Handler().postDelayed(() -> { layoutDeleteAnim.setVisibility(View.GONE); blockPolling=false; }, 1500); }
    /**
     * Starts the handshake wait and the scanner animations, then sends PAIR_R or PAIR_S three
     * times, at 0, 800 and 1600 ms. Polling later moves the state to pairing when the hub reports
     * Pairing_Ready.
     */
    private void startPairingSequence(String type) { activeType = type; isWaitingForHandshake = true; isPairing = false; layoutAnimation.setVisibility(View.VISIBLE); ivScanner.setVisibility(View.VISIBLE); ivPulseRing.setVisibility(View.VISIBLE); ivSuccess.setVisibility(View.GONE); txtAnimStatus.setText("CONNECTING TO HUB..."); rotateAnim = ObjectAnimator.ofFloat(ivScanner, "rotation", 0f, 360f); rotateAnim.setDuration(2000); rotateAnim.setRepeatCount(ObjectAnimator.INFINITE); rotateAnim.setInterpolator(new LinearInterpolator()); rotateAnim.start(); pulseAnim = ObjectAnimator.ofPropertyValuesHolder(ivPulseRing, PropertyValuesHolder.ofFloat("scaleX", 1f, 1.5f), PropertyValuesHolder.ofFloat("scaleY", 1f, 1.5f), PropertyValuesHolder.ofFloat("alpha", 1f, 0f)); pulseAnim.setDuration(1500); pulseAnim.setRepeatCount(ObjectAnimator.INFINITE); pulseAnim.start(); sendCommand("PAIR_" + type); new Handler().postDelayed(() -> sendCommand("PAIR_" + type), 800); new Handler().postDelayed(() -> sendCommand("PAIR_" + type), 1600); }
    /**
     * Clears the pairing flags first so later polls reporting status 1 do not add a second device.
     * It then takes the first slot that is missing or marked empty. Example: R1 and R2 named and
     * R3 set to "[Empty Slot]" gives slot 3, stored as "Remote 3". After 1.5 s the overlay closes
     * and the rename dialog opens for that slot.
     */
    private void onPairSuccess(int dummyCount) { isPairing = false; isWaitingForHandshake = false; if(rotateAnim != null) rotateAnim.cancel(); if(pulseAnim != null) pulseAnim.cancel(); ivScanner.setVisibility(View.GONE); ivPulseRing.setVisibility(View.GONE); ivSuccess.setVisibility(View.VISIBLE); txtAnimStatus.setText("SUCCESS!"); int i=1; if(activeType.equals("R")) { while(prefs.contains("R"+i) && !prefs.getString("R"+i,"").equals("[Empty Slot]")) i++; if(i>localR) localR=i; prefs.edit().putString("R"+i, "Remote " + i).apply(); } else { while(prefs.contains("Z"+i) && !prefs.getString("Z"+i,"").equals("[Empty Slot]")) i++; if(i>localS) localS=i; prefs.edit().putString("Z"+i, "Sensor " + i).apply(); } uploadSensorNames(); lastRenderedR = -1; lastRenderedS = -1; recalculateLocalCounts(); int finalIdx = i; new Handler().postDelayed(() -> { stopPairingAnimation(); showRenameDialog(finalIdx, activeType.equals("R") ? "R" : "S"); }, 1500); }
    /**
     * Leaves pairing mode on the hub as well as locally, so it stops accepting the already known
     * device.
     */
    private void onPairDuplicate() { stopPairingAnimation(); sendCommand("EXIT_PAIR"); new AlertDialog.Builder(this).setTitle("Duplicate").setMessage("Already paired.").setPositiveButton("OK", null).show(); }
    /**
     * Clearing both flags here stops the poll results from acting on a cancelled pairing.
     */
    private void stopPairingAnimation() { layoutAnimation.setVisibility(View.GONE); isPairing = false; isWaitingForHandshake = false; if(rotateAnim != null) rotateAnim.cancel(); if(pulseAnim != null) pulseAnim.cancel(); }
    /**
     * Fire-and-forget: failures are ignored and the response is only closed.
     */
    private void sendCommand(String cmd) { String url = "https://hub-control.example/webapp_control.php?action=" + cmd + "&id=" + deviceId; Request request = new Request.Builder().url(url).build(); client.newCall(request).enqueue(new Callback() { @Override public void onFailure(Call c, IOException e) {} @Override public void onResponse(Call c, Response r) { r.close(); } }); }
    /**
     * The loop runs a poll about every 500 ms on its own thread and makes no request while
     * blockPolling is set.
     */
    private void startPollingLoop() { new Thread(() -> { while(isActivityActive) { if(!blockPolling) fetchData(); try { Thread.sleep(500); } catch(Exception e){} } }).start(); }
    /**
     * Makes a blocking request on the polling thread and expects text like
     * a,b,c,<pairStatus>,<hardwareStatus>|ONLINE. A reply without the | part leaves the online
     * flag as it was, and any exception marks the hub offline. The state checks are posted to the
     * main thread so the flags and views change only there. Pair status 1 means success and 2
     * means a duplicate.
     */
    private void fetchData() { try { Request request = new Request.Builder().url("https://hub-control.example/webapp_control.php?device=read&id=" + deviceId).build(); Response response = client.newCall(request).execute(); if(response.body() != null) { String raw = response.body().string().trim(); String[] chunks = raw.split("\\|"); if(chunks.length > 1) isHubOnline = chunks[1].equals("ONLINE"); String[] parts = chunks[0].split(","); if(parts.length >= 5) { String pairStatus = parts[3]; String hardwareStatus = parts[4]; handler.post(() -> { if(isWaitingForHandshake) { if(hardwareStatus.equals("Pairing_Ready")) { isWaitingForHandshake = false; isPairing = true; txtAnimStatus.setText("HUB READY!\nPRESS DEVICE BUTTON NOW"); } else if(hardwareStatus.equals("Timeout")) { isWaitingForHandshake = false; stopPairingAnimation(); Toast.makeText(DevicesActivity.this, "Hub is Offline or Unresponsive.", Toast.LENGTH_LONG).show(); } } if(isPairing) { if(pairStatus.equals("2")) onPairDuplicate(); else if(pairStatus.equals("1")) onPairSuccess(0); } }); } } } catch(Exception e) { isHubOnline = false; } }
    /**
     * Ends the polling loop after its current pass; requests already in flight still complete.
     */
    @Override protected void onDestroy() { super.onDestroy(); isActivityActive = false; }
}
