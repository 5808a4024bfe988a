/*
 * Runs a short-lived foreground service that brings the app's launch activity forward, so it is
 * ready to take a call while the device is locked. The static startPrewarm and stopPrewarm helpers
 * send intents carrying the start or stop action, and onStartCommand branches on that action.
 * Starting creates the channel, then the silent notification, then enters the foreground, then
 * launches the activity with the session id, in that order. Every path returns START_NOT_STICKY,
 * so the system does not recreate the service after it is killed.
 */
package com.capacitorjs.plugins.pushnotifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * VoIP 預熱服務 - 在鎖屏狀態下預先啟動 MainActivity
 *
 * 輕量實現：僅使用前景服務保持活躍，不需要鈴聲或震動
 */
public class VoIPPrewarmService extends Service {

    private static final String TAG = "VoIPPrewarmService";
    public static final String CHANNEL_ID = "VoIPPrewarmChannel";
    public static final int NOTIFICATION_ID = 100;

    // Actions
    public static final String ACTION_START_PREWARM = "com.capacitorjs.plugins.pushnotifications.ACTION_START_PREWARM";
    public static final String ACTION_STOP_PREWARM = "com.capacitorjs.plugins.pushnotifications.ACTION_STOP_PREWARM";

    // Extras
    public static final String EXTRA_SESSION_ID = "session_id";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "VoIPPrewarmService created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without an intent there is no action to act on, so the service stops at once.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        final String action = intent.getAction();

        if (ACTION_STOP_PREWARM.equals(action)) {
            Log.d(TAG, "Stopping VoIPPrewarmService");
            // Passing true removes the ongoing notification before the service stops itself.
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        // An action other than start or stop matches neither branch, so the service returns
        // without stopping or entering the foreground.
        if (ACTION_START_PREWARM.equals(action)) {
            Log.d(TAG, "Starting VoIPPrewarmService for MainActivity pre-warming");

            // 創建前景通知通道
            createNotificationChannel();

            // 創建靜默通知
            Notification notification = createNotification();

            // 啟動前景服務
            try {
                // On Android 10 and newer the three-argument overload declares the phone-call
                // foreground type; older versions use the two-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Android 10+ 指定前景服務類型
                    startForeground(NOTIFICATION_ID, notification,
                            android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
                } else {
                    startForeground(NOTIFICATION_ID, notification);
                }
            } catch (Exception e) {
                // If the service cannot enter the foreground, it stops and the activity is never
                // launched.
                Log.e(TAG, "Failed to start foreground service", e);
                stopSelf();
                return START_NOT_STICKY;
            }

            // 立即啟動 MainActivity（預熱）
            prewarmMainActivity(intent);
        }

        return START_NOT_STICKY;
    }

    /**
     * 在前景服務內啟動 MainActivity
     */
    private void prewarmMainActivity(Intent originalIntent) {
        try {
            String sessionId = originalIntent.getStringExtra(EXTRA_SESSION_ID);

            Log.d(TAG, "Pre-warming MainActivity from Foreground Service...");

            // 取得應用程式的 launch intent
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            // The package manager returns null when the package has no launcher activity, and then
            // nothing is started or logged.
            if (launchIntent != null) {
                // NEW_TASK is needed to start an activity from a service context; REORDER_TO_FRONT
                // brings an existing instance forward rather than stacking a new one.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                launchIntent.putExtra("voip_prewarm", true);
                // The session id is copied only when the start intent carried one, so the activity
                // sees no session_id extra otherwise.
                if (sessionId != null) {
                    launchIntent.putExtra("session_id", sessionId);
                }
                startActivity(launchIntent);
                Log.d(TAG, "MainActivity pre-warm started successfully from Foreground Service");
            }
        } catch (Exception e) {
            // The error is only logged, so the service stays in the foreground until a stop action
            // arrives.
            Log.e(TAG, "Failed to pre-warm MainActivity from Foreground Service: " + e.getMessage());
            // 不拋出異常，讓服務繼續運行
        }
    }

    /**
     * 創建通知通道（Android 8.0+）
     */
    private void createNotificationChannel() {
        // The channel must exist before the notification is posted on Android 8.0 and newer.
        // Creating it again with the same id on each start is allowed.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "VoIP 來電準備",
                NotificationManager.IMPORTANCE_LOW // 低優先級避免任何聲音
        );
        channel.setDescription("準備接聽來電");
        channel.setShowBadge(false);

        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * 創建靜默的前景通知
     */
    private Notification createNotification() {
        // 使用應用程式的通知圖標，找不到時改用系統圖標
        int iconResId = getResources().getIdentifier("notification_icon", "drawable", getPackageName());
        // getIdentifier returns 0 when the app has no drawable named notification_icon, so the
        // system call icon is used instead.
        if (iconResId == 0) {
            iconResId = android.R.drawable.ic_menu_call;
        }

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("來電準備中")
                .setContentText("正在準備接聽來電...")
                .setSmallIcon(iconResId)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "VoIPPrewarmService destroyed");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null; // 不支援 binding
    }

    /**
     * 輔助方法：從外部啟動預熱服務
     */
    public static void startPrewarm(Context context, String sessionId) {
        try {
            // Prewarm requests are dropped unless DeviceStateUtils reports the device as locked.
            if (!DeviceStateUtils.isDeviceLocked(context)) {
                Log.d(TAG, "Device is unlocked; ignoring prewarm request");
                return;
            }
            Intent intent = new Intent(context, VoIPPrewarmService.class);
            intent.setAction(ACTION_START_PREWARM);
            intent.putExtra(EXTRA_SESSION_ID, sessionId);

            // startForegroundService requires the service to call startForeground soon after,
            // which the start branch of onStartCommand does.
            context.startForegroundService(intent);
            Log.d(TAG, "VoIPPrewarmService start requested");
        } catch (Exception e) {
            // Any exception is logged and swallowed, so callers need no error handling.
            Log.e(TAG, "Failed to start VoIPPrewarmService: " + e.getMessage());
        }
    }

    /**
     * 輔助方法：停止預熱服務
     */
    public static void stopPrewarm(Context context) {
        try {
            Intent intent = new Intent(context, VoIPPrewarmService.class);
            intent.setAction(ACTION_STOP_PREWARM);
            // A plain startService is enough because the stop branch never enters the foreground.
            // If the service is not running, this creates it only for it to stop itself.
            context.startService(intent);
            Log.d(TAG, "VoIPPrewarmService stop requested");
        } catch (Exception e) {
            Log.e(TAG, "Failed to stop VoIPPrewarmService: " + e.getMessage());
        }
    }
}
