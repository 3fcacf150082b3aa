/*
 * Exercises the LocalReminder plugin: the permission request, immediate notifications and alarms
 * scheduled by syncAlarms. Alarms are checked by moving Robolectric's main looper clock and
 * reading the titles of every notification posted so far, so each assertion lists titles
 * cumulatively. A new harness starts in each test; granting POST_NOTIFICATIONS before start or
 * between calls decides whether anything is posted.
 */
package com.telvilor.app;

import static com.telvilor.app.AppTest.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalReminderPluginTest {
    private static final String NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";

    /**
     * Title and id are the same, so a notification's title shows which alarm fired.
     */
    private static JSONObject alarm(String id, long triggerAtMs) throws Exception {
        return new JSONObject().put("id", id).put("title", id).put("triggerAtMs", triggerAtMs);
    }

    private static int sync(AppHarness app, Object... alarms) throws Exception {
        // Returns the plugin's synced count, which can be lower than the number of alarms passed
        // in.
        return data(app.call("LocalReminder", "syncAlarms", new JSONObject().put("alarms", new JSONArray(alarms)))).getInt("synced");
    }

    /** Advances the app's clock; returns the titles of all notifications posted so far. */
    private static List<String> after(AppHarness app, Duration time) {
        // Moves the main looper clock forward and runs what came due; Duration.ZERO only runs work
        // already due.
        shadowOf(Looper.getMainLooper()).idleFor(time);
        app.pump();
        List<String> titles = new ArrayList<>();
        // Reads every notification the harness has seen, not only new ones, so callers compare
        // against the full history.
        for (Notification n : app.notifications) titles.add(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        return titles;
    }

    @Test
    public void requestNotificationPermissionReportsTheUsersAnswer() throws Exception {
        AppHarness app = AppHarness.start(null);
        String id = app.post("LocalReminder", "requestNotificationPermission", new JSONObject());
        app.awaitPermissionDialog();
        // Denying the dialog still resolves the call, with granted false.
        app.answerPermissionDialog(false);
        assertFalse(data(app.reply(id, 0)).getBoolean("granted"));

        AppHarness.grant(NOTIFICATIONS);
        // Once the permission is held the call answers at once, with no dialog to await.
        assertTrue(data(app.call("LocalReminder", "requestNotificationPermission", new JSONObject())).getBoolean("granted"));
    }

    @Test
    public void showNotificationPostsAReminderThatOpensTheApp() throws Exception {
        AppHarness app = AppHarness.start(null);
        // The call succeeds without the permission, but nothing is posted.
        data(app.call("LocalReminder", "showNotification", new JSONObject().put("title", "T")));
        assertTrue("posted without permission", after(app, Duration.ZERO).isEmpty());

        AppHarness.grant(NOTIFICATIONS);
        data(app.call("LocalReminder", "showNotification", new JSONObject().put("id", "a").put("title", "Order 7").put("body", "Prep")));
        // Empty title and body fall back to the defaults checked below: "Quillbay Reminder" and
        // "Tap to open Quillbay POS".
        data(app.call("LocalReminder", "showNotification", new JSONObject().put("id", "b").put("title", "").put("body", "")));
        assertEquals(List.of("Order 7", "Quillbay Reminder"), after(app, Duration.ZERO));
        for (Notification n : app.notifications) {
            assertEquals(n == app.notifications.get(0) ? "Prep" : "Tap to open Quillbay POS", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals("vindopulse_schedule_reminders", n.getChannelId());
            // Tapping any reminder must start MainActivity.
            assertEquals(new ComponentName(app.activity, MainActivity.class), shadowOf(n.contentIntent).getSavedIntent().getComponent());
        }
    }

    @Test
    public void syncAlarmsSchedulesRemindersDueWithinADay() throws Exception {
        AppHarness.grant(NOTIFICATIONS);
        AppHarness app = AppHarness.start(null);
        long now = System.currentTimeMillis();
        // Four alarms go in and three count as synced; the checks below show that only past and
        // hour ever post.
        assertEquals(3, sync(app, alarm("past", now - 60_000), alarm("hour", now + 3_600_000),
                alarm("tomorrow", now + 25 * 3_600_000L), alarm("never", 0)));
        // An alarm already in the past posts as soon as due work runs.
        assertEquals(List.of("past"), after(app, Duration.ZERO));
        // At 50 minutes the one-hour alarm is still pending.
        assertEquals(List.of("past"), after(app, Duration.ofMinutes(50)));
        // 50 + 20 = 70 minutes passes the 60-minute trigger, so hour posts.
        assertEquals(List.of("past", "hour"), after(app, Duration.ofMinutes(20)));
        // Another 26 hours pass, well beyond tomorrow's 25-hour trigger, yet neither it nor the
        // zero-time alarm posts.
        assertEquals(List.of("past", "hour"), after(app, Duration.ofHours(26)));
    }

    @Test
    public void syncAlarmsReplacesEarlierSchedules() throws Exception {
        AppHarness.grant(NOTIFICATIONS);
        AppHarness app = AppHarness.start(null);
        long now = System.currentTimeMillis();
        assertEquals(1, sync(app, alarm("old", now + 3_600_000)));
        // The second sync replaces the first, so old never posts even though three hours pass both
        // triggers.
        assertEquals(1, sync(app, alarm("new", now + 7_200_000)));
        assertEquals(List.of("new"), after(app, Duration.ofHours(3)));
    }

    @Test
    public void syncAlarmsSkipsMalformedItemsAndReadsAtMostTwenty() throws Exception {
        AppHarness.grant(NOTIFICATIONS);
        AppHarness app = AppHarness.start(null);
        long now = System.currentTimeMillis();
        Object[] alarms = new Object[21];
        // A plain string in the first slot is the malformed item.
        alarms[0] = "not an alarm";
        for (int i = 1; i < alarms.length; i++) alarms[i] = alarm("r" + i, now + 60_000);
        // Only the first 20 of 21 items are read; one is malformed, leaving r1 to r19, so r20 is
        // never read.
        assertEquals(19, sync(app, alarms));
        List<String> titles = after(app, Duration.ofMinutes(2));
        assertTrue(titles.size() == 19 && !titles.contains("r20"));
    }
}
