package com.evvera.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The app's start under Robolectric, which plays the device's part: the settings that the web
 * front end would store, a connected network, the launcher, the user's Allow, AlarmManager firing
 * the sync alarm and a tap on the tray notification. Run with -Dtest=DeviceRun (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceRun {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("evvera_prefs", 0).edit()
                .putString("apiBaseUrl", System.getProperty("apiBaseUrl", "http://127.0.0.1:8080/api"))
                .putString("userId", System.getProperty("userId", ""))
                .putString("phone", System.getProperty("phone", ""))
                .commit();
        connect(app);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity main = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        System.out.println("launcher opened " + main.getClass().getSimpleName());
        if (shadowOf(main).getLastRequestedPermission() != null) {
            String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
            shadowOf(app).grantPermissions(asked);
            System.out.println("user allowed " + String.join(", ", asked));
        }

        NotificationManager tray = app.getSystemService(NotificationManager.class);
        Set<Notification> seen = new HashSet<>();
        int syncs = Integer.getInteger("syncs", 2);
        for (int i = 1; i <= syncs; i++) {
            fireAlarm(app);
            int posted = 0;
            for (Notification n : shadowOf(tray).getAllNotifications()) {
                if (seen.add(n)) {
                    posted++;
                    System.out.println("sync " + i + " posted: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                            + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
                }
            }
            if (posted == 0) System.out.println("sync " + i + " posted nothing");
            ShadowAlarmManager.ScheduledAlarm next = alarms(app).peekNextScheduledAlarm();
            System.out.println("next alarm due " + new Date(next.triggerAtTime) + " (in "
                    + (next.triggerAtTime - System.currentTimeMillis()) / 1000 + " s)");
        }

        Notification newest = null;
        for (Notification n : shadowOf(tray).getAllNotifications()) {
            if (newest == null || n.when >= newest.when) newest = n;
        }
        if (newest == null) {
            System.out.println("tray is empty: nothing to tap");
            return;
        }
        newest.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        System.out.println("tap opened " + opened.getComponent().getShortClassName() + " actionUrl="
                + opened.getStringExtra("actionUrl") + " notifId=" + opened.getStringExtra("notifId"));
    }

    /** Reports the active network as connected with internet. */
    static void connect(Application app) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    static ShadowAlarmManager alarms(Application app) {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    /** Fires the app's next alarm as AlarmManager does, and waits for the sync it starts to end. */
    static void fireAlarm(Application app) throws Exception {
        alarms(app).fireAlarm(alarms(app).peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            BroadcastReceiver receiver = wrapper.getBroadcastReceiver();
            if (receiver instanceof NotificationSyncReceiver) {
                ShadowBroadcastPendingResult result = Shadow.extract(shadowOf(receiver).getOriginalPendingResult());
                result.getFuture().get(20, TimeUnit.SECONDS);
            }
        }
    }
}
