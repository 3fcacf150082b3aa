package com.telvilor.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Posts advance reminders for scheduled orders.
 *
 * <p>When pressed, the notification opens the app.</p>
 */
@CapacitorPlugin(
    name = "LocalReminder",
    permissions = {
        @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
    }
)
public class LocalReminderPlugin extends Plugin {

    // Shared by ensureChannel and every posted notification; changing it makes the system treat
    // reminders as a new channel.
    private static final String CHANNEL_ID = "vindopulse_schedule_reminders";

    // Bound to the main looper, so reminder Runnables run on the UI thread whichever thread posts
    // them.
    private final Handler reminder_handler = new Handler(Looper.getMainLooper());
    // Guarded by this plugin's monitor. It holds each Runnable still queued on reminder_handler so
    // it can later be removed.
    private final List<Runnable> scheduled_callbacks = new ArrayList<>();

    // A null context yields false. Below Android 13 there is no runtime notification permission,
    // so true is returned.
    private boolean canPostNotifications(final Context context) {
        if (context == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true;
        }
        return context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED;
    }

    // Each Runnable is removed from the handler before the list is emptied; clearing only the list
    // would leave timers that still fire.
    private synchronized void clearScheduledCallbacks() {
        for (Runnable callback : scheduled_callbacks) {
            reminder_handler.removeCallbacks(callback);
        }
        scheduled_callbacks.clear();
    }

    private void ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        Context context = getContext();
        if (context == null) {
            return;
        }
        final NotificationManager manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        // Creating a channel that already exists only updates its name and description, so this
        // can run before every post without resetting the user's channel choices.
        final NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Schedule & Pre-Order Reminders",
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("Advance preparation reminders for pre-orders and scheduled deliveries");
        manager.createNotificationChannel(channel);
    }

    private void doPostReminder(final String reminderId, final String title, final String body) {
        postReminderNotification(reminderId, title, body);
    }

    private void doRequestNotificationPermission(final PluginCall call) {
        // An existing grant resolves at once. Otherwise the system prompt opens and
        // notificationPermissionCallback resolves the call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || canPostNotifications(getContext())) {
            final JSObject result = new JSObject();
            result.put("granted", true);
            call.resolve(result);
            return;
        }
        requestPermissionForAlias("notifications", call, "notificationPermissionCallback");
    }

    private void doShowNotification(final PluginCall call) {
        // Missing fields take default text. A missing id becomes "", which makes
        // postReminderNotification fall back to a time-based request code.
        postReminderNotification(
                call.getString("id", ""),
                call.getString("title", "Quillbay Reminder"),
                call.getString("body", "Tap to open Quillbay POS")
        );
        final JSObject result = new JSObject();
        result.put("ok", true);
        call.resolve(result);
    }

    private void doSyncAlarms(final PluginCall call) {
        // A missing array defaults to empty, so calling with no alarms just cancels every pending
        // reminder.
        final JSArray alarms = call.getArray("alarms", new JSArray());
        clearScheduledCallbacks();
        // At most the first 20 items are read; any beyond that are ignored.
        final int total = (alarms == null) ? 0 : Math.min(20, alarms.length());
        final long now = System.currentTimeMillis();
        int synced = 0;
        for (int i = 0; i < total; i++) {
            try {
                final JSONObject item = alarms.getJSONObject(i);
                if (item == null) {
                    continue;
                }
                // The default id keeps notification ids distinct per item; for example, item 3
                // gets "rem-3".
                final String reminderId = item.optString("id", "rem-" + i);
                final String title = item.optString("title", "Quillbay Reminder");
                final String body = item.optString("body", "Tap to open Quillbay POS");
                final long triggerMs = item.optLong("triggerAtMs", 0);
                // A zero, negative or missing triggerAtMs skips the item, and it is not counted.
                if (triggerMs <= 0) {
                    continue;
                }
                // Past times clamp to 0, so a reminder due 5 seconds ago posts right away. One due
                // in 2 hours waits 7,200,000 ms.
                final long delayMs = Math.max(0, triggerMs - now);
                // Only reminders due within the next 24 hours are scheduled in process.
                if (delayMs <= 24 * 60 * 60 * 1000L) {
                    final Runnable callback = () -> doPostReminder(reminderId, title, body);
                    synchronized (LocalReminderPlugin.this) {
                        scheduled_callbacks.add(callback);
                    }
                    reminder_handler.postDelayed(callback, delayMs);
                }
                // This count includes items whose trigger lies beyond 24 hours and that got no
                // callback, so "synced" reports accepted items rather than armed timers.
                synced++;
            } catch (Exception ignored) {
                // Skip a malformed item and keep the valid reminders.
            }
        }
        final JSObject result = new JSObject();
        result.put("ok", true);
        result.put("synced", synced);
        call.resolve(result);
    }

    // Runs the request only when the web view shows the bundled https://localhost page.
    private void doTrusted(final Runnable accepted, final PluginCall call) {
        try {
            final Uri uri = Uri.parse(getBridge().getWebView().getUrl());
            if ("https".equals(uri.getScheme()) && "localhost".equals(uri.getHost()) &&
                    uri.getUserInfo() == null &&
                    (uri.getPort() == -1 || uri.getPort() == 443)) {
                accepted.run();
                return;
            }
        } catch (Exception ignored) {
            // Reject below.
        }
        call.reject("Reminder requests must come from Quillbay.");
    }

    // Runs after the system prompt and reports the permission state at that moment, so a denial
    // resolves with granted false rather than a rejection.
    @PermissionCallback
    private void notificationPermissionCallback(final PluginCall call) {
        final JSObject result = new JSObject();
        result.put("granted", canPostNotifications(getContext()));
        call.resolve(result);
    }

    @Override
    public void handleOnDestroy() {
        // Cancels pending timers so none fire after the plugin is destroyed.
        clearScheduledCallbacks();
        super.handleOnDestroy();
    }

    @Override
    public void load() {
        super.load();
        // Creating the channel at load means it exists before the first reminder is posted.
        ensureChannel();
    }

    private void postReminderNotification(final String reminderId, final String title, final String body) {
        final Context context = getContext();
        // Returns silently without permission, so the calling worker still resolves as if the post
        // happened.
        if (!canPostNotifications(context)) {
            return;
        }
        ensureChannel();
        final NotificationManager manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }

        // CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity forward instead of
        // stacking a new copy.
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Masking clears the sign bit so the code is never negative; a hash of -5 becomes
        // 2147483643. The same id always gives the same code, so a repeat reminder replaces the
        // earlier notification. Without an id, the clock supplies the code.
        int requestCode = reminderId == null || reminderId.isEmpty()
                ? (int) (System.currentTimeMillis() & 0x7fffffff)
                : (reminderId.hashCode() & 0x7fffffff);
        // The request code keys the PendingIntent, and UPDATE_CURRENT reuses an existing one with
        // that code. Android 12 and later require an explicit mutability flag.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle((title == null || title.isEmpty()) ? "Quillbay Reminder" : title)
                .setContentText((body == null || body.isEmpty()) ? "Tap to open Quillbay POS" : body)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setAutoCancel(true);

        // The request code doubles as the notification id, so equal ids overwrite each other.
        manager.notify(requestCode, builder.build());
    }

    @PluginMethod
    public void requestNotificationPermission(final PluginCall call) {
        trusted(call, () -> doRequestNotificationPermission(call));
    }

    @PluginMethod
    public void showNotification(final PluginCall call) {
        trusted(call, () -> doShowNotification(call));
    }

    @PluginMethod
    public void syncAlarms(final PluginCall call) {
        trusted(call, () -> doSyncAlarms(call));
    }

    private void trusted(final PluginCall call, final Runnable accepted) {
        // The web view must be read on the main thread, so both the page check and the accepted
        // worker run there.
        getBridge().executeOnMainThread(() -> doTrusted(accepted, call));
    }
}
