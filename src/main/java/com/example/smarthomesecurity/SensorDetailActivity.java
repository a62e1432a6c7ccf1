/*
 * Shows one zone of a hub: its stored name and icon, its open/closed state, its bypass switch and
 * the hub log lines that mention it. The hub id and zone index come from the launching intent, and
 * the hub id falls back to the saved "ID" preference. onCreate loads the local name and icon, then
 * starts two independent requests, one for the status line and one for the log text. Network
 * callbacks run on OkHttp threads and pass all view and shared-state changes to the main-thread
 * handler. The isInitialLoad flag gates the switch listener, so programmatic setChecked calls are
 * not sent to the hub as user changes.
 */
package com.example.smarthomesecurity;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.Locale;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SensorDetailActivity extends AppCompatActivity {

    private TextView txtSensorName, txtCurrentState, txtLogs, txtSensorEmoji;
    private Switch switchBypass;
    private ImageView imgSensorIcon, btnEditIcon;
    private String deviceId;
    /**
     * Zone number, 1-based; defaults to 1 when the intent carries no "INDEX" extra.
     */
    private int sensorIndex = 1;
    /** Where this zone's name and icon are kept, and its name until one is set. */
    private String key, label;
    /**
     * One client per screen; every request here is asynchronous via enqueue.
     */
    private OkHttpClient client = new OkHttpClient();
    /**
     * Posts callback work to the main thread, where views and the bypass array are updated.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private SharedPreferences namePrefs, iconPrefs;

    /**
     * One bypass flag per zone, 0-based, so zone N lives at index N-1 and sensorIndex must
     * stay within 1..57 (56 and 57 are the wired zones).
     */
    private boolean[] currentBypassState = new boolean[57];
    /**
     * While true, the checked-change listener ignores switch changes; it starts true so nothing is
     * sent before the hub's flags arrive.
     */
    private boolean isInitialLoad = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_detail);

        deviceId = getIntent().getStringExtra("ID");
        if (deviceId == null || deviceId.isEmpty()) {
            // Fallback hub id; "UNKNOWN" is then used both in the request URLs and in the
            // preference-file names below.
            SharedPreferences mainPrefs = getSharedPreferences("SmartHomePrefs", MODE_PRIVATE);
            deviceId = mainPrefs.getString("ID", "UNKNOWN");
        }

        sensorIndex = getIntent().getIntExtra("INDEX", 1);

        // Preference files are per hub, so the same zone number on two hubs keeps separate names
        // and icons.
        namePrefs = getSharedPreferences("SmartHomeNames_" + deviceId, MODE_PRIVATE);
        iconPrefs = getSharedPreferences("SmartHomeIcons_" + deviceId, MODE_PRIVATE);

        txtSensorName = findViewById(R.id.txtSensorName);
        txtCurrentState = findViewById(R.id.txtCurrentState);
        txtLogs = findViewById(R.id.txtLogs);
        imgSensorIcon = findViewById(R.id.imgSensorIcon);
        txtSensorEmoji = findViewById(R.id.txtSensorEmoji);
        btnEditIcon = findViewById(R.id.btnEditIcon);
        switchBypass = findViewById(R.id.switchBypass);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        // Names and icons share the key "Z" + index but live in separate preference files; the
        // dashboard keeps wired zones 56 and 57 as "WZ1"/"WZ2", named "Wired Zone n".
        key = sensorIndex >= 56 ? "WZ" + (sensorIndex - 55) : "Z" + sensorIndex;
        // For example, index 57 gives key "WZ2" and label "Wired Zone 2", and index 3 gives "Z3"
        // and "Sensor 3".
        label = sensorIndex >= 56 ? "Wired Zone " + (sensorIndex - 55) : "Sensor " + sensorIndex;
        String name = namePrefs.getString(key, label);
        txtSensorName.setText(name);

        loadIcon();

        btnEditIcon.setOnClickListener(v -> showIconPicker());

        // Registered before the first fetch; while isInitialLoad is still true, a tap on the
        // switch changes only the view, not the hub.
        switchBypass.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!isInitialLoad) toggleBypass(isChecked);
        });

        // Both requests run in parallel and update different views, so their arrival order does
        // not matter.
        fetchSensorStatus();
        fetchLogs();
    }

    /**
     * Chooses between the image view and the emoji text view by the stored code, and leaves
     * exactly one of them visible.
     */
    private void loadIcon() {
        String iconCode = iconPrefs.getString(key, "ic_default");
        if (iconCode.startsWith("emoji:")) {
            imgSensorIcon.setVisibility(View.GONE);
            txtSensorEmoji.setVisibility(View.VISIBLE);
            // Strips the six-character "emoji:" prefix, so a stored "emoji:" plus an emoji shows
            // just the emoji.
            txtSensorEmoji.setText(iconCode.substring(6));
        } else {
            imgSensorIcon.setVisibility(View.VISIBLE);
            txtSensorEmoji.setVisibility(View.GONE);
            // Any non-emoji code, including the default "ic_default", is resolved through
            // getIconResource.
            imgSensorIcon.setImageResource(getIconResource(iconCode));
        }
    }

    private void showIconPicker() {
        String[] options = {
                "Generic Sensor", "Motion Sensor", "Wireless Sensor",
                "Door Sensor", "Window Sensor",
                "Safe Sensor", "Drawer Sensor",
                "Custom Emoji \ud83d\ude03"
        };

        // Must stay index-aligned with options, because the dialog passes the tapped row's
        // position as which.
        String[] codes = {
                "ic_default", "ic_motion", "ic_wireless",
                "ic_door", "ic_window",
                "ic_safe", "ic_drawer",
                "emoji"
        };

        new AlertDialog.Builder(this)
                .setTitle("Select Sensor Icon")
                .setItems(options, (dialog, which) -> {
                    // The "emoji" entry opens a second dialog instead of saving, since the emoji
                    // text is not yet known.
                    if (codes[which].equals("emoji")) {
                        showEmojiInputDialog();
                    } else {
                        saveIconCode(codes[which]);
                    }
                })
                .show();
    }

    private void showEmojiInputDialog() {
        EditText input = new EditText(this);
        input.setHint("Type or paste an Emoji (e.g. \ud83d\udea8)");
        new AlertDialog.Builder(this)
                .setTitle("Set Custom Emoji")
                .setView(input)
                .setPositiveButton("Save", (dialog, which) -> {
                    String emoji = input.getText().toString().trim();
                    // Blank or whitespace-only input is dropped, leaving the previous icon in
                    // place.
                    if (!emoji.isEmpty()) {
                        saveIconCode("emoji:" + emoji);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Saves under the same key the name uses, but in the icon file, then redraws at once.
     */
    private void saveIconCode(String code) {
        iconPrefs.edit().putString(key, code).apply();
        loadIcon();
    }

    /**
     * Codes outside the six named ones, "ic_default" included, map to a platform drawable.
     */
    public static int getIconResource(String code) {
        switch (code) {
            case "ic_motion": return R.drawable.ic_motion;
            case "ic_wireless": return R.drawable.ic_wireless;
            case "ic_door": return R.drawable.ic_door;
            case "ic_window": return R.drawable.ic_window;
            case "ic_safe": return R.drawable.ic_safe;
            case "ic_drawer": return R.drawable.ic_drawer;
            default: return android.R.drawable.ic_menu_crop;
        }
    }

    /**
     * Expects a '|'-separated payload: chunk 0 is a comma list of status fields followed by one
     * flag per zone, and chunk 2 may hold the bypass flags.
     */
    private void fetchSensorStatus() {
        Request request = new Request.Builder()
                .url("https://hub-control.example/webapp_control.php?device=read&id=" + deviceId)
                .build();

        client.newCall(request).enqueue(new Callback() {
            // A failed read leaves the screen unchanged; if the flags never arrive, isInitialLoad
            // stays true and switch taps are not sent.
            @Override
            public void onFailure(Call call, IOException e) { }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() == null) return;

                // string() reads the whole body, and the trim keeps a trailing newline out of the
                // last field.
                String rawPayload = response.body().string().trim();
                String[] chunks = rawPayload.split("\\|");

                // Third chunk carries the bypass flags as "B:" followed by a comma-separated list
                if (chunks.length > 2 && chunks[2].startsWith("B:")) {
                    String bypassCsv = chunks[2].substring(2);
                    String[] bypassParts = bypassCsv.split(",");
                    // Entries past 57 are ignored; missing entries keep their previous value,
                    // which starts as false.
                    for (int i = 0; i < bypassParts.length && i < 57; i++) {
                        currentBypassState[i] = bypassParts[i].equals("1");
                    }
                    // The flags are known now, so a tap may send them even if the rest is short.
                    handler.post(() -> isInitialLoad = false);
                }

                String[] parts = chunks[0].split(",");
                // Fewer than nine fields counts as an incomplete status line, and the state is not
                // shown.
                if (parts.length < 9) return;

                // Sensor states follow the first four status fields
                int dataIndex = 4 + sensorIndex;
                // For example, sensorIndex 1 reads parts[5] and zone 56 reads parts[60]; a shorter
                // list leaves the state unshown.
                if (dataIndex >= parts.length) return;

                boolean isOpen = parts[dataIndex].equals("1");

                // The switch is set with isInitialLoad raised around it, so the listener does not
                // send the server's own value back as a change.
                handler.post(() -> {
                    updateStatusUi(isOpen);
                    isInitialLoad = true;
                    switchBypass.setChecked(currentBypassState[sensorIndex - 1]);
                    isInitialLoad = false;
                });
            }
        });
    }

    /**
     * Fire-and-forget: the message is URL-encoded, failures are ignored, and the response is
     * closed unread.
     */
    private void sendLogToServer(String msg) {
        if (deviceId.isEmpty()) return;
        String url = "https://hub-control.example/webapp_control.php?log=" + Uri.encode(msg) + "&id=" + deviceId;
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {}
            @Override public void onResponse(Call call, Response response) { response.close(); }
        });
    }

    /**
     * Called only from the switch listener, on the main thread, after a user change.
     */
    private void toggleBypass(boolean isBypassed) {
        // Local state changes before the request and goes back if the request fails.
        currentBypassState[sensorIndex - 1] = isBypassed;

        StringBuilder sb = new StringBuilder();
        // The full list of 57 flags is always sent, e.g. only sensor 2 bypassed gives "0,1,0,…,0",
        // so every other sensor's flag is overwritten with this screen's copy.
        for (int i = 0; i < 57; i++) {
            if (i > 0) sb.append(",");
            sb.append(currentBypassState[i] ? "1" : "0");
        }

        // The flag list holds only digits and commas, so it goes into the query unencoded.
        String url = "https://hub-control.example/webapp_control.php?set_bypass=" + sb.toString() + "&id=" + deviceId;
        Request request = new Request.Builder().url(url).build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Reverts both the array entry and the switch, again with isInitialLoad raised so
                // the revert is not sent as a new toggle.
                handler.post(() -> {
                    Toast.makeText(SensorDetailActivity.this, "Network Error", Toast.LENGTH_SHORT).show();
                    currentBypassState[sensorIndex - 1] = !isBypassed;
                    isInitialLoad = true;
                    switchBypass.setChecked(!isBypassed);
                    isInitialLoad = false;
                });
            }
            @Override
            public void onResponse(Call call, Response response) {
                response.close();
                // A non-2xx reply takes the same rollback path as a network error, with the status
                // code in the exception message.
                if (!response.isSuccessful()) { onFailure(call, new IOException("HTTP " + response.code())); return; }
                handler.post(() -> Toast.makeText(SensorDetailActivity.this, isBypassed ? "Sensor Bypassed" : "Sensor Active", Toast.LENGTH_SHORT).show());
            }
        });

        // The log line is sent right after the request is enqueued, without waiting for the bypass
        // result, so it is logged even if that request later fails.
        SharedPreferences userPrefs = getSharedPreferences("UserProfile", MODE_PRIVATE);
        String userName = userPrefs.getString("NAME", "App User");
        // An empty stored name falls back to the same default as a missing one.
        if (userName.isEmpty()) userName = "App User";

        String actionText = isBypassed ? " BYPASSED by " : " ACTIVATED by ";
        // Produces text such as "Sensor 3 BYPASSED by App User"; it uses label here, not the
        // custom name.
        sendLogToServer(label + actionText + userName);
    }

    /**
     * Red means open and green means closed; the colour filter tints only the image view, not an
     * emoji.
     */
    private void updateStatusUi(boolean isOpen) {
        if (isOpen) {
            txtCurrentState.setText("Status: OPEN / ALERT");
            txtCurrentState.setTextColor(Color.parseColor("#DC2626"));
            imgSensorIcon.setColorFilter(Color.parseColor("#DC2626"));
        } else {
            txtCurrentState.setText("Status: CLOSED / SAFE");
            txtCurrentState.setTextColor(Color.parseColor("#059669"));
            imgSensorIcon.setColorFilter(Color.parseColor("#059669"));
        }
    }

    private void fetchLogs() {
        txtLogs.setText("Loading history...");
        Request request = new Request.Builder().url("https://hub-control.example/webapp_control.php?get_logs=true&id=" + deviceId).build();
        client.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) { handler.post(() -> txtLogs.setText("Network Error.")); }
            @Override public void onResponse(Call call, Response response) throws IOException {
                // A missing body leaves "Loading history..." on screen; an empty body is handled
                // in processLogs.
                if (response.body() != null) {
                    String rawData = response.body().string();
                    handler.post(() -> processLogs(rawData));
                }
            }
        });
    }

    /**
     * Keeps only the log lines that mention this zone, in server order, each with a bullet and
     * followed by a blank line.
     */
    private void processLogs(String rawData) {
        if (rawData == null || rawData.trim().isEmpty()) {
            txtLogs.setText("No logs found on server for Hub ID: " + deviceId);
            return;
        }

        // Splits on both HTML <br> tags and newlines.
        String[] lines = rawData.split("(<br>|\\n)");
        StringBuilder filteredLogs = new StringBuilder();

        String currentName = namePrefs.getString(key, label);
        boolean found = false;
        // Matching is case-insensitive and covers several spellings plus the user's custom name;
        // a term must not run on into a longer number, and "Zone n" is not "Wired Zone n".
        String[] searchTerms = {"Sensor " + sensorIndex, "Sensor" + sensorIndex, "Zone " + sensorIndex, "Z" + sensorIndex, label, currentName};
        Pattern[] patterns = new Pattern[searchTerms.length];
        // Terms are lowercased and quoted before compiling, and each line is lowercased before
        // matching, so "SENSOR 4 OPEN" matches zone 4's "sensor 4".
        for (int i = 0; i < patterns.length; i++) patterns[i] = Pattern.compile("(?<!wired )" + Pattern.quote(searchTerms[i].toLowerCase(Locale.ROOT)) + "(?!\\d)");

        for (String line : lines) {
            String cleanLine = line.trim();
            if (cleanLine.isEmpty()) continue;
            for (Pattern term : patterns) {
                if (term.matcher(cleanLine.toLowerCase(Locale.ROOT)).find()) {
                    filteredLogs.append("\u2022 ").append(cleanLine).append("\n\n");
                    found = true;
                    // A line is added only once, even if several terms match it.
                    break;
                }
            }
        }

        if (found) {
            txtLogs.setText(filteredLogs.toString());
        } else {
            // Shown when no line matched, and names the custom name if one was set.
            txtLogs.setText("No recent activity found for \"" + currentName + "\".\n(Connected to Hub: " + deviceId + ")");
        }
    }
}
