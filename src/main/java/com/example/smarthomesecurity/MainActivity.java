/*
 * Runs the hub dashboard. It takes a hub ID from the launching intent, the saved preferences or
 * the login field, starts MonitorService for that hub, and then polls the control endpoint every
 * three seconds through a main-thread Handler. updateUi parses each poll response. It sets the arm
 * state, online flag, GSM signal and bypass flags, latches zones that open while the system is not
 * disarmed, and rebuilds the sensor grid and both wired-zone cards from scratch. Commands, bypass
 * changes, names and GSM numbers go out as GET query strings on the same endpoint through one
 * shared OkHttp client, whose callbacks post UI work back to the handler. The latch, timer, bypass
 * and animation maps carry state from one poll to the next, and only a disarmed reading clears the
 * latches.
 */
package com.example.smarthomesecurity;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Holds both the login form and the dashboard in one layout. attemptLogin swaps which of the two
 * is visible, and polling only fetches while the dashboard shows.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Loaded into the login logo by loadLogos through Glide.
     */
    private static final String LOGO_URL = "https://hub-server.example/wp-content/uploads/logo-150x68.png";
    /**
     * Every request in this class appends its own query string to this endpoint.
     */
    private static final String BASE_URL = "https://hub-server.example/webapp_control.php";
    /**
     * A zone in alert flashes only while fewer than this many milliseconds have passed since its
     * lastActive time. After that its card keeps a steady red tint instead.
     */
    private static final long FLASH_DURATION_MS = 15000;

    /**
     * One client is shared by the ping, command, log, bypass, fetch, name and GSM requests.
     */
    private OkHttpClient client;
    /**
     * mainPrefs keeps the last hub ID under "ID". userPrefs supplies "NAME" for commands and logs.
     * namePrefs is opened per hub in attemptLogin and is null until then.
     */
    private SharedPreferences mainPrefs, userPrefs, namePrefs;
    /**
     * Empty until a login. The ping, command, log and fetch methods return early while it is
     * empty, and the poll loop skips fetching.
     */
    private String currentId = "";

    // --- State & Handler Variables ---
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set only from the online field of each poll response. Until the first successful fetch it
     * stays false, so arm and disarm are refused until then.
     */
    private boolean isHubOnline = false;
    private String lastHardwareStatus = ""; // Used to detect when the status changes to Timeout

    // UI Components
    private LinearLayout layoutLogin;
    private View layoutDashboard;
    private FrameLayout layoutAlarmOverlay;
    private GridLayout gridDashboardSensors;
    private FrameLayout containerWired1, containerWired2;

    // Logic Maps
    private Map<Integer, ObjectAnimator> sensorAnims = new HashMap<>();
    /**
     * Keyed by logical zone index (wireless zones below 55, wired zones at 55 and 56). Holds the
     * wall-clock time a zone first latched, which drives card order and flashing.
     */
    private Map<Integer, Long> breachTimers = new HashMap<>();
    /**
     * A zone latches the first time a poll sees it open while the state field is not "0". It stays
     * latched after it closes, so its card stays red, until a disarmed reading clears this map
     * together with breachTimers.
     */
    private Map<Integer, Boolean> zoneLatched = new HashMap<>();
    /**
     * Filled from the "B:" part of each poll and by toggleBypass. A missing key means the zone is
     * not bypassed.
     */
    private Map<Integer, Boolean> sensorBypassMap = new HashMap<>();

    // UI Elements
    private EditText inpDeviceId;
    private TextView txtStatus, txtCurrentId, txtAlarmMsg, txtOnlineStatus, txtGsmSignal;
    private ImageView imgShield, imgPulse, imgLoginLogo, ivAlarmPulse;
    private SwipeRefreshLayout swipeRefreshDashboard;
    private ObjectAnimator pulseAnim;
    private Button btnConnect, btnPanic, btnStopAlarmOverlay;
    private ImageView btnSettings, btnManualRefresh;

    // Colors
    private final int COLOR_INDIGO = Color.parseColor("#5C6BC0");
    private final int COLOR_GREEN = Color.parseColor("#66BB6A");
    private final int COLOR_AMBER = Color.parseColor("#FFA726");
    private final int COLOR_RED = Color.parseColor("#EF5350");

    /**
     * Shows or hides the alarm overlay on in-app broadcasts. It is registered only between
     * onResume and onPause, so broadcasts sent while the screen is paused are not seen here.
     */
    private BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context ctx, Intent i) {
            if ("SHOW_ALARM_OVERLAY".equals(i.getAction())) showAlarmOverlay(i.getStringExtra("MSG"));
            else if ("HIDE_ALARM_OVERLAY".equals(i.getAction())) hideAlarmOverlay();
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup stops at the first exception and reports it as a toast, so every field assigned
        // after the failing line stays unset.
        try {
            setContentView(R.layout.activity_main);
            // From Android 13 notifications need a runtime grant. The request is made once here
            // and its result is not handled in this class.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);

                }
            }
            // 1.Init
            client = new OkHttpClient();
            // namePrefs is not opened here because its file name depends on the hub ID chosen at
            // login.
            mainPrefs = getSharedPreferences("SmartHomePrefs", MODE_PRIVATE);
            userPrefs = getSharedPreferences("UserProfile", MODE_PRIVATE);

            // 2. Find IDs
            layoutLogin = findViewById(R.id.layoutLogin);
            layoutDashboard = findViewById(R.id.layoutDashboard);
            layoutAlarmOverlay = findViewById(R.id.layoutAlarmOverlay);
            gridDashboardSensors = findViewById(R.id.gridDashboardSensors);
            containerWired1 = findViewById(R.id.containerWired1);
            containerWired2 = findViewById(R.id.containerWired2);

            inpDeviceId = findViewById(R.id.inpDeviceId);
            txtStatus = findViewById(R.id.txtStatus);
            txtCurrentId = findViewById(R.id.txtCurrentId);
            txtOnlineStatus = findViewById(R.id.txtOnlineStatus);
            txtGsmSignal = findViewById(R.id.txtGsmSignal);
            imgShield = findViewById(R.id.imgShield);
            imgPulse = findViewById(R.id.imgPulse);
            imgLoginLogo = findViewById(R.id.imgLoginLogo);
            txtAlarmMsg = findViewById(R.id.txtAlarmMsg);
            ivAlarmPulse = findViewById(R.id.ivAlarmPulse);

            btnConnect = findViewById(R.id.btnConnect);
            btnStopAlarmOverlay = findViewById(R.id.btnStopAlarmOverlay);
            btnSettings = findViewById(R.id.btnSettings);
            btnManualRefresh = findViewById(R.id.btnManualRefresh);
            btnPanic = findViewById(R.id.btnPanic);
            swipeRefreshDashboard = findViewById(R.id.swipeRefreshDashboard);

            // A pull to refresh pings the hub, re-reads names and fetches. The fetch callback
            // turns the spinner off on both success and failure.
            if (swipeRefreshDashboard != null) {
                swipeRefreshDashboard.setColorSchemeColors(Color.parseColor("#3B82F6"), Color.parseColor("#059669"));
                swipeRefreshDashboard.setOnRefreshListener(() -> {
                    sendPingHandshake(); // Wake up hub manually!
                    syncNamesFromServer(); fetchDataForRefresh();
                });
            }

            // Listeners
            if(btnConnect != null) btnConnect.setOnClickListener(v -> { String val = inpDeviceId.getText().toString().trim(); if(!val.isEmpty()) attemptLogin(val); });
            // Both buttons go through sendCommand, which refuses "on" and "off" while the hub is
            // not reported online.
            findViewById(R.id.btnArm).setOnClickListener(v -> sendCommand("on"));
            findViewById(R.id.btnDisarm).setOnClickListener(v -> sendCommand("off"));
            if(btnPanic!=null) btnPanic.setOnClickListener(v -> showPanicConfirmation());
            // Disarms, hides the overlay and sends a STOP_SOUND action to MonitorService. Each
            // step runs regardless of whether the disarm request succeeds.
            if(btnStopAlarmOverlay!=null) btnStopAlarmOverlay.setOnClickListener(v -> { sendCommand("off"); hideAlarmOverlay(); Intent stopSound = new Intent(this, MonitorService.class); stopSound.setAction("STOP_SOUND"); startService(stopSound); });
            if(btnSettings!=null) btnSettings.setOnClickListener(this::showSettingsMenu);

            // --- Manual refresh pings the hub, then syncs names and fetches ---
            if(btnManualRefresh!=null) btnManualRefresh.setOnClickListener(v -> { Toast.makeText(this, "Pinging Hub...", Toast.LENGTH_SHORT).show(); if(swipeRefreshDashboard!=null) swipeRefreshDashboard.setRefreshing(true); sendPingHandshake(); syncNamesFromServer(); fetchDataForRefresh(); });

            // Both screens receive the current hub ID through openActivity.
            View btnHistory = findViewById(R.id.btnHistory); if(btnHistory!=null) btnHistory.setOnClickListener(v -> openActivity(HistoryActivity.class));
            View btnDevices = findViewById(R.id.btnDevices); if(btnDevices!=null) btnDevices.setOnClickListener(v -> openActivity(DevicesActivity.class));

            // 3. Login Logic
            String intentId = getIntent().getStringExtra("ID"); String savedId = mainPrefs.getString("ID", null);
            // An ID passed in the intent wins over the saved one. With neither, the login form
            // stays visible.
            if (intentId != null && !intentId.isEmpty()) attemptLogin(intentId); else if (savedId != null) attemptLogin(savedId);

            loadLogos();
        } catch (Exception e) { Toast.makeText(this, "Startup Error: " + e.getMessage(), Toast.LENGTH_LONG).show(); e.printStackTrace(); }
    }

    /**
     * Switches the screen to the dashboard for a hub and starts everything tied to it. Calling it
     * again with another ID re-points the name file, sends the new ID to the service and restarts
     * polling without stacking a second poll chain. Empty IDs are ignored.
     */
    private void attemptLogin(String id) {
        if (!id.isEmpty()) {
            currentId = id;
            // Kept for the next start and for the screens and service that fall back to it.
            mainPrefs.edit().putString("ID", id).apply();
            // Names are stored in one preferences file per hub, so switching hubs shows that hub's
            // names.
            namePrefs = getSharedPreferences("SmartHomeNames_" + currentId, MODE_PRIVATE);
            layoutLogin.setVisibility(View.GONE); layoutDashboard.setVisibility(View.VISIBLE); txtCurrentId.setText("HUB: " + id);

            Intent serviceIntent = new Intent(this, MonitorService.class); serviceIntent.putExtra("ID", id);
            // API 26 and later require a foreground-service start for this intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(serviceIntent); else startService(serviceIntent);

            // Start continuous polling
            startUiPolling();
            // Runs on its own thread. The grid picks up the new names on the first poll after the
            // sync finishes.
            syncNamesFromServer();

            // Send the PING Handshake immediately
            sendPingHandshake();
        }
    }

    // --- Ping Handshake ---
    private void sendPingHandshake() {
        // Fire-and-forget. Failures and the response body are ignored, and the hub's reaction
        // shows up as a "Pending_Ping" status in updateUi.
        if(currentId.isEmpty()) return;
        String url = BASE_URL + "?action=PING&id=" + currentId;
        Request req = new Request.Builder().url(url).build();
        client.newCall(req).enqueue(new Callback() { public void onFailure(Call call, IOException e) {} public void onResponse(Call call, Response response) { response.close(); } });
    }

    // --- Fast UI Polling (Every 3 sec) ---
    private Runnable uiPollRunnable = new Runnable() {
        // Reschedules itself unconditionally, so the chain keeps running while the dashboard is
        // hidden and only skips the fetch. Only removeCallbacks ends it.
        @Override
        public void run() {
            // Only poll if logged in and dashboard is actually visible
            if (!currentId.isEmpty() && layoutDashboard.getVisibility() == View.VISIBLE) {
                fetchDataForRefresh();
            }
            // Schedule next poll in 3 seconds
            handler.postDelayed(this, 3000);
        }
    };

    /**
     * Removing any pending run first keeps at most one chain alive, and post runs the first fetch
     * immediately rather than after three seconds.
     */
    private void startUiPolling() {
        handler.removeCallbacks(uiPollRunnable);
        handler.post(uiPollRunnable);
    }

    /**
     * Only the positive button sends PANIC. PANIC is not subject to the offline check in
     * sendCommand.
     */
    private void showPanicConfirmation() {
        new AlertDialog.Builder(this).setTitle("⚠️ EMERGENCY SOS").setMessage("Are you sure you want to trigger the panic alarm?").setPositiveButton("YES, TRIGGER", (dialog, which) -> { sendCommand("PANIC"); Toast.makeText(this, "Panic Signal Sent!", Toast.LENGTH_LONG).show(); }).setNegativeButton("Cancel", null).show();
    }

    /**
     * The action string becomes the "action" query value unchanged. Only "on" and "off" are gated
     * on isHubOnline, while PANIC and SYNC_GSM are sent whatever the online state.
     */
    private void sendCommand(String action) {
        if(currentId.isEmpty()) { Toast.makeText(this, "Wait, connecting...", Toast.LENGTH_SHORT).show(); return; }

        // --- Block ARM/DISARM if offline ---
        if (!isHubOnline && (action.equals("on") || action.equals("off"))) {
            Toast.makeText(this, "Hub is OFFLINE. Cannot send command.", Toast.LENGTH_LONG).show();
            return;
        }

        // Falls back to "App User" both when no name is stored and when the stored name is empty.
        // The name is URL-encoded because it can contain spaces or symbols.
        String userName = userPrefs.getString("NAME", "App User"); if (userName.isEmpty()) userName = "App User"; String safeName = Uri.encode(userName);
        String url = BASE_URL + "?action=" + action + "&id=" + currentId + "&user=" + safeName;
        Request req = new Request.Builder().url(url).build();
        // Only a failure gives feedback. The effect of a successful command appears through the
        // next poll's hardware status.
        client.newCall(req).enqueue(new Callback() { public void onFailure(Call call, IOException e) { handler.post(()->Toast.makeText(MainActivity.this, "Network Error: Cmd Failed", Toast.LENGTH_SHORT).show()); } public void onResponse(Call call, Response response){ response.close(); } });
    }

    /**
     * The message is URL-encoded and the log request is fire-and-forget.
     */
    private void sendLogToServer(String msg) { if(currentId.isEmpty()) return; String url = BASE_URL + "?log=" + Uri.encode(msg) + "&id=" + currentId; Request req = new Request.Builder().url(url).build(); client.newCall(req).enqueue(new Callback() { public void onFailure(Call call, IOException e) {} public void onResponse(Call call, Response response){ response.close(); } }); }

    /**
     * Changes one zone's flag locally and uploads the full set, so every other zone's flag comes
     * from the last poll or from earlier toggles.
     */
    public void toggleBypass(int sensorIndex, boolean bypassState) {
        sensorBypassMap.put(sensorIndex, bypassState);
        // Always 57 entries for indices 0 to 56, with a missing entry written as 0. For example,
        // if only index 2 is bypassed the list is "0,0,1,0,…" with 54 more zeros after the 1.
        StringBuilder csv = new StringBuilder(); for(int i=0; i<57; i++) { if(i>0) csv.append(","); csv.append(Boolean.TRUE.equals(sensorBypassMap.get(i)) ? "1" : "0"); }
        String url = BASE_URL + "?set_bypass=" + csv.toString() + "&id=" + currentId; Request req = new Request.Builder().url(url).build();
        // On success the dashboard is refetched so the card shows or drops its bypassed tag.
        client.newCall(req).enqueue(new Callback() { public void onFailure(Call call, IOException e) { handler.post(()->Toast.makeText(MainActivity.this, "Network Error", Toast.LENGTH_SHORT).show()); } public void onResponse(Call call, Response response) { response.close(); handler.post(() -> { String msg = bypassState ? "Bypassed" : "Active"; Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show(); fetchDataForRefresh(); }); } });
        // The log label is 1-based per kind: index 55 becomes "Wired Zone 1", 56 becomes "Wired
        // Zone 2", and 3 becomes "Sensor 4". The log is sent at once without waiting for the
        // bypass request.
        String userName = userPrefs.getString("NAME", "App User"); if (userName.isEmpty()) userName = "App User"; String action = bypassState ? " BYPASSED by " : " ACTIVATED by "; String typeStr = sensorIndex >= 55 ? "Wired Zone " : "Sensor "; int num = sensorIndex >= 55 ? sensorIndex - 54 : sensorIndex + 1; sendLogToServer(typeStr + num + action + userName);
    }

    /**
     * Parses "csv|onlineStatus|B:flags". In the CSV, field 0 is the arm state, field 2 the
     * wireless sensor count, field 4 the hardware status, field i+5 the open flag of zone i (the
     * wired zones are fields 60 and 61), and field 62 the GSM CSQ value. Any exception is
     * swallowed and leaves whatever was drawn before.
     */
    private void updateUi(String rawResponse) {
        try {
            // A missing online field becomes "UNKNOWN", which counts as offline for commands.
            String[] chunks = rawResponse.split("\\|"); String csv = chunks[0]; String onlineStatus = (chunks.length > 1) ? chunks[1] : "UNKNOWN";

            // --- Track Online/Offline State ---
            isHubOnline = "ONLINE".equals(onlineStatus);

            // Flags overwrite entries by position from index 0, and zones beyond the list keep
            // their earlier values. For example, "B:0,1" clears zone 0 and bypasses zone 1.
            if (chunks.length > 2 && chunks[2].startsWith("B:")) { String bypassCsv = chunks[2].substring(2); String[] bypassParts = bypassCsv.split(","); for(int j=0; j<bypassParts.length; j++) sensorBypassMap.put(j, bypassParts[j].equals("1")); }
            // Any status other than "ONLINE", including "UNKNOWN", is shown in red.
            if(txtOnlineStatus != null) { txtOnlineStatus.setText(onlineStatus); if (isHubOnline) txtOnlineStatus.setTextColor(COLOR_GREEN); else txtOnlineStatus.setTextColor(COLOR_RED); }
            // With fewer than five fields only the online status and bypass flags are applied, and
            // the status text and cards stay as they were.
            String[] parts = csv.split(","); if(parts.length < 5) return;

            // CSQ is 0 when field 62 is absent or not a number, which shows as no signal unless
            // the hub reports OFFLINE.
            String state = parts[0]; String hardwareStatus = parts[4]; int csqValue = 0; if(parts.length > 62) { try { csqValue = Integer.parseInt(parts[62]); } catch(Exception e){} } updateGsmSignalUi(csqValue, onlineStatus);
            // An unparsable count becomes 0, so no wireless cards are drawn, although both wired
            // cards still are.
            int hubSensorCount = 0; try { hubSensorCount = Integer.parseInt(parts[2]); } catch(Exception e){}
            int displayCount = hubSensorCount;

            // --- Notify once when the hub stops responding ---
            if (hardwareStatus.equals("Timeout") && !lastHardwareStatus.equals("Timeout")) {
                // lastHardwareStatus is updated on every response, so repeated Timeout readings
                // stay silent until the status leaves Timeout and returns.
                Toast.makeText(this, "Hub offline or unresponsive.", Toast.LENGTH_LONG).show();
            }
            lastHardwareStatus = hardwareStatus;

            // Pending statuses are checked before the arm state. While one is pending, the blue
            // waiting text shows whatever the state digit is, and a disarmed digit does not clear
            // latches or hide the overlay. A state other than 0, 1 or 2 leaves the previous text
            // unchanged.
            if (hardwareStatus.startsWith("Pending_Arm")) { txtStatus.setText("⏳ ARMING (Waiting for Hub)"); txtStatus.setTextColor(Color.parseColor("#3B82F6")); if(imgShield!=null) imgShield.clearColorFilter(); startPulse(Color.parseColor("#3B82F6")); }
            else if (hardwareStatus.startsWith("Pending_Disarm")) { txtStatus.setText("⏳ DISARMING (Waiting for Hub)"); txtStatus.setTextColor(Color.parseColor("#3B82F6")); if(imgShield!=null) imgShield.clearColorFilter(); startPulse(Color.parseColor("#3B82F6")); }
                // --- Override UI to show Syncing State for Pings ---
            else if (hardwareStatus.startsWith("Pending_Ping")) { txtStatus.setText("⏳ SYNCING (Waking up Hub...)"); txtStatus.setTextColor(Color.parseColor("#3B82F6")); if(imgShield!=null) imgShield.clearColorFilter(); startPulse(Color.parseColor("#3B82F6")); }
            else if (state.equals("0")) { txtStatus.setText("SYSTEM DISARMED"); txtStatus.setTextColor(COLOR_GREEN); if(imgShield!=null) imgShield.clearColorFilter(); stopPulse(); hideAlarmOverlay(); zoneLatched.clear(); breachTimers.clear(); }
            else if (state.equals("1")) { txtStatus.setText("SYSTEM ARMED"); txtStatus.setTextColor(COLOR_AMBER); if(imgShield!=null) imgShield.clearColorFilter(); startPulse(COLOR_AMBER); }
            else if (state.equals("2")) { txtStatus.setText("⚠️ BREACH DETECTED"); txtStatus.setTextColor(COLOR_RED); if(imgShield!=null) imgShield.clearColorFilter(); startPulse(COLOR_RED); showAlarmOverlay("INTRUDER ALERT!"); }

            // Sort Sensors
            List<SensorItem> sensorList = new ArrayList<>(); for (int i = 0; i < displayCount; i++) { boolean isOpen = (i + 5 < parts.length) ? parts[i + 5].equals("1") : false; if (!state.equals("0") && isOpen) { if (!Boolean.TRUE.equals(zoneLatched.get(i))) { zoneLatched.put(i, true); breachTimers.put(i, System.currentTimeMillis()); } } boolean isLatched = Boolean.TRUE.equals(zoneLatched.get(i)); long bTime = breachTimers.getOrDefault(i, 0L); sensorList.add(new SensorItem(i, isOpen, isLatched, bTime)); } Collections.sort(sensorList); gridDashboardSensors.removeAllViews(); LayoutInflater inflater = LayoutInflater.from(this);
            // Icon choices are stored per hub under the same "Z"/"WZ" keys as the names.
            SharedPreferences iconPrefs = getSharedPreferences("SmartHomeIcons_" + currentId, MODE_PRIVATE);

            // --- HIDE EMPTY SENSORS ---
            for (SensorItem item : sensorList) {
                // item.index is the 0-based logical index, and idx is its 1-based form used for
                // the name key, the detail screen and renaming. For example, index 0 uses key "Z1"
                // with default name "Sensor 1".
                int i = item.index;
                int idx = i + 1;
                String name = namePrefs.getString("Z" + idx, "Sensor " + idx);

                // Zones named "[Empty Slot]" get no card but are still latched and timed above.
                // Wired zones are never skipped.
                if ("[Empty Slot]".equals(name)) continue; // Skip empty sensors!

                // Width 0 with column weight 1 makes the cards share each grid row equally. A new
                // card is inflated on every poll, so its listeners and flash animation are rebuilt
                // each time.
                View card = inflater.inflate(R.layout.item_dashboard_sensor, gridDashboardSensors, false); GridLayout.LayoutParams params = new GridLayout.LayoutParams(); params.width = 0; params.height = GridLayout.LayoutParams.WRAP_CONTENT; params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f); params.setMargins(8, 8, 8, 8); card.setLayoutParams(params);
                setupCardUI(card, i, name, item.isOpen, item.isLatched, item.lastActive, "Z" + idx, iconPrefs);
                // The detail screen receives the 1-based index.
                card.setOnClickListener(v -> openSensorDetail(idx)); View editBtn = card.findViewById(R.id.iconEdit); if(editBtn != null) { editBtn.setOnClickListener(v -> showRenameDialog(idx, false)); } gridDashboardSensors.addView(card);
            }

            // Wired zones sit at fixed logical indices 55 and 56, read their open flags from
            // fields 60 and 61, and follow the same latch rule as wireless zones. Their names use
            // keys "WZ1" and "WZ2".
            for(int w=0; w<2; w++) { int logicalIdx = 55 + w; boolean isOpen = (logicalIdx + 5 < parts.length) ? parts[logicalIdx + 5].equals("1") : false; if (!state.equals("0") && isOpen) { if (!Boolean.TRUE.equals(zoneLatched.get(logicalIdx))) { zoneLatched.put(logicalIdx, true); breachTimers.put(logicalIdx, System.currentTimeMillis()); } } String name = namePrefs.getString("WZ" + (w+1), "Wired Zone " + (w+1));
                // The detail screen gets 56 or 57, while renaming uses the wired number 1 or 2 to
                // build its key. Each container is emptied first so it holds exactly one card.
                boolean isLatched = Boolean.TRUE.equals(zoneLatched.get(logicalIdx)); long bTime = breachTimers.getOrDefault(logicalIdx, 0L); View card = inflater.inflate(R.layout.item_dashboard_sensor, null, false); setupCardUI(card, logicalIdx, name, isOpen, isLatched, bTime, "WZ"+(w+1), iconPrefs); card.setOnClickListener(v -> openSensorDetail(logicalIdx + 1)); View editBtn = card.findViewById(R.id.iconEdit); int wiredNum = w + 1; if(editBtn != null) { editBtn.setOnClickListener(v -> showRenameDialog(wiredNum, true)); } if(w==0) { if(containerWired1!=null) { containerWired1.removeAllViews(); containerWired1.addView(card); } } else { if(containerWired2!=null) { containerWired2.removeAllViews(); containerWired2.addView(card); } }
            }
        } catch (Exception e) {}
    }

    /**
     * Maps the modem CSQ value to bars: 0 or 99 means no signal, 1–9 weak, 10–14 fair, 15–19 good
     * and 20–31 excellent. Any other value leaves the previous text and colour.
     */
    private void updateGsmSignalUi(int csq, String onlineStatus) {
        if (txtGsmSignal == null) {
            return;
        }

        // Only an explicit OFFLINE blanks the reading. "UNKNOWN" still goes through the CSQ
        // mapping.
        if ("OFFLINE".equals(onlineStatus)) {
            txtGsmSignal.setText("GSM: --");
            txtGsmSignal.setTextColor(Color.parseColor("#94A3B8"));
            return;
        }

        if (csq == 0 || csq == 99) {
            txtGsmSignal.setText("GSM: ❌ No Signal");
            txtGsmSignal.setTextColor(Color.parseColor("#EF4444")); // red
        }
        else if (csq > 0 && csq < 10) {
            txtGsmSignal.setText("GSM: ▂ Weak");
            txtGsmSignal.setTextColor(Color.parseColor("#F59E0B")); // amber
        }
        else if (csq >= 10 && csq < 15) {
            txtGsmSignal.setText("GSM: ▃ Fair");
            txtGsmSignal.setTextColor(Color.parseColor("#F59E0B"));
        }
        else if (csq >= 15 && csq < 20) {
            txtGsmSignal.setText("GSM: ▅ Good");
            txtGsmSignal.setTextColor(Color.parseColor("#10B981")); // green
        }
        else if (csq >= 20 && csq <= 31) {
            txtGsmSignal.setText("GSM: ▇ Excellent");
            txtGsmSignal.setTextColor(Color.parseColor("#10B981")); // green
        }
    }

    /**
     * Styles one card from its icon choice, bypass flag and alert state, and starts or stops that
     * zone's flash animation.
     */
    private void setupCardUI(View card, int logicalIndex, String name, boolean isOpen, boolean isLatched, long lastActive, String prefKey, SharedPreferences iconPrefs) {
        CardView borderWrapper = (CardView) card; TextView txtName = card.findViewById(R.id.txtSensorName); ImageView icon = card.findViewById(R.id.imgSensorIcon); TextView txtEmoji = card.findViewById(R.id.txtSensorEmoji); View bgLayout = card.findViewById(R.id.layoutSensorCard); TextView txtBypassedTag = card.findViewById(R.id.txtBypassedTag); txtName.setText(name);
        // A code beginning "emoji:" shows the text after that six-character prefix. Any other code
        // is resolved by SensorDetailActivity.getIconResource, except that a wired zone on
        // "ic_default" gets a built-in system icon.
        String iconCode = iconPrefs.getString(prefKey, "ic_default"); boolean isEmoji = iconCode.startsWith("emoji:");
        if (isEmoji) { icon.setVisibility(View.GONE); txtEmoji.setVisibility(View.VISIBLE); txtEmoji.setText(iconCode.substring(6)); }
        else { icon.setVisibility(View.VISIBLE); txtEmoji.setVisibility(View.GONE); if(logicalIndex >= 55 && iconCode.equals("ic_default")) icon.setImageResource(android.R.drawable.ic_menu_sort_by_size); else icon.setImageResource(SensorDetailActivity.getIconResource(iconCode)); }
        boolean isCurrentSensorBypassed = Boolean.TRUE.equals(sensorBypassMap.get(logicalIndex));
        // The card border colour is set only when the tag view exists in the layout.
        if(txtBypassedTag != null) { if (isCurrentSensorBypassed) { txtBypassedTag.setVisibility(View.VISIBLE); txtBypassedTag.setTextColor(Color.WHITE); txtBypassedTag.setBackgroundColor(Color.parseColor("#DC2626")); borderWrapper.setCardBackgroundColor(Color.parseColor("#7F1D1D")); } else { txtBypassedTag.setVisibility(View.GONE); borderWrapper.setCardBackgroundColor(Color.parseColor("#059669")); } }
        // && binds tighter than ||, so a bypassed zone always takes the quiet branch, dimmed and
        // with any flash stopped, even when open or latched. In the alert branch, a zone that is
        // open while disarmed is not latched and has lastActive 0. The elapsed time then far
        // exceeds 15000 ms, so its card gets the steady tint rather than a flash.
        if (!isOpen && !isLatched || isCurrentSensorBypassed) { if (!isEmoji) { icon.setColorFilter(COLOR_INDIGO); icon.setImageAlpha(isCurrentSensorBypassed ? 100 : 255); } else txtEmoji.setAlpha(isCurrentSensorBypassed ? 0.4f : 1.0f); txtName.setTextColor(isCurrentSensorBypassed ? Color.parseColor("#94A3B8") : Color.parseColor("#1E293B")); stopSensorFlash(logicalIndex); bgLayout.setBackgroundResource(R.drawable.panel_cyber); }
        else { if (!isEmoji) { icon.setColorFilter(COLOR_RED); icon.setImageAlpha(255); } else txtEmoji.setAlpha(1.0f); txtName.setTextColor(COLOR_RED); if (System.currentTimeMillis() - lastActive < FLASH_DURATION_MS) startCardFlash(bgLayout, logicalIndex); else { stopSensorFlash(logicalIndex); bgLayout.setBackgroundColor(Color.parseColor("#44FF0000")); } }
    }

    // A rebuilt card gets its own animator; the one still bound to the removed card is cancelled.
    private void startCardFlash(View view, int index) { ObjectAnimator old = sensorAnims.get(index); if (old != null && old.getTarget() != view) stopSensorFlash(index); if (!sensorAnims.containsKey(index)) { ObjectAnimator anim = ObjectAnimator.ofObject(view, "backgroundColor", new ArgbEvaluator(), Color.parseColor("#00000000"), Color.parseColor("#66FF0000")); anim.setDuration(500); anim.setRepeatCount(ValueAnimator.INFINITE); anim.setRepeatMode(ValueAnimator.REVERSE); anim.start(); sensorAnims.put(index, anim); } }
    /**
     * Cancels and forgets the zone's animator, and does nothing if the zone has none.
     */
    private void stopSensorFlash(int index) { if (sensorAnims.containsKey(index)) { ObjectAnimator anim = sensorAnims.get(index); if(anim!=null) anim.cancel(); sensorAnims.remove(index); } }
    /**
     * The colour filter is applied on every call but the animator is created only once. Going from
     * armed to breach therefore recolours the running pulse.
     */
    private void startPulse(int color) { if(imgPulse==null) return; imgPulse.setColorFilter(color); if(pulseAnim == null) { pulseAnim = ObjectAnimator.ofPropertyValuesHolder(imgPulse, PropertyValuesHolder.ofFloat("scaleX", 1f, 1.4f), PropertyValuesHolder.ofFloat("scaleY", 1f, 1.4f), PropertyValuesHolder.ofFloat("alpha", 0.5f, 0f)); pulseAnim.setDuration(1500); pulseAnim.setRepeatCount(ObjectAnimator.INFINITE); pulseAnim.start(); } }
    /**
     * Scale is reset because cancel leaves the view wherever the animation stopped.
     */
    private void stopPulse() { if(pulseAnim != null) { pulseAnim.cancel(); pulseAnim = null; imgPulse.setScaleX(1f); imgPulse.setScaleY(1f); } }

    /**
     * The "t" parameter makes every poll URL differ. The body is read on the OkHttp thread and
     * then handed to the handler, because updateUi touches views.
     */
    private void fetchDataForRefresh() {
        if(currentId.isEmpty()) return;
        Request req = new Request.Builder().url(BASE_URL + "?device=read&id=" + currentId + "&t=" + System.currentTimeMillis()).build();
        client.newCall(req).enqueue(new Callback() { public void onFailure(Call call, IOException e) { handler.post(() -> { if(swipeRefreshDashboard!=null) swipeRefreshDashboard.setRefreshing(false); }); } public void onResponse(Call call, Response response) throws IOException { if(response.body()!=null) { String raw = response.body().string().trim(); handler.post(() -> { updateUi(raw); if(swipeRefreshDashboard!=null) swipeRefreshDashboard.setRefreshing(false); }); } } });
    }

    /**
     * Menu items are matched by their title text, so renaming an item means changing both the add
     * call and its comparison.
     */
    private void showSettingsMenu(View anchorView) { PopupMenu p = new PopupMenu(this, anchorView); p.getMenu().add("Wi-Fi Configuration"); p.getMenu().add("Activity Log"); p.getMenu().add("Device Manager"); p.getMenu().add("GSM Configuration"); p.getMenu().add("Logout"); p.setOnMenuItemClickListener(item -> { String t = item.getTitle().toString(); if (t.equals("Wi-Fi Configuration")) openActivity(WifiConfigActivity.class); else if (t.equals("Activity Log")) openActivity(HistoryActivity.class); else if(t.equals("Device Manager")) openActivity(DevicesActivity.class); else if(t.equals("GSM Configuration")) showGsmDialog(); else if (t.equals("Logout")) logout(); return true; }); p.show(); }
    /**
     * The typed text is sent as entered, with no validation.
     */
    private void showGsmDialog() { AlertDialog.Builder b = new AlertDialog.Builder(this); b.setTitle("GSM Alert Numbers"); final EditText input = new EditText(this); input.setHint("e.g. 9876543210"); b.setView(input); b.setPositiveButton("Save", (d,w) -> uploadGsmConfig(input.getText().toString())); b.show(); }
    /**
     * Only spaces and plus signs are escaped. After the server answers, a SYNC_GSM command
     * follows, and a failure is silent.
     */
    private void uploadGsmConfig(String csv) { String s = csv.replace(" ","%20").replace("+","%2B"); String url = BASE_URL + "?set_gsm=" + s + "&id=" + currentId; Request r = new Request.Builder().url(url).build(); client.newCall(r).enqueue(new Callback(){public void onFailure(Call c, IOException e){} public void onResponse(Call c, Response r){ r.close(); handler.post(()->Toast.makeText(MainActivity.this, "Numbers Saved", Toast.LENGTH_SHORT).show()); sendCommand("SYNC_GSM"); }}); }
    /**
     * Expects "key:value|key:value". Only items that split into exactly two pieces are stored, so
     * values containing a colon are dropped, and keys absent from the response keep their local
     * value. For example, "Z1:Door|WZ2:Garage" sets Z1 to Door and WZ2 to Garage.
     */
    private void syncNamesFromServer() { new Thread(() -> { try { String url = BASE_URL + "?get_names=true&id=" + currentId; Request req = new Request.Builder().url(url).build(); try (Response response = client.newCall(req).execute()) { if (response.body() != null) { String rawData = response.body().string(); String[] items = rawData.split("\\|"); SharedPreferences.Editor editor = namePrefs.edit(); for (String item : items) { String[] pair = item.split(":"); if (pair.length == 2) editor.putString(pair[0].trim(), pair[1]); } editor.apply(); } } } catch (Exception e) {} }).start(); }
    /**
     * Stops the poll chain, forgets the saved ID so the next start shows the login form, stops the
     * service and closes the screen.
     */
    private void logout() { handler.removeCallbacks(uiPollRunnable); mainPrefs.edit().remove("ID").apply(); stopService(new Intent(this, MonitorService.class)); finish(); }
    /**
     * Errors while starting the logo load are swallowed.
     */
    private void loadLogos() { try { if(imgLoginLogo!=null) Glide.with(this).load(LOGO_URL).into(imgLoginLogo); } catch(Exception e){} }
    /**
     * The text is saved as typed, including an empty string, then uploaded and followed by a
     * refetch so the card shows it.
     */
    private void showRenameDialog(int index, boolean isWired) { EditText input = new EditText(this); input.setHint("Name"); String t = isWired ? "Rename Wired Zone " + index : "Rename Sensor " + index; new AlertDialog.Builder(this).setTitle(t).setView(input).setPositiveButton("Save", (d,w) -> { String k = isWired ? "WZ"+index : "Z"+index; namePrefs.edit().putString(k, input.getText().toString()).apply(); uploadNamesToServer(); fetchDataForRefresh(); }).show(); }
    /**
     * Sends every entry of the name file in the same "key:value|" form that syncNamesFromServer
     * parses, with the whole string URL-encoded.
     */
    private void uploadNamesToServer() { StringBuilder sb = new StringBuilder(); Map<String,?> m = namePrefs.getAll(); for(Map.Entry<String,?> e : m.entrySet()) sb.append(e.getKey()).append(":").append(e.getValue()).append("|"); Request r = new Request.Builder().url(BASE_URL + "?set_names=" + Uri.encode(sb.toString()) + "&id=" + currentId).build(); client.newCall(r).enqueue(new Callback(){public void onFailure(Call c, IOException e){} public void onResponse(Call c, Response r){ r.close(); }}); }
    /**
     * Every screen opened from here receives the current hub ID as "ID".
     */
    private void openActivity(Class<?> c) { startActivity(new Intent(this, c).putExtra("ID", currentId)); }
    /**
     * INDEX is 1-based: wireless zones send 1 to 55 and wired zones 56 and 57.
     */
    private void openSensorDetail(int idx) { startActivity(new Intent(this, SensorDetailActivity.class).putExtra("INDEX", idx).putExtra("ID", currentId)); }
    private void showAlarmOverlay(String m) { if (layoutAlarmOverlay!=null) { layoutAlarmOverlay.setVisibility(View.VISIBLE); if(txtAlarmMsg!=null) txtAlarmMsg.setText(m); } }
    private void hideAlarmOverlay() { if(layoutAlarmOverlay!=null) layoutAlarmOverlay.setVisibility(View.GONE); }
    /**
     * Ends the poll chain and the pulse so neither keeps running after the activity is gone.
     */
    @Override protected void onDestroy() { super.onDestroy(); handler.removeCallbacks(uiPollRunnable); stopPulse(); }

    @Override protected void onResume() {
        super.onResume();
        // Registered on each resume and removed on each pause, so the overlay only reacts while
        // the screen is in front.
        IntentFilter alarmFilter = new IntentFilter("SHOW_ALARM_OVERLAY"); alarmFilter.addAction("HIDE_ALARM_OVERLAY");
        // From Android 13 the receiver is registered as not exported.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(alarmReceiver, alarmFilter, Context.RECEIVER_NOT_EXPORTED); else registerReceiver(alarmReceiver, alarmFilter);

        // --- Send PING on resume ---
        sendPingHandshake();

        // Resume fast polling if in dashboard
        if (!currentId.isEmpty() && layoutDashboard.getVisibility() == View.VISIBLE) {
            // Polling restarts only when a hub is set and the dashboard is showing.
            startUiPolling();
        }
    }

    /**
     * unregisterReceiver throws when the receiver is not registered, so that case is caught and
     * ignored.
     */
    @Override protected void onPause() { super.onPause(); try { unregisterReceiver(alarmReceiver); } catch (Exception e) {} handler.removeCallbacks(uiPollRunnable); }

    /**
     * One wireless zone's reading for sorting. Zones that are open or latched sort first, then
     * newer lastActive before older, then lower index. For example, zone 3 latched at 2000, zone 1
     * latched at 1000 and quiet zone 0 sort as 3, 1, 0.
     */
    private static class SensorItem implements Comparable<SensorItem> { int index; boolean isOpen, isLatched; long lastActive; public SensorItem(int i, boolean o, boolean l, long a) { index = i; isOpen = o; isLatched = l; lastActive = a; } @Override public int compareTo(SensorItem o) { boolean thisAlert = isOpen || isLatched; boolean otherAlert = o.isOpen || o.isLatched; if (thisAlert && !otherAlert) return -1; if (!thisAlert && otherAlert) return 1; if (lastActive != o.lastActive) { return Long.compare(o.lastActive, lastActive); } return Integer.compare(index, o.index); } }
}
