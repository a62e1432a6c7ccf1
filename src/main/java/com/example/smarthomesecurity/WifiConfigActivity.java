/*
 * Hands the hub its home Wi-Fi credentials over the hub's own access point, and can also ask the
 * cloud server to wipe the hub. On start it shows a two-minute countdown and, once permissions are
 * in place, requests a Wi-Fi network without internet capability. When such a network appears, the
 * whole process is bound to it. Pressing save repeats that request carrying the credentials, which
 * are then sent by HTTP GET to the hub's local address. The process binding is cleared before the
 * cloud reset, after a successful save and in onDestroy. UI changes from network and OkHttp
 * callbacks go through a main-thread Handler.
 */
package com.example.smarthomesecurity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WifiConfigActivity extends AppCompatActivity {

    // --- TIMEOUTS SET TO 15 SECONDS (15000ms) ---
    private OkHttpClient localClient = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();

    /**
     * Plain client for the cloud reset. It is used only after the process binding to the hub
     * network has been released.
     */
    private OkHttpClient cloudClient = new OkHttpClient();
    private Handler handler = new Handler(Looper.getMainLooper());

    private EditText inpSsid, inpPass;
    private Button btnSave, btnFactoryReset;
    private String deviceId;
    private ConnectivityManager.NetworkCallback networkCallback;

    private TextView txtConnectionStatus, txtTimer;
    private CountDownTimer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.activity_wifi_config);

            deviceId = getIntent().getStringExtra("ID");
            // The device ID comes first from the launching intent, then from the stored "ID"
            // preference, and finally falls back to SEC_DEVICE_01.
            if (deviceId == null) deviceId = getSharedPreferences("SmartHomePrefs", MODE_PRIVATE).getString("ID", "SEC_DEVICE_01");

            inpSsid = findViewById(R.id.inpSsid);
            inpPass = findViewById(R.id.inpPass);
            btnSave = findViewById(R.id.btnSaveWifi);
            btnFactoryReset = findViewById(R.id.btnFactoryReset);
            txtConnectionStatus = findViewById(R.id.txtConnectionStatus);
            txtTimer = findViewById(R.id.txtTimer);

            txtConnectionStatus.setText("Scanning for Hub Wi-Fi...");
            txtConnectionStatus.setTextColor(Color.parseColor("#FF9800")); // Orange
            // A 120000 ms countdown is two minutes, shown as mm:ss by startTimer.
            startTimer(120000);

            if (checkPermissions()) {
                // This first request only binds to the hub network and updates the status, because
                // shouldSend is false and nothing is sent.
                forceWifiUsageAndSend(null, null, false);
            }

            btnSave.setOnClickListener(v -> {
                String ssid = inpSsid.getText().toString().trim();
                String pass = inpPass.getText().toString().trim();

                if (ssid.isEmpty()) {
                    Toast.makeText(this, "Enter Wi-Fi Name", Toast.LENGTH_SHORT).show();
                    return;
                }
                // A fresh network request carries the credentials, and they are sent only once
                // onAvailable fires for a matching network.
                forceWifiUsageAndSend(ssid, pass, true);
            });

            btnFactoryReset.setOnClickListener(v -> {
                new AlertDialog.Builder(this)
                        .setTitle("Factory Reset Hub")
                        .setMessage("This will wipe all Sensors, Remotes, and Wi-Fi settings from the Hub. You need Internet access. Are you sure?")
                        .setPositiveButton("YES, WIPE", (dialog, which) -> {
                            // The process is unbound from the hub access point first, so the cloud
                            // request can reach the internet.
                            releaseNetworkBinding();
                            sendCloudReset();
                        })
                        .setNegativeButton("Cancel", null)
                        .show();
            });

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Startup Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private boolean checkPermissions() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.CHANGE_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            // Request code 102 is the value onRequestPermissionsResult checks before retrying the
            // network request.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 102);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is examined, because only one permission is requested.
        if (requestCode == 102 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            forceWifiUsageAndSend(null, null, false);
        } else {
            Toast.makeText(this, "Location permission required for Wi-Fi scanning", Toast.LENGTH_LONG).show();
        }
    }

    private void startTimer(long durationMillis) {
        // Any running countdown is cancelled, so two timers never write to the same views.
        if (timer != null) timer.cancel();
        timer = new CountDownTimer(durationMillis, 1000) {
            public void onTick(long millisUntilFinished) {
                // The remaining milliseconds become whole seconds, then minutes and seconds. For
                // example, 95000 ms gives 95 s, shown as 01:35.
                txtTimer.setText(String.format("%02d:%02d", (millisUntilFinished / 1000) / 60, (millisUntilFinished / 1000) % 60));
                if (millisUntilFinished < 30000) txtTimer.setTextColor(Color.RED);
                else txtTimer.setTextColor(Color.parseColor("#2196F3"));
            }
            public void onFinish() {
                txtTimer.setText("00:00");
                txtConnectionStatus.setText("TIMEOUT - REBOOTING");
                txtConnectionStatus.setTextColor(Color.RED);
            }
        }.start();
    }

    private void forceWifiUsageAndSend(String ssid, String pass, boolean shouldSend) {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            // Removing the internet requirement lets the request match the hub's access point,
            // which has no internet uplink.
            builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);

            // Each call replaces the previous callback, so only one network request stays
            // registered.
            if (networkCallback != null) {
                try { cm.unregisterNetworkCallback(networkCallback); } catch (Exception ignore) {}
            }

            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    handler.post(() -> {
                        txtConnectionStatus.setText("CONNECTED TO HUB");
                        txtConnectionStatus.setTextColor(Color.parseColor("#4CAF50"));
                    });

                    cm.bindProcessToNetwork(network);

                    if (shouldSend) {
                        // The ssid and pass captured from this call are sent on the main thread
                        // after the binding.
                        handler.post(() -> sendLocalConfig(ssid, pass));
                    }
                }

                @Override
                public void onLost(Network network) {
                    handler.post(() -> {
                        txtConnectionStatus.setText("WAITING FOR CONNECTION...");
                        txtConnectionStatus.setTextColor(Color.RED);
                    });
                }

                @Override
                public void onUnavailable() {
                    handler.post(() -> {
                        txtConnectionStatus.setText("Hub Wi-Fi Not Found");
                        txtConnectionStatus.setTextColor(Color.RED);
                    });
                }
            };

            // If no matching network appears within 15000 ms, onUnavailable fires and the status
            // shows that the hub was not found.
            cm.requestNetwork(builder.build(), networkCallback, 15000);

        } catch (SecurityException e) {
            txtConnectionStatus.setText("Permission Error");
            Toast.makeText(this, "Missing Permissions! Check AndroidManifest.", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        } catch (Exception e) {
            txtConnectionStatus.setText("Network Error");
            Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void releaseNetworkBinding() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Passing null to bindProcessToNetwork restores the default routing for the process.
        if (cm != null) cm.bindProcessToNetwork(null);

        if (networkCallback != null) {
            try {
                if (cm != null) cm.unregisterNetworkCallback(networkCallback);
            } catch (Exception ignore) {}
            // Clearing the field keeps a later release or replacement from unregistering the same
            // callback twice.
            networkCallback = null;
        }
    }

    private void sendLocalConfig(String ssid, String pass) {
        // Query parameters are encoded so '&', '#' or '+' in the credentials survive
        HttpUrl url = new HttpUrl.Builder()
                .scheme("http")
                .host("192.168.4.1")
                .addPathSegment("save")
                .addQueryParameter("ssid", ssid)
                .addQueryParameter("pass", pass)
                .build();

        // No body is set, so this is a GET with the credentials in the query string.
        Request request = new Request.Builder().url(url).build();

        handler.post(() -> Toast.makeText(this, "Sending credentials...", Toast.LENGTH_SHORT).show());

        localClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.post(() -> {
                    Toast.makeText(WifiConfigActivity.this, "Failed. Connect to 'HomeHub-Setup' Wi-Fi first.", Toast.LENGTH_LONG).show();
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
                // Error statuses are routed to onFailure, so the user sees the same failure toast
                // as for a network error.
                if (!response.isSuccessful()) { onFailure(call, new IOException("HTTP " + response.code())); return; }
                handler.post(() -> {
                    Toast.makeText(WifiConfigActivity.this, "Saved! Hub Rebooting...", Toast.LENGTH_LONG).show();
                    // The binding is dropped before finishing, so the process does not remain tied
                    // to the hub's access point after the hub reboots.
                    releaseNetworkBinding();
                    finish();
                });
            }
        });
    }

    private void sendCloudReset() {
        // The device ID resolved in onCreate is appended as the id query parameter.
        String url = "https://hub-service.example/webapp_control.php?action=RESET_WIFI&id=" + deviceId;
        Request request = new Request.Builder().url(url).build();
        Toast.makeText(this, "Sending Reset Command...", Toast.LENGTH_SHORT).show();

        cloudClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) { handler.post(() -> Toast.makeText(WifiConfigActivity.this, "Failed. Need Internet.", Toast.LENGTH_SHORT).show()); }
            @Override
            public void onResponse(Call c, Response r) {
                r.close();
                // Any HTTP response, whatever its status, counts as the command being sent. Only
                // transport failures show the failure toast.
                handler.post(() -> { Toast.makeText(WifiConfigActivity.this, "Reset Command Sent!", Toast.LENGTH_LONG).show(); finish(); });
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops ticks from touching destroyed views, and releasing the binding returns
        // the process to normal networking.
        if (timer != null) timer.cancel();
        releaseNetworkBinding();
    }
}
