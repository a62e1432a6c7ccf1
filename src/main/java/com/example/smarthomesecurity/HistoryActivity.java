/*
 * Fetches one hub's activity log over HTTP and shows it as a list of cards. onCreate resolves the
 * hub ID, wires the RecyclerView and the swipe gesture, then calls fetchLogs. fetchLogs runs the
 * request off the main thread and passes the body through the main-thread handler to showLogs.
 * showLogs rebuilds the shared logs list and tells LogAdapter to redraw. A swipe repeats the same
 * path, and both the success and failure paths end by stopping the refresh spinner.
 */
package com.example.smarthomesecurity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Lists the hub's activity log, one "time - message" line a card. */
public class HistoryActivity extends AppCompatActivity {

    private OkHttpClient client = new OkHttpClient();
    /**
     * OkHttp runs its callbacks on a worker thread, so every view change is posted through this
     * main-looper handler.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private String deviceId;
    /**
     * Each entry is a two-element {time, message} pair; showLogs is the only writer and LogAdapter
     * reads it by position, both on the main thread.
     */
    private final List<String[]> logs = new ArrayList<>();
    private final LogAdapter adapter = new LogAdapter();
    private TextView txtEmptyLogs;
    private SwipeRefreshLayout swipeRefreshHistory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        deviceId = getIntent().getStringExtra("ID");
        // An intent without ID falls back to the saved hub; with neither, the ID is empty and the
        // request goes out with a bare id= parameter.
        if (deviceId == null) deviceId = getSharedPreferences("SmartHomePrefs", MODE_PRIVATE).getString("ID", "");

        txtEmptyLogs = findViewById(R.id.txtEmptyLogs);
        swipeRefreshHistory = findViewById(R.id.swipeRefreshHistory);
        RecyclerView recyclerLogs = findViewById(R.id.recyclerLogs);
        recyclerLogs.setLayoutManager(new LinearLayoutManager(this));
        recyclerLogs.setAdapter(adapter);

        swipeRefreshHistory.setOnRefreshListener(this::fetchLogs);
        fetchLogs();
    }

    private void fetchLogs() {
        Request request = new Request.Builder().url("https://hub-control.example/webapp_control.php?get_logs=true&id=" + deviceId).build();
        client.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                // The spinner is stopped here too, otherwise a failed swipe would leave it
                // spinning.
                handler.post(() -> { swipeRefreshHistory.setRefreshing(false); Toast.makeText(HistoryActivity.this, "Network Error", Toast.LENGTH_SHORT).show(); });
            }
            @Override public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the worker thread because string() reads from the network; a
                // missing body becomes an empty string, which ends up showing the empty-list text.
                String raw = response.body() != null ? response.body().string() : "";
                handler.post(() -> showLogs(raw));
            }
        });
    }

    private void showLogs(String raw) {
        // Clearing first makes each fetch replace the list rather than append to it, so repeated
        // swipes never duplicate entries.
        logs.clear();
        // Lines may be separated by "<br>" or a newline, as SensorDetailActivity reads them.
        for (String line : raw.split("(<br>|\\n)")) {
            line = line.trim();
            if (line.isEmpty()) continue;
            int sep = line.indexOf(" - ");
            // Only the first " - " splits, so "10:02 - Door - Back" gives time "10:02" and message
            // "Door - Back"; a line without the separator keeps an empty time and the whole line
            // as its message.
            logs.add(sep < 0 ? new String[]{"", line} : new String[]{line.substring(0, sep), line.substring(sep + 3)});
        }
        adapter.notifyDataSetChanged();
        txtEmptyLogs.setVisibility(logs.isEmpty() ? View.VISIBLE : View.GONE);
        swipeRefreshHistory.setRefreshing(false);
    }

    private class LogAdapter extends RecyclerView.Adapter<LogAdapter.Holder> {
        class Holder extends RecyclerView.ViewHolder {
            final TextView time, message;
            Holder(View v) { super(v); time = v.findViewById(R.id.txtLogTime); message = v.findViewById(R.id.txtLogMessage); }
        }

        @NonNull @Override public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_log_card, parent, false));
        }

        @Override public void onBindViewHolder(@NonNull Holder h, int position) {
            h.time.setText(logs.get(position)[0]);
            h.message.setText(logs.get(position)[1]);
        }

        @Override public int getItemCount() { return logs.size(); }
    }
}
