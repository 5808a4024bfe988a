package com.capacitorjs.plugins.pushnotifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives the VoIP pushes. A push whose action is "CutOffCall" ends that session's incoming call;
 * any other push with a session_id is an incoming call: its fields, prefixed "android_voip_", go to
 * the full-screen call screen through the incoming-call notification, and MainActivity is
 * pre-warmed while the device is locked.
 */
public class MessagingService extends FirebaseMessagingService {

    public static final String NOTIFICATION_TAG = "WaffleIntercomIncommingCall";
    public static final String CHANNEL_ID = "WaffleIntercomIncommingCall";

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String sessionId = data.get("session_id");
        if (sessionId == null) {
            return;
        }
        // The notification id is the session's, so a cut-off finds the notification it ends.
        int notifyId = sessionId.hashCode();
        NotificationManager nm = getSystemService(NotificationManager.class);

        if ("CutOffCall".equals(data.get("action"))) {
            Bundle cutOff = new Bundle();
            cutOff.putString("action", "CutOffCall");
            cutOff.putString("session_id", sessionId);
            PushNotificationsPlugin.getCutOffCallLiveData().postValue(cutOff);
            nm.cancel(NOTIFICATION_TAG, notifyId);
            VoIPPrewarmService.stopPrewarm(this);
            return;
        }

        Intent callIntent = new Intent(this, FullscreenActivity.class);
        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        for (Map.Entry<String, String> field : data.entrySet()) {
            callIntent.putExtra("android_voip_" + field.getKey(), field.getValue());
        }
        callIntent.putExtra("notify_hashCode_id", notifyId);
        PendingIntent callPendingIntent = PendingIntent.getActivity(
                this,
                notifyId,
                callIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "VoIP 來電", NotificationManager.IMPORTANCE_HIGH);
        nm.createNotificationChannel(channel);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_call)
                .setContentTitle(data.get("title"))
                .setContentText("來電")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true)
                .setContentIntent(callPendingIntent)
                .setFullScreenIntent(callPendingIntent, true)
                .build();
        nm.notify(NOTIFICATION_TAG, notifyId, notification);

        VoIPPrewarmService.startPrewarm(this, sessionId);
    }
}
