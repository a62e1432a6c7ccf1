package com.example.smarthomesecurity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Receives the broadcast MonitorService sends from onDestroy and starts the service again. The
 * intent carries no ID, so the service takes the saved hub ID from SmartHomePrefs; after logout
 * there is none, and the service stays stopped.
 */
public class RestartBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context.getSharedPreferences("SmartHomePrefs", Context.MODE_PRIVATE).getString("ID", "").isEmpty()) return;
        Intent service = new Intent(context, MonitorService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(service);
        else context.startService(service);
    }
}
