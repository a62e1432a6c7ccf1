/*
 * Runs a foreground service that polls a hub endpoint about every three seconds on a background
 * thread, keeps a status notification current, and turns changes in the hub's arm state and four
 * zone flags into activity notifications and a latched, looping alarm with a full-screen screen.
 * onStartCommand takes the hub id from the intent or from saved preferences, resets the tracked
 * state when the id changes, and starts the poll thread if none is running. pollServer splits each
 * "csv|status" reply, passes the status to updatePersistentNotification, and passes the fields to
 * processLogic, which compares them with the previous reading. Alarm state is shared through
 * isAlarmRinging, mediaPlayer and the IS_ALARMING preference, and stopAllAlarms clears it on
 * disarm, on a hub switch and on destroy.
 */
package com.example.smarthomesecurity;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MonitorService extends Service {

    /**
     * Each poll appends device=read, the hub id and a timestamp to this endpoint.
     */
    private static final String BASE_URL = "https://hub-control.example/webapp_control.php";
    /**
     * On Android O and later a channel's importance and sound are fixed once it is created, so
     * these ids must change for new channel settings to take effect.
     */
    private static final String CHANNEL_BG = "SecBG_Final_V800";
    private static final String CHANNEL_ALARM = "SecAlarm_Critical_V800";
    private static final String CHANNEL_ACTIVITY = "SecActivity_V800";
    /**
     * The foreground notification and the later status updates share this id, so each update
     * replaces the one startForeground posted.
     */
    private static final int NOTIF_FG_ID = 1;
    /**
     * Serves as the alarm notification's id, the id cancelled in stopAllAlarms, and the request
     * code of the full-screen PendingIntent.
     */
    private static final int NOTIF_ALARM_ID = 9999;

    /**
     * Stays empty until an id arrives, and polling does not start while it is empty.
     */
    private String deviceId = "";
    private boolean isRunning = false;
    private OkHttpClient client;
    private PowerManager.WakeLock wakeLock;
    
    /**
     * Replaced in onStartCommand by the per-hub names file once a hub id is known.
     */
    private SharedPreferences namePrefs;
    private SharedPreferences settingsPrefs;
    private SharedPreferences alarmPrefs;
    private SharedPreferences hubPrefs;

    private MediaPlayer mediaPlayer;
    /**
     * The alarm latch: while it is true, new triggers do not restart the alarm.
     */
    private boolean isAlarmRinging = false;

    /**
     * Holds one "0"/"1" flag per zone from the previous reading, so that processLogic can spot
     * zones that have just opened.
     */
    private String[] lastZoneState = {"0", "0", "0", "0"}; 
    private String lastSysState = "0";
    /**
     * The first reading after start or after a hub switch only sets the baseline and raises no
     * events.
     */
    private boolean isFirstRun = true;
    
    /**
     * Holds the last status text posted, so that a poll with an unchanged status does not repost
     * the notification.
     */
    private String lastNotifText = "";

    @Override
    public void onCreate() {
        super.onCreate();
        client = new OkHttpClient();
        namePrefs = getSharedPreferences("SmartHomeNames", MODE_PRIVATE);
        settingsPrefs = getSharedPreferences("SmartHomeSettings", MODE_PRIVATE);
        alarmPrefs = getSharedPreferences("SmartHomeAlarm", MODE_PRIVATE);
        hubPrefs = getSharedPreferences("SmartHomeHubs", MODE_PRIVATE);
        
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SecMonitor::Wake");
            // The timeout is 60*60*1000 = 3,600,000 ms, one hour. After that the lock lapses by
            // itself, and onDestroy releases it only if it is still held.
            wakeLock.acquire(60*60*1000L); 
        }
        createChannels();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "STOP_SOUND".equals(intent.getAction())) {
            // The sound stops but the latch stays until the hub disarms, so a hub still in breach
            // doesn't ring again on the next poll.
            boolean latched = isAlarmRinging;
            stopAllAlarms();
            isAlarmRinging = latched;
            return START_STICKY;
        }

        String incomingId = "";
        // An id in the intent wins; a restart with a null intent falls back to the id saved in
        // SmartHomePrefs.
        if (intent != null && intent.hasExtra("ID")) {
            incomingId = intent.getStringExtra("ID");
        } else {
            incomingId = getSharedPreferences("SmartHomePrefs", MODE_PRIVATE).getString("ID", "");
        }

        if (incomingId != null && !incomingId.isEmpty()) {
            // Switching hubs resets the baseline, so the new hub's first reading is not read as a
            // set of changes, and it silences any alarm left over from the old hub.
            if (!incomingId.equals(this.deviceId)) {
                this.deviceId = incomingId;
                // Names are kept per hub, as MainActivity and DevicesActivity keep them.
                namePrefs = getSharedPreferences("SmartHomeNames_" + deviceId, MODE_PRIVATE);
                this.isFirstRun = true;
                stopAllAlarms();
                this.lastSysState = "0";
                this.lastZoneState = new String[]{"0","0","0","0"};
            }
        }

        String hubName = getHubName(deviceId);
        Intent appIntent = new Intent(this, AppLockActivity.class);
        appIntent.putExtra("TARGET_ID", deviceId);
        
        // Request code 0 is shared with the status notification's PendingIntent, and
        // FLAG_UPDATE_CURRENT makes the newest TARGET_ID apply to both.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, appIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_BG)
                .setContentTitle(hubName + " Security")
                .setContentText("Syncing with Hub...")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
        
        try {
            // If the service cannot enter the foreground, it stops itself rather than run in the
            // background.
            startForeground(NOTIF_FG_ID, notification);
        } catch (Exception e) { stopSelf(); }
        // The syncing text now stands in the status notification, so the next poll posts the
        // status again, for the same hub or a new one.
        lastNotifText = "";

        // A later start with another id only changes deviceId, which the running loop picks up
        // when it builds its next URL.
        if (!isRunning && deviceId != null && !deviceId.isEmpty()) {
            isRunning = true;
            new Thread(this::pollServer).start();
        }
        return START_STICKY;
    }

    private void pollServer() {
        // Loops until onDestroy clears isRunning. Each pass takes the request time plus the
        // three-second sleep.
        while (isRunning) {
            try {
                // The timestamp makes every URL distinct.
                String url = BASE_URL + "?device=read&id=" + deviceId + "&t=" + System.currentTimeMillis();
                Request request = new Request.Builder().url(url).build();
                
                try (Response response = client.newCall(request).execute()) {
                    if (response.body() != null) {
                        String fullResponse = response.body().string().trim();
                        // For example "1,a,b,c,Remote 2,0,1,0,0|ONLINE" gives csv "1,a,b,c,Remote
                        // 2,0,1,0,0" and status "ONLINE". A reply without "|" is treated as
                        // OFFLINE.
                        String[] chunks = fullResponse.split("\\|");
                        String csv = chunks[0];
                        String onlineStatus = (chunks.length > 1) ? chunks[1] : "OFFLINE";

                        String[] parts = csv.split(",");
                        
                        if (parts.length >= 5) {
                            // 1. Update Visuals
                            updatePersistentNotification(parts[0], onlineStatus);

                            // 2. Logic is The Only Thing for Alarming/Sounds
                            String source = parts[4]; // Column 5 says WHO triggered it
                            processLogic(parts, source);
                        } else {
                             // With fewer than five fields, processLogic is skipped and the
                             // baseline stays as it was.
                             updatePersistentNotification("0", onlineStatus);
                        }
                    }
                }
            } catch (Exception e) {
                // Any network or parsing failure shows the hub as offline, and the alarm state is
                // left as it is.
                updatePersistentNotification("0", "OFFLINE");
            }
            try { Thread.sleep(3000); } catch (InterruptedException ignored) {}
        }
    }

    private void updatePersistentNotification(String sysState, String onlineStatus) {
        String hubName = getHubName(deviceId);
        String newText;
        
        // While online, "1" shows armed, "2" shows breach, and any other state shows disarmed.
        if ("ONLINE".equals(onlineStatus)) {
            if ("1".equals(sysState)) newText = "🟢 ONLINE | System is ARMED 🛡️";
            else if ("2".equals(sysState)) newText = "🔴 BREACH DETECTED! INTRUDER ALERT!";
            else newText = "🟢 ONLINE | System is DISARMED 🔓";
        } else {
            newText = "⚪ OFFLINE | Hub is Disconnected 🚫";
        }

        if (!newText.equals(lastNotifText)) {
            lastNotifText = newText;
            
            Intent appIntent = new Intent(this, AppLockActivity.class);
            appIntent.putExtra("TARGET_ID", deviceId);
            
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, appIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            Notification notification = new NotificationCompat.Builder(this, CHANNEL_BG)
                    .setContentTitle(hubName + " Security")
                    .setContentText(newText)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(pendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .build();
            
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting under NOTIF_FG_ID replaces the text of the running foreground notification.
            if (nm != null) nm.notify(NOTIF_FG_ID, notification);
        }
    }

    /**
     * Tracing "1,a,b,c,Remote 2,0,1,0,0" after a reading of "0" with all zones closed: the source
     * resolves to the R2 name, "ARMED by" is posted, zone 2 posts "Opened", and since the hub is
     * armed with zone 2 open, the alarm fires with the Z2 name.
     */
    private void processLogic(String[] parts, String sourceRaw) {
        String sysState = parts[0];
        String[] currentZones = {"0", "0", "0", "0"};
        // With fewer than nine fields, all zones count as closed.
        if (parts.length >= 9) {
            currentZones[0] = parts[5];
            currentZones[1] = parts[6];
            currentZones[2] = parts[7];
            currentZones[3] = parts[8];
        }
        
        String sourceName = resolveName(sourceRaw);

        // Records the first reading as the baseline and returns before any notification or alarm.
        if (isFirstRun) {
            lastSysState = sysState;
            System.arraycopy(currentZones, 0, lastZoneState, 0, 4);
            isFirstRun = false;
            return;
        }

        // EVENT: System State Change (Arm/Disarm)
        if (!sysState.equals(lastSysState)) {
            // A change to "2" posts no activity notice here; the alarm block below handles it.
            if (sysState.equals("0")) {
                stopAllAlarms(); // Stop everything
                sendActivityNotification("System Update", "DISARMED by " + sourceName + " 🔓");
            } else if (sysState.equals("1")) {
                sendActivityNotification("System Update", "ARMED by " + sourceName + " 🛡️");
            }
        }

        // EVENT: Zone Changes
        for (int i = 0; i < 4; i++) {
            // Only a change to "1" is announced. A zone closing, or a change between other values,
            // is silent. For i = 0 the mute key is MUTE_Z1 and the default name is "Sensor 1".
            if (!currentZones[i].equals(lastZoneState[i])) {
                // Notify only when a zone has just opened
                if (currentZones[i].equals("1")) {
                    boolean isMuted = settingsPrefs.getBoolean("MUTE_Z" + (i+1), false);
                    if (!isMuted) {
                        String name = namePrefs.getString("Z" + (i+1), "Sensor " + (i+1));
                        // Use Activity Channel
                        sendActivityNotification("Door Activity", name + " Opened");
                    }
                }
            }
        }

        // EVENT: ALARMS
        // Trigger if state is 2 (Breach), or if state is 1 (Armed) and a zone is open.
        boolean trigger = false;
        String reason = "ALARM TRIGGERED";

        if (sysState.equals("2")) { // Breach
            trigger = true;
            // The reason names the source only when the hub reports a real one.
            if(!sourceRaw.equals("0") && !sourceRaw.equals("Unknown")) {
                reason = sourceName + " BREACH!";
            }
        } else if (sysState.equals("1")) { // Armed
            // If Armed, trigger if ANY zone is open
            for (int i = 0; i < 4; i++) {
                if (currentZones[i].equals("1")) {
                    trigger = true;
                    reason = namePrefs.getString("Z" + (i+1), "Sensor " + (i+1)) + " BREACH";
                    break;
                }
            }
        }

        // isAlarmRinging latches the alarm: later triggers are ignored until stopAllAlarms clears
        // it on disarm, a device switch or destroy (STOP_SOUND only silences it).
        if (trigger && !isAlarmRinging) {
            // Starts the tone and the red screen first, then sets the latch, persists the message
            // for other readers of SmartHomeAlarm, and broadcasts the overlay request.
            startAudioLoop();
            String hubName = getHubName(deviceId);
            launchRedScreen(hubName + ": " + reason);
            isAlarmRinging = true;
            alarmPrefs.edit().putBoolean("IS_ALARMING", true).putString("ALARM_MSG", reason).apply();
            
            Intent i = new Intent("SHOW_ALARM_OVERLAY");
            i.putExtra("MSG", reason);
            // Setting the package limits the broadcast to this app's receivers.
            i.setPackage(getPackageName());
            sendBroadcast(i);
        } else if (trigger && mediaPlayer == null && alarmPrefs.getBoolean("IS_ALARMING", false)) {
            // A tone that failed to start is tried again on each poll until the alarm is silenced.
            startAudioLoop();
        }

        // The baseline moves forward on every processed reading, triggered or not, so each change
        // is reported once.
        lastSysState = sysState;
        System.arraycopy(currentZones, 0, lastZoneState, 0, 4);
    }
    
    /**
     * HUBS is stored as "name:id|name:id". For "Home:abc|Shop:def" and id "def" the result is
     * "Shop". Entries that do not split into exactly two parts are skipped, and "System" is the
     * fallback.
     */
    private String getHubName(String id) {
        String data = hubPrefs.getString("HUBS", "");
        if (data.isEmpty()) return "System";
        String[] items = data.split("\\|");
        for (String s : items) {
            String[] p = s.split(":");
            if (p.length == 2 && p[1].equals(id)) return p[0];
        }
        return "System";
    }

    private String resolveName(String raw) {
        // Sensors are matched before remotes by substring, a whole number; anything unmatched is
        // returned as given.
        if (raw == null || raw.equals("0")) return "System";
        if (raw.equals("App")) return "App"; 
        for(int i=1; i<=4; i++) {
            // The lookahead (?!\d) stops "Sensor 12" from matching Sensor 1, and it makes "Remote
            // 10" match i = 10 rather than i = 1.
            if(raw.matches(".*Sensor " + i + "(?!\\d).*")) return namePrefs.getString("Z"+i, "Sensor "+i);
        }
        for(int i=1; i<=10; i++) {
            if(raw.matches(".*Remote " + i + "(?!\\d).*")) return namePrefs.getString("R"+i, "Remote "+i);
        }
        return raw;
    }

    /**
     * Synchronized with stopAllAlarms, because the poll thread starts audio while onStartCommand
     * or onDestroy may stop it on the main thread. A player that is already playing is left alone.
     */
    private synchronized void startAudioLoop() {
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) return;
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Raises the alarm stream to its maximum volume before playing.
            if (am != null) am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
            
            Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            // Falls back to the default ringtone when no alarm sound is set.
            if (alert == null) alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(this, alert);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            mediaPlayer.setLooping(true);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            // A player that failed is released, so the next poll can try again.
            if (mediaPlayer != null) mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Clears the latch, stops and releases the player, cancels the alarm notification, resets
     * IS_ALARMING and broadcasts the hide and close intents. Each step runs even when no alarm is
     * active.
     */
    private synchronized void stopAllAlarms() {
        isAlarmRinging = false;
        if (mediaPlayer != null) {
            try { mediaPlayer.stop(); mediaPlayer.release(); } catch (Exception e) {}
            mediaPlayer = null;
        }
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(NOTIF_ALARM_ID);
        
        alarmPrefs.edit().putBoolean("IS_ALARMING", false).apply();
        sendBroadcast(new Intent("HIDE_ALARM_OVERLAY"));
        sendBroadcast(new Intent("com.example.smarthomesecurity.ACTION_CLOSE_ALARM"));
    }

    // --- THIS IS FOR HEADS-UP ACTIVITY NOTIFICATIONS ONLY ---
    private void sendActivityNotification(String title, String msg) {
        String hubName = getHubName(deviceId);
        String finalTitle = hubName + " - " + title;

        Intent intent = new Intent(this, AppLockActivity.class);
        intent.putExtra("TARGET_ID", deviceId);
        
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // The current time, cut to an int, serves as both the request code and the notification
        // id, so separate events stack instead of replacing one another.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int)System.currentTimeMillis(), intent, flags);

        // Use ACTIVITY CHANNEL
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ACTIVITY)
                .setSmallIcon(android.R.drawable.ic_menu_view)
                .setContentTitle(finalTitle) 
                .setContentText(msg)
                .setContentIntent(pendingIntent) 
                .setPriority(NotificationCompat.PRIORITY_HIGH) 
                .setVibrate(new long[]{0, 250, 250, 250}) // Buzz
                .setDefaults(NotificationCompat.DEFAULT_SOUND) // Sound
                .setAutoCancel(true);
        
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify((int)System.currentTimeMillis(), builder.build());
    }

    // --- THIS IS FOR RED SCREEN ALARM ONLY ---
    private void launchRedScreen(String msg) {
        // Posts an ongoing alarm notification whose full-screen intent opens AppLockActivity with
        // the message. When the app may draw overlays, it also starts that activity directly.
        Intent intent = new Intent(this, AppLockActivity.class);
        intent.putExtra("TARGET_ID", deviceId);
        intent.putExtra("ALARM_MSG", msg);
        // NEW_TASK is needed to start an activity from a service. SINGLE_TOP and CLEAR_TOP reuse
        // an instance that is already open instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Its own request code keeps it apart from the status notification's PendingIntent (code 0),
        // so neither's FLAG_UPDATE_CURRENT replaces the other's extras.
        PendingIntent fullPending = PendingIntent.getActivity(this, NOTIF_ALARM_ID, intent, flags);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

        // Use ALARM CHANNEL (High importance, Sound)
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ALARM)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle("⚠️ " + msg)
                .setContentText("TAP TO UNLOCK & DISARM")
                .setPriority(NotificationCompat.PRIORITY_MAX) 
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setFullScreenIntent(fullPending, true) // This pops the screen
                .setSound(soundUri) 
                .setVibrate(new long[]{0, 1000, 500, 1000, 500})
                .setAutoCancel(false)
                .setOngoing(true); 

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(NOTIF_ALARM_ID, builder.build());
        
        if (Settings.canDrawOverlays(this)) {
            try { startActivity(intent); } catch (Exception ignored) {}
        }
    }

    /**
     * Runs in onCreate, so the channels exist before onStartCommand posts anything. Below Android
     * O, channels do not exist and this does nothing.
     */
    private void createChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_BG, "Background", NotificationManager.IMPORTANCE_LOW));
            
            // CHANNEL 1: Activity updates - High Importance, with vibration
            NotificationChannel activity = new NotificationChannel(CHANNEL_ACTIVITY, "Updates", NotificationManager.IMPORTANCE_HIGH);
            activity.enableVibration(true);
            activity.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(activity);

            // CHANNEL 2: Alarm (Sound) - High Importance
            NotificationChannel alarm = new NotificationChannel(CHANNEL_ALARM, "Alarms", NotificationManager.IMPORTANCE_HIGH);
            alarm.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // Lets alarm notifications sound through Do Not Disturb where the user allows it.
            alarm.setBypassDnd(true);
            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            AudioAttributes att = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build();
            alarm.setSound(sound, att); 
            alarm.enableVibration(true);
            nm.createNotificationChannel(alarm);
        }
    }

    @Override
    public void onDestroy() {
        // Clearing isRunning ends the poll loop after its current pass. Then the wake lock is
        // released, alarms are cleared, and an explicit broadcast goes to
        // RestartBroadcastReceiver.
        isRunning = false;
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        stopAllAlarms();
        sendBroadcast(new Intent(this, RestartBroadcastReceiver.class));
        super.onDestroy();
    }

    /**
     * Returns null, so the service can be started but not bound.
     */
    @Override
    public IBinder onBind(Intent intent) { return null; }
}
