package com.evvera.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationSyncTest {

    private static final long MINUTE = 60 * 1000L;

    private final List<String> queries = new CopyOnWriteArrayList<>();
    private volatile int status = 200;
    private volatile String body = "";
    private HttpServer server;
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/notifications", exchange -> {
            queries.add(exchange.getRequestURI().getRawQuery());
            byte[] bytes = body.getBytes(UTF_8);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("evvera_prefs", 0);
        prefs.edit()
                .putString("apiBaseUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/api/")
                .putString("userId", "u 7")
                .putString("phone", "+9100")
                .commit();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void launchArmsAlarmThreeMinutesAheadAndBackupJob() {
        long now = System.currentTimeMillis();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        long delay = alarms().peekNextScheduledAlarm().triggerAtTime - now;
        assertTrue(delay >= 3 * MINUTE && delay < 3 * MINUTE + 5000);
        JobInfo job = jobs().getAllPendingJobs().get(0);
        assertTrue(job.isPeriodic());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
    }

    @Test
    public void alarmPostsNewestUnseenOnceAndAsksWithUserAndPhone() throws Exception {
        online();
        body = response(item("a", ago(90), "Older"), item("b", ago(10), "Newest"), item("c", ago(300), "Stale"));

        fireAlarm();
        fireAlarm();

        assertEquals(2, queries.size());
        assertEquals("userId=u+7&phone=%2B9100", queries.get(0));
        List<Notification> posted = tray().getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Newest", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("msg b", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void blockAndServerErrorBackOffAndTheNextAlarmWaits() throws Exception {
        online();
        for (int[] statusAndMinutes : new int[][]{{403, 15}, {429, 15}, {503, 3}}) {
            prefs.edit().remove("sync_backoff_until").commit();
            queries.clear();
            status = statusAndMinutes[0];
            long backoff = statusAndMinutes[1] * MINUTE;
            long before = System.currentTimeMillis();

            fireAlarm();
            long until = prefs.getLong("sync_backoff_until", 0L);
            assertTrue(until >= before + backoff && until <= System.currentTimeMillis() + backoff);

            fireAlarm();
            assertEquals(1, queries.size());
            assertTrue(alarms().peekNextScheduledAlarm().triggerAtTime >= until);
        }
    }

    @Test
    public void offlineOrNonJsonHandsOffToTheConnectedRetryJobWhichPosts() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        fireAlarm();
        assertTrue(queries.isEmpty());
        assertNotNull(retryJob());

        jobs().cancelAll();
        online();
        body = "<html>blocked</html>";
        fireAlarm();
        assertEquals(1, queries.size());
        assertNotNull(retryJob());

        body = response(item("r", ago(5), "Retried"));
        NotificationSyncJobService service = Robolectric.setupService(NotificationSyncJobService.class);
        assertTrue(service.onStartJob(null));
        for (int i = 0; i < 400 && !shadowOf(service).getIsJobFinished(); i++) Thread.sleep(50);
        assertEquals("Retried", tray().getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void tappingTheNotificationOpensMainActivityWithActionUrlAndId() throws Exception {
        online();
        body = response(item("t", ago(1), "Tap"));
        fireAlarm();

        tray().getAllNotifications().get(0).contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("view-t", opened.getStringExtra("actionUrl"));
        assertEquals("t", opened.getStringExtra("notifId"));
    }

    @Test
    public void markDeliveredMakesTheSyncSkipThatId() {
        online();
        body = response(item("m", ago(1), "Seen"));
        NotificationSyncReceiver.markDelivered(app, " m ");

        NotificationSyncReceiver.performNotificationCheckSync(app);
        assertEquals(1, queries.size());
        assertEquals(0, tray().size());
    }

    @Test
    public void fullDeliveredCacheKeepsTheIdsTheBackendStillLists() {
        online();
        Set<String> delivered = new HashSet<>();
        String[] items = new String[301];
        for (int i = 0; i < 300; i++) {
            delivered.add("d" + i);
            items[i] = item("d" + i, ago(1), "Seen " + i);
        }
        items[300] = item("n", ago(1), "New");
        prefs.edit().putStringSet("delivered_notif_ids", delivered).commit();
        body = response(items);

        NotificationSyncReceiver.performNotificationCheckSync(app);
        assertEquals(1, tray().size());
        app.getSystemService(NotificationManager.class).cancelAll();

        NotificationSyncReceiver.performNotificationCheckSync(app);
        NotificationSyncReceiver.markDelivered(app, "m");
        NotificationSyncReceiver.performNotificationCheckSync(app);
        assertEquals(0, tray().size());
    }

    @Test
    public void syncRules() {
        online();
        // Older than four hours: skipped.
        body = response(item("old", ago(241), "Old"));
        NotificationSyncReceiver.performNotificationCheckSync(app);
        assertEquals(0, tray().size());

        // Equal times: the later entry wins.
        long tie = ago(30);
        body = response(item("x", tie, "First"), item("y", tie, "Second"));
        NotificationSyncReceiver.performNotificationCheckSync(app);
        assertEquals("Second", tray().getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        // success false: nothing is shown.
        body = "{\"success\":false,\"notifications\":[" + item("f", ago(1), "Failed") + "]}";
        NotificationSyncReceiver.performNotificationCheckSync(app);
        assertEquals(1, tray().size());

        // No permission on API 33+: dropped, and the id still counts as delivered.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        body = response(item("p", ago(1), "Denied"));
        NotificationSyncReceiver.performNotificationCheckSync(app);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationSyncReceiver.performNotificationCheckSync(app);
        assertEquals(1, tray().size());
        assertNull(retryJob());
    }

    private void online() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        DeviceRun.connect(app);
    }

    /** Arms the alarm if none is set, then fires it and waits for the sync to end. */
    private void fireAlarm() throws Exception {
        if (alarms().peekNextScheduledAlarm() == null) NotificationSyncReceiver.scheduleNextAlarm(app);
        DeviceRun.fireAlarm(app);
    }

    private ShadowAlarmManager alarms() {
        return DeviceRun.alarms(app);
    }

    private JobScheduler jobs() {
        return app.getSystemService(JobScheduler.class);
    }

    private ShadowNotificationManager tray() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    private JobInfo retryJob() {
        for (JobInfo job : jobs().getAllPendingJobs()) {
            if (!job.isPeriodic()) return job;
        }
        return null;
    }

    private static long ago(long minutes) {
        return System.currentTimeMillis() - minutes * MINUTE;
    }

    private static String item(String id, long createdAt, String title) {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        return "{\"id\":\"" + id + "\",\"title\":\"" + title + "\",\"message\":\"msg " + id + "\",\"createdAt\":\""
                + utc.format(new Date(createdAt)) + "\",\"actionUrl\":\"view-" + id + "\"}";
    }

    private static String response(String... items) {
        return "{\"success\":true,\"notifications\":[" + String.join(",", items) + "]}";
    }
}
