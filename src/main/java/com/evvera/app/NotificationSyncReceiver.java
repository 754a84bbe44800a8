/*
 * Runs a chained alarm that polls the backend for notifications and posts at most one new one to
 * the system tray per poll. Each onReceive re-arms the next alarm and a backup job, then runs
 * performNotificationCheckSync on a worker thread under a partial wake lock and goAsync. Shared
 * preferences hold the state that ties the methods together: a set of already delivered ids, the
 * ids the last fetch returned, and a backoff deadline that both delays the next alarm and makes
 * the fetch skip. markDelivered adds ids to the same delivered set, and its trim keeps the ids the
 * last fetch listed.
 */
package com.evvera.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * NotificationSyncReceiver - alarm receiver that periodically fetches notifications from the
 * backend API and shows new ones as native Android OS tray notifications.
 */
public class NotificationSyncReceiver extends BroadcastReceiver {

    public static final String ACTION_CHECK = "com.evvera.app.CHECK_NOTIFICATIONS";
    private static final String CHANNEL_ID = "evvera_alerts";
    private static final String PREFS_NAME = "evvera_prefs";
    /**
     * Preference key for the string set of ids already handled; markDelivered and
     * performNotificationCheckSync both read and rewrite it, and each trims it once it passes 300
     * entries.
     */
    private static final String KEY_DELIVERED = "delivered_notif_ids";
    /**
     * Ids from the most recent non-empty fetch, including ones already delivered; markDelivered
     * keeps these when it trims.
     */
    private static final String KEY_LAST_FETCHED = "last_fetched_notif_ids";
    /**
     * Wall-clock deadline in epoch milliseconds; 0 or any past value means no backoff is active.
     */
    private static final String KEY_BACKOFF_UNTIL = "sync_backoff_until";
    /**
     * 3 minutes, 180000 ms: the gap between chained alarms and the minimum delay even during a
     * backoff.
     */
    private static final long SYNC_INTERVAL_MS = 3 * 60 * 1000L;
    /**
     * 15 minutes, 900000 ms, stored as the backoff after an HTTP 403 or 429 reply.
     */
    private static final long WAF_BACKOFF_MS = 15 * 60 * 1000L;
    // Backoff after a server error (5xx).
    private static final long TRANSIENT_BACKOFF_MS = SYNC_INTERVAL_MS;

    @Override
    public void onReceive(final Context context, Intent intent) {
        // A null context returns before anything is rescheduled, so the alarm chain stops at this
        // point.
        if (context == null) return;

        // 1. Reschedule the next standard repeating alarm (chained alarm) and the backup job
        scheduleNextAlarm(context);
        // Rearming happens before the fetch, so the chain continues even if the fetch throws or
        // the process dies mid-request.
        NotificationSyncJobService.scheduleJob(context);

        // 2. Acquire WakeLock so CPU runs during network call (up to 15 seconds)
        final PendingResult pendingResult = goAsync();
        PowerManager.WakeLock tempWakeLock = null;
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                tempWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "evvera:notifSync");
                // The timeout releases the lock by itself after 15 seconds even if the worker
                // never reaches its release; the request's connect and read timeouts are 10
                // seconds each.
                tempWakeLock.acquire(15000L); // Lock for max 15 seconds
            }
        } catch (Exception ignored) {}
        // Copied to a final local because the lambda can only capture effectively final variables.
        final PowerManager.WakeLock finalWakeLock = tempWakeLock;

        // Network logic MUST be executed on a background thread
        new Thread(() -> {
            try {
                performNotificationCheckSync(context);
            } catch (Exception ignored) {
            } finally {
                try {
                    // The isHeld check avoids releasing a lock whose 15-second timeout has already
                    // expired, which would throw.
                    if (finalWakeLock != null && finalWakeLock.isHeld()) {
                        finalWakeLock.release();
                    }
                } catch (Exception ignored) {}
                try { pendingResult.finish(); } catch (Exception ignored) {}
            }
        }).start();
    }

    /** Schedules the next sync alarm, delayed until any active backoff has ended **/
    public static void scheduleNextAlarm(Context context) {
        try {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;

            Intent i = new Intent(context, NotificationSyncReceiver.class);
            i.setAction(ACTION_CHECK);
            // The fixed request code 2001 and the same action give every call the same
            // PendingIntent, so each new alarm replaces the pending one instead of stacking.
            PendingIntent pi = PendingIntent.getBroadcast(context, 2001, i,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            ? (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
                            : PendingIntent.FLAG_UPDATE_CURRENT);

            long delay = SYNC_INTERVAL_MS;
            try {
                long backoffUntil = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                        .getLong(KEY_BACKOFF_UNTIL, 0L);
                long now = System.currentTimeMillis();
                if (backoffUntil > now) {
                    // Example: a backoff ending in 10 minutes gives a 10-minute delay, while one
                    // ending in 1 minute still gets the 3-minute floor.
                    delay = Math.max(SYNC_INTERVAL_MS, backoffUntil - now);
                }
            } catch (Exception ignored) {}

            long triggerTime = System.currentTimeMillis() + delay;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On Android 12 and later exact alarms need the exact-alarm permission; without it
                // the inexact idle-allowed call is used, which the system may defer.
                if (am.canScheduleExactAlarms()) {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pi);
                } else {
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pi);
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pi);
            } else {
                // Before Android 6 there is no idle mode to bypass, so plain setExact is used.
                am.setExact(AlarmManager.RTC_WAKEUP, triggerTime, pi);
            }
        } catch (Exception ignored) {}
    }

    /** Records a notification id as delivered **/
    public static void markDelivered(Context context, String notifId) {
        // Blank ids are ignored; the id is stored trimmed, matching how
        // performNotificationCheckSync trims ids before comparing.
        if (context == null || notifId == null || notifId.trim().isEmpty()) return;
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // The set returned by getStringSet must not be modified, so it is copied before
            // adding.
            Set<String> delivered = new HashSet<>(prefs.getStringSet(KEY_DELIVERED, new HashSet<String>()));
            delivered.add(notifId.trim());
            
            // Rotate cache once it passes 300 ids, keeping this id and those the last sync fetched
            if (delivered.size() > 300) {
                Set<String> fetched = prefs.getStringSet(KEY_LAST_FETCHED, new HashSet<String>());
                Set<String> trimmed = new HashSet<>();
                int count = 0;
                for (String id : delivered) {
                    // With 301 ids, the first 151 visited (count 0 to 150) are dropped unless the
                    // last fetch listed them or they are this id, leaving at least 150; visit
                    // order is the hash set's, not insertion or age.
                    if (count > 150 || fetched.contains(id) || id.equals(notifId.trim())) trimmed.add(id);
                    count++;
                }
                delivered = trimmed;
            }
            prefs.edit().putStringSet(KEY_DELIVERED, delivered).apply();
        } catch (Exception ignored) {}
    }

    /** Fetch backend notifications synchronously and deliver missed alerts **/
    public static void performNotificationCheckSync(Context context) {
        HttpURLConnection conn = null;
        try {
            // getActiveNetwork exists from Android 6; on older versions the request is attempted
            // without this check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    android.net.ConnectivityManager connectivityManager = (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (connectivityManager != null) {
                        android.net.Network network = connectivityManager.getActiveNetwork();
                        if (network == null) {
                            // With no active network the retry is handed to the job service and
                            // nothing else runs, so the backoff and both cached sets stay
                            // unchanged.
                            NotificationSyncJobService.scheduleConnectedRetry(context);
                            return;
                        }
                        android.net.NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                        // Null capabilities count as usable; only a network that lacks the
                        // internet capability defers.
                        if (capabilities != null && !capabilities.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                            NotificationSyncJobService.scheduleConnectedRetry(context);
                            return;
                        }
                    }
                } catch (Exception ignored) {
                }
            }

            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            long backoffUntil = prefs.getLong(KEY_BACKOFF_UNTIL, 0L);
            // During a backoff the fetch is skipped silently; the alarm rearmed in onReceive was
            // already delayed to the same deadline.
            if (System.currentTimeMillis() < backoffUntil) {
                return;
            }

            String userId = prefs.getString("userId", "");
            String phone = prefs.getString("phone", "");
            String baseApiUrl = prefs.getString("apiBaseUrl", "https://service.example/api");
            if (baseApiUrl == null || baseApiUrl.trim().isEmpty()) {
                baseApiUrl = "https://service.example/api";
            }
            // Trailing slashes are stripped so the join yields a single slash; a base ending in
            // two slashes still produces one before notifications.
            baseApiUrl = baseApiUrl.replaceAll("/+$", "");

            // A missing userId or phone is sent as an empty parameter; URLEncoder form-encodes
            // values, turning spaces into '+'.
            String urlString = baseApiUrl + "/notifications?userId=" + URLEncoder.encode(userId != null ? userId : "", "UTF-8") +
                               "&phone=" + URLEncoder.encode(phone != null ? phone : "", "UTF-8");

            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setUseCaches(false);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Accept-Language", "en-IN,en;q=0.9,hi;q=0.8");
            conn.setRequestProperty("Cache-Control", "no-cache");

            // A stored webUserAgent takes precedence; otherwise a browser-style string is built
            // around the device's Android release.
            String userAgent = prefs.getString("webUserAgent", "");
            if (userAgent == null || userAgent.trim().isEmpty()) {
                userAgent = "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36";
            }
            conn.setRequestProperty("User-Agent", userAgent);

            // getResponseCode sends the request; 403 and 429 get the long backoff, any 5xx the
            // short one, and other non-200 codes return without touching the backoff.
            int responseCode = conn.getResponseCode();
            if (responseCode == 403 || responseCode == 429) {
                prefs.edit().putLong(KEY_BACKOFF_UNTIL, System.currentTimeMillis() + WAF_BACKOFF_MS).apply();
                return;
            }
            // Since TRANSIENT_BACKOFF_MS equals SYNC_INTERVAL_MS, the max in scheduleNextAlarm
            // keeps the next alarm at the normal 3 minutes; the deadline only makes earlier calls
            // to this method return early.
            if (responseCode >= 500) {
                // Transient server error: back off briefly, retry sooner than the
                // WAF-block case above.
                prefs.edit().putLong(KEY_BACKOFF_UNTIL, System.currentTimeMillis() + TRANSIENT_BACKOFF_MS).apply();
                return;
            }
            if (responseCode != 200) {
                return;
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder response = new StringBuilder();
            String line;
            // readLine drops line breaks, but JSON allows none unescaped inside strings, so the
            // joined body parses the same.
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            reader.close();

            JSONObject json = new JSONObject(response.toString());
            // A reply without success set to true or without a notifications key is ignored and
            // leaves both cached sets unchanged.
            if (!json.optBoolean("success", false) || !json.has("notifications")) {
                return;
            }

            JSONArray list = json.optJSONArray("notifications");
            // An empty list returns before saving, so KEY_LAST_FETCHED keeps the previous fetch's
            // ids.
            if (list == null || list.length() == 0) return;

            Set<String> deliveredCache = new HashSet<>(prefs.getStringSet(KEY_DELIVERED, new HashSet<String>()));
            Set<String> fetchedIds = new HashSet<>();
            long now = System.currentTimeMillis();
            JSONObject latestNewNotif = null;
            long latestTime = 0;

            for (int i = 0; i < list.length(); i++) {
                JSONObject n = list.getJSONObject(i);
                String nid = n.optString("id", "").trim();
                // Every listed id is recorded, including delivered ones, so the later trim and
                // markDelivered keep ids the backend still returns and none reappears as new.
                fetchedIds.add(nid);
                if (nid.isEmpty() || deliveredCache.contains(nid)) {
                    continue; // already delivered
                }

                // Creation time in UTC; falls back to now when missing or unparseable
                long notifTime = now;
                String dateStr = n.optString("createdAt", "");
                if (!dateStr.isEmpty()) {
                    try {
                        // The pattern has no fraction or zone, and parse reads only a leading
                        // match, so any trailing fraction or offset text is ignored and the time
                        // is taken as UTC.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US);
                        sdf.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
                        Date d = sdf.parse(dateStr);
                        if (d != null) notifTime = d.getTime();
                    } catch (Exception ignored) {}
                }

                // Marked before the age check, so a stale notification is recorded too and never
                // reconsidered, as are newer ones that lose to the latest below.
                deliveredCache.add(nid); // Add to cache so we don't deliver it twice
                
                // Skip notifications that are older than 4 hours
                if (now - notifTime > 4 * 60 * 60 * 1000L) {
                    continue; 
                }

                // The null test admits the first candidate even when its time is not above the
                // initial 0; with >=, ties go to the later list entry.
                if (notifTime >= latestTime || latestNewNotif == null) {
                    latestTime = notifTime;
                    latestNewNotif = n;
                }
            }

            // Only this one notification is posted per sync; other new ones were cached as
            // delivered above without being shown.
            if (latestNewNotif != null) {
                String title = latestNewNotif.optString("title", "RK Game Alert");
                String msg = latestNewNotif.optString("message", "");
                String notifId = latestNewNotif.optString("id", "");
                String actionUrl = latestNewNotif.optString("actionUrl", "view-home");

                showSystemNotification(context, title, msg, notifId, actionUrl);
            }

            // Purge old cache if too big, keeping every id the backend still lists so none is shown
            // again
            if (deliveredCache.size() > 300) {
                Set<String> trimmed = new HashSet<>();
                int count = 0;
                for (String id : deliveredCache) {
                    // Same rule as in markDelivered but keyed only on this fetch's ids: of the
                    // first 151 visited, only those the backend still lists survive.
                    if (count > 150 || fetchedIds.contains(id)) trimmed.add(id);
                    count++;
                }
                deliveredCache = trimmed;
            }
            // Both sets go in one apply, so the delivered set and the fetched ids that
            // markDelivered later reads are written together.
            prefs.edit().putStringSet(KEY_DELIVERED, deliveredCache).putStringSet(KEY_LAST_FETCHED, fetchedIds).apply();

        } catch (Exception e) {
            // Any failure, including a timeout, malformed JSON or a bad URL, defers to the job
            // service's retry and sets no backoff.
            NotificationSyncJobService.scheduleConnectedRetry(context);
        } finally {
            if (conn != null) {
                // Runs on every exit path, including the early returns after a status check.
                try { conn.disconnect(); } catch (Exception ignored) {}
            }
        }
    }

    /** Build and deploy Android OS notification tray alerts **/
    private static void showSystemNotification(Context context, String title, String message, String notifId, String actionUrl) {
        try {
            ensureChannel(context);

            // On Android 13 and later nothing is posted without the runtime notification
            // permission, yet the caller still saves the id as delivered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }

            Intent intent = new Intent(context, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity at the top, which then gets
            // these extras through onNewIntent.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("actionUrl", actionUrl != null ? actionUrl : "view-home");
            intent.putExtra("notifId", notifId != null ? notifId : "");

            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
            // The code derives from the id, so the same id yields the same PendingIntent and tray
            // slot; an empty id hashes to 0, giving request code 0 and notification id 2000.
            int requestCode = Math.abs((notifId != null ? notifId : "").hashCode()) % 100000;
            PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, flags);

            // The application's own icon is preferred; 0 means none is set, so the launcher
            // drawable is used.
            int smallIcon = context.getApplicationInfo().icon;
            if (smallIcon == 0) smallIcon = R.drawable.ic_launcher;

            // From Android 8 the channel from ensureChannel governs importance and vibration, so
            // PRIORITY_MAX applies only on older versions; the pattern waits 0 ms, vibrates 250,
            // pauses 150, vibrates 250.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(smallIcon)
                .setContentTitle(title != null ? title : "RK Game Alert")
                .setContentText(message != null ? message : "")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message != null ? message : ""))
                .setColor(Color.parseColor("#F59E0B"))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_EVENT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setVibrate(new long[]{0, 250, 150, 250})
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

            // Posting again with the same id replaces the existing tray entry instead of adding
            // one.
            NotificationManagerCompat.from(context).notify(requestCode + 2000, builder.build());
        } catch (Exception ignored) {}
    }

    private static void ensureChannel(Context context) {
        // Channels exist only from Android 8, so earlier versions return and the builder's own
        // priority applies.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "RK Game Alerts & Bonuses",
                NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("Official notifications for RK Game market results, deposit bonuses, and live game alerts");
            channel.enableLights(true);
            channel.setLightColor(Color.parseColor("#F59E0B"));
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{0, 250, 150, 250});
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager != null) {
                // Re-creating an existing channel keeps the settings the user changed for it, so
                // repeating this before each post does not reset them.
                manager.createNotificationChannel(channel);
            }
        } catch (Exception ignored) {}
    }
}
