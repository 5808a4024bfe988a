/*
 * Full-screen incoming-call screen that shows over the lock screen, wakes the display and fills
 * its title from intent extras prefixed "android_voip_". Picking up copies those extras under
 * shorter keys into the app's launch intent, stops the prewarm service, cancels the call
 * notification and brings the app forward. Cutting off posts the reject URL with the session id,
 * then cleans up the same way and removes the task. A LiveData from PushNotificationsPlugin can
 * close the screen when a "CutOffCall" event carries this call's session id, and back presses are
 * swallowed.
 */
package com.capacitorjs.plugins.pushnotifications;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;

import com.capacitorjs.plugins.pushnotifications.databinding.ActivityFullscreenBinding;

public class FullscreenActivity extends AppCompatActivity {

    /**
     * Inflated in onCreate; its callTitle view shows the caller title.
     */
    private ActivityFullscreenBinding binding;
    /**
     * Registered with this activity as lifecycle owner, so LiveData stops delivering to it once
     * the activity is destroyed.
     */
    private Observer<Bundle> cutOffCallObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityFullscreenBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // API 27 and later use the activity methods, and older versions fall back to the
        // equivalent window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            );
        }

        // Set on every version so the display stays lit while the call screen is up.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
        );

        // Close this screen when a cut off call event arrives
        cutOffCallObserver = new Observer<Bundle>() {
            @Override
            public void onChanged(Bundle data) {
                // The null check on the action comes first so a bundle without that key is
                // ignored.
                if (data != null && data.getString("action") != null && data.getString("action").equals("CutOffCall")) {
                    // Check this is for our call
                    Bundle intentExtras = getIntent().getExtras();
                    String mySessionId = intentExtras != null ? intentExtras.getString("android_voip_session_id") : null;
                    String cutoffSessionId = data.getString("session_id");
                    // Both ids must be present and equal; if either is missing, the event is
                    // ignored, so a cut-off for another call cannot close this screen.
                    if (mySessionId != null && cutoffSessionId != null && mySessionId.equals(cutoffSessionId)) {
                        // Unlike finish, this also drops the task from recents.
                        finishAndRemoveTask();
                    }
                }
            }
        };
        PushNotificationsPlugin.getCutOffCallLiveData().observe(this, cutOffCallObserver);

        // Disable back button while the fullscreen call UI is active
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Intentionally empty - back press does nothing while call UI is active
            }
        });

        // Show the call title from the intent extras
        Bundle extras = getIntent().getExtras();
        // A missing bundle or title leaves the layout's default text.
        if (extras != null) {
            String title = extras.getString("android_voip_title");
            if (title != null) {
                binding.callTitle.setText(title);
            }
        }
    }

    public void onPickUp(View view) {
        Bundle extras = getIntent().getExtras();
        // Without extras there is no call data to forward, so it only cleans up and closes.
        if (extras == null) {
            VoIPPrewarmService.stopPrewarm(this);
            cancelNotification();
            finish();
            return;
        }

        // Bundle the call data to pass to MainActivity via launch intent
        Bundle callExtras = new Bundle();
        // Each key is renamed from its android_voip_ form, for example
        // android_voip_callback_pickup_url becomes pickup_url; an absent source key stores null.
        callExtras.putString("messageType", extras.getString("android_voip_messageType"));
        // Fixed values that mark this launch as a pickup from a background tap.
        callExtras.putString("tap", "background");
        callExtras.putString("action", extras.getString("android_voip_action"));
        callExtras.putString("title", extras.getString("android_voip_title"));
        callExtras.putString("session_id", extras.getString("android_voip_session_id"));
        callExtras.putString("token", extras.getString("android_voip_token"));
        callExtras.putString("pickup_url", extras.getString("android_voip_callback_pickup_url"));
        callExtras.putString("hangup_url", extras.getString("android_voip_callback_hangup_url"));
        callExtras.putString("reject_url", extras.getString("android_voip_callback_reject_url"));
        callExtras.putString("voip_action", "pickup");

        // Stop the prewarm service
        VoIPPrewarmService.stopPrewarm(this);
        cancelNotification();

        // Bring the pre-warmed MainActivity to front using a launch intent
        try {
            Log.d("FullscreenActivity", "Bringing pre-warmed MainActivity to front...");
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            // Null when the package has no launcher activity; nothing is started then, but this
            // screen still finishes.
            if (launchIntent != null) {
                // CLEAR_TOP together with SINGLE_TOP reuses an existing instance of the launch
                // activity, which receives this intent through onNewIntent instead of a new
                // instance being created.
                launchIntent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                );
                launchIntent.putExtras(callExtras);
                startActivity(launchIntent);
                Log.d("FullscreenActivity", "MainActivity brought to front with call data");
            }
        } catch (Exception e) {
            // Launch failures are only logged, and the screen finishes either way.
            Log.e("FullscreenActivity", "Failed to bring MainActivity to front: " + e.getMessage());
        }

        // Finish FullscreenActivity
        Log.d("FullscreenActivity", "Finishing FullscreenActivity...");
        finish();
    }

    public void onCutOffCall(View view) {
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            VoIPPrewarmService.stopPrewarm(this);
            cancelNotification();
            finishAndRemoveTask();
            return;
        }

        // Either value may be null when absent and is passed to the request unchanged.
        String sessionId = extras.getString("android_voip_session_id");
        String rejectUrl = extras.getString("android_voip_callback_reject_url");

        // Send the reject request for this session
        new HttpURLConnectionPost().execute(rejectUrl, sessionId);

        VoIPPrewarmService.stopPrewarm(this);
        cancelNotification();
        finishAndRemoveTask();
    }

    /**
     * Builds nothing new; it cancels by the fixed tag plus the id from the extras, and getInt
     * returns 0 when the key is missing.
     */
    private void cancelNotification() {
        Bundle extras = getIntent().getExtras();
        if (extras == null) return;
        int notifyId = extras.getInt("notify_hashCode_id");
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel("WaffleIntercomIncommingCall", notifyId);
    }
}
