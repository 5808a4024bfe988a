/*
 * Runs a foreground service that keeps an ongoing call notification up, with a hangup button and a
 * tap target that reopens the app. A start intent carrying ACTION_HANGUP is forwarded to the event
 * bus as an action, and the method returns without touching the notification. Any other start
 * builds the channel and the notification from optional title and body extras, then promotes the
 * service to the foreground, declaring microphone use on API 30 and later. The hangup button loops
 * back into onStartCommand of this same service through a service PendingIntent.
 */
package com.solvidor.capacitor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * Solvidor 前景服務
 */
public class SolvidorForegroundService extends Service {

    public static final String ACTION_HANGUP = "com.solvidor.capacitor.ACTION_HANGUP";
    public static final String CHANNEL_ID = "SolvidorCallChannel";
    public static final int NOTIFICATION_ID = 101;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_HANGUP.equals(intent.getAction())) {
            // Hangup request
            SolvidorServiceEventBus.getInstance().postAction(ACTION_HANGUP);
            // Not sticky, so the system does not recreate the service after killing it just to
            // redeliver nothing.
            return START_NOT_STICKY;
        }

        // If either extra is missing, the builder below falls back to a default title or text.
        String title = intent.getStringExtra("title");
        String body = intent.getStringExtra("body");

        createNotificationChannel();

        int smallIcon = getResources().getIdentifier(
            "notification_icon",
            "drawable",
            getPackageName()
        );

        // getIdentifier returns 0 when the app has no drawable named notification_icon, so the
        // platform call icon is used instead.
        if (smallIcon == 0) {
            smallIcon = android.R.drawable.ic_menu_call;
        }

        // Hangup Action
        Intent hangupIntent = new Intent(this, SolvidorForegroundService.class);
        hangupIntent.setAction(ACTION_HANGUP);
        // Request code 0 and a fixed action mean repeated starts produce matching PendingIntents,
        // and FLAG_IMMUTABLE stops the receiver from altering the wrapped intent.
        PendingIntent hangupPendingIntent = PendingIntent.getService(
            this,
            0,
            hangupIntent,
            PendingIntent.FLAG_IMMUTABLE
        );

        // Main Activity Action
        android.content.pm.PackageManager pm = getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(getPackageName());
        // Stays null when the package has no launcher activity, which leaves the notification
        // without a tap action.
        PendingIntent contentPendingIntent = null;
        if (launchIntent != null) {
            // setFlags replaces the launch intent's flags with SINGLE_TOP alone, so an activity
            // already on top receives the intent instead of a new instance being created.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            contentPendingIntent = PendingIntent.getActivity(
                this,
                0,
                launchIntent,
                PendingIntent.FLAG_IMMUTABLE
            );
        }

        // Ongoing keeps the notification from being swiped away where the platform honours it, and
        // priority matters below API 26, where channel importance does not apply.
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title != null ? title : "通話中")
            .setContentText(body != null ? body : "輕觸以返回通話")
            .setSmallIcon(smallIcon)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "掛斷", hangupPendingIntent)
            .setContentIntent(contentPendingIntent)
            .build();

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // From API 30 the service type has to be given so the foreground service may use
                // the microphone; older versions use the untyped call.
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (Exception e) {
            Log.e("SolvidorForegroundService", "Error starting foreground service: " + e.getMessage());
            // If promotion fails, the service stops itself rather than keep running without its
            // notification.
            stopSelf();
        }

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it is driven only by start intents.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void createNotificationChannel() {
        // Runs on each start; creating a channel that already exists with the same ID is allowed
        // and keeps the user's changes to it.
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "VoIP 通話服務",
            NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("保持背景通話活躍");
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }
}
