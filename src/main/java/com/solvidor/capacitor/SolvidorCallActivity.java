/*
 * Shows a full-screen call screen that can appear over the lock screen and reacts to call state
 * from the event bus singleton. Three observed streams drive the UI. Publisher status shows a
 * waiting state on CONNECTED and closes the screen on DISCONNECTED. Subscriber connection either
 * shows the controls and starts the elapsed-time counter or returns to waiting. The audio route
 * relabels the speaker button. Button presses post action strings such as HANGUP, MUTE, UNMUTE and
 * CYCLE_AUDIO_ROUTE back onto the bus. onCreate must run initViews before setupListeners and
 * observeStatus, because both use the view fields it fills.
 */
package com.solvidor.capacitor;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.Observer;

import com.getcapacitor.Logger;

/**
 * Solvidor 通話界面
 *
 * 功能：
 * - 顯示通話狀態
 * - 顯示通話時長
 * - Mute 按鈕
 */
public class SolvidorCallActivity extends AppCompatActivity {

    private static final String TAG = "SolvidorCallActivity";

    private TextView statusText;
    private TextView durationText;
    private View btnMute;
    private View btnHangup;
    private View btnSpeaker;
    private ImageView iconMute;
    private ImageView iconSpeaker;
    private TextView textSpeaker;
    private View btnReturnApp;

    /**
     * Local mute state that is flipped on each press and sent as MUTE or UNMUTE; nothing read from
     * the bus ever sets it.
     */
    private boolean isMuted = false;
    /**
     * Route name from the latest audio state; any value other than "earpiece" counts as off the
     * earpiece and lights the speaker icon.
     */
    private String currentAudioRoute = "earpiece";
    /**
     * Device name from the audio state; when it is non-empty it replaces the route label.
     */
    private String currentAudioDeviceName = null;
    /**
     * Set once the publisher reports CONNECTED and never cleared in this class; it decides whether
     * a subscriber drop shows the waiting state.
     */
    private boolean isConnected = false;
    /**
     * Mirrors the last subscriber value, and updateCallDuration ends its loop as soon as this is
     * false.
     */
    private boolean isSubscriberConnected = false;
    /**
     * Wall-clock millis when the timer started; 0 means not started. It is saved across recreation
     * and reset to 0 by stopCallTimer.
     */
    private long callStartTime = 0;
    private Handler timerHandler;
    /**
     * Prevents a second one-second update loop when the subscriber is reported connected more than
     * once.
     */
    private boolean isTimerRunning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A screen rebuilt mid-call (rotation) keeps the mute state and the call's start time.
        if (savedInstanceState != null) {
            isMuted = savedInstanceState.getBoolean("isMuted");
            callStartTime = savedInstanceState.getLong("callStartTime");
        }

        // 支援鎖定螢幕顯示
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // API 27 and later use the activity methods; older versions get window flags instead,
            // and only that older branch adds keep-screen-on.
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            );
        }

        // Layout and view IDs are resolved by name against the app's package at runtime, and
        // getIdentifier returns 0 for a name it cannot find.
        int layoutId = getResources().getIdentifier("activity_solvidor_call", "layout", getPackageName());
        setContentView(layoutId);

        int rootId = getResources().getIdentifier("solvidorCallRoot", "id", getPackageName());
        View root = findViewById(rootId);
        if (root != null) {
            // Pads the root by the system-bar insets so content sits clear of the status and
            // navigation bars, then passes the insets on.
            ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
                return insets;
            });
        }

        // Disable back button during call
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Because this enabled callback only logs, a back press neither finishes the
                // activity nor leaves it.
                Logger.info(TAG, "Back button pressed - disabled during call");
            }
        });

        // Order matters here: setupListeners and observeStatus dereference view fields that only
        // initViews assigns.
        initViews();
        setupListeners();
        observeStatus();
    }

    /**
     * 初始化 View
     */
    private void initViews() {
        // statusText, durationText, btnMute, btnHangup and btnSpeaker are used later without null
        // checks, while iconMute, iconSpeaker, textSpeaker and btnReturnApp are checked before
        // each use.
        statusText = findViewById(getResources().getIdentifier("callStatusText", "id", getPackageName()));
        durationText = findViewById(getResources().getIdentifier("callDurationText", "id", getPackageName()));
        btnMute = findViewById(getResources().getIdentifier("btnMute", "id", getPackageName()));
        btnHangup = findViewById(getResources().getIdentifier("btnHangup", "id", getPackageName()));
        btnSpeaker = findViewById(getResources().getIdentifier("btnSpeaker", "id", getPackageName()));
        iconMute = findViewById(getResources().getIdentifier("iconMute", "id", getPackageName()));
        iconSpeaker = findViewById(getResources().getIdentifier("iconSpeaker", "id", getPackageName()));
        textSpeaker = findViewById(getResources().getIdentifier("textSpeaker", "id", getPackageName()));
        btnReturnApp = findViewById(getResources().getIdentifier("btnReturnApp", "id", getPackageName()));
        // This main-looper handler drives the once-per-second duration refresh, and stopCallTimer
        // clears it.
        timerHandler = new Handler(Looper.getMainLooper());

        // 初始狀態
        statusText.setText("連線中...");
        // The duration stays hidden until a subscriber connects.
        durationText.setVisibility(View.GONE);
        // Initially hide buttons
        btnMute.setVisibility(View.INVISIBLE);
        btnSpeaker.setVisibility(View.INVISIBLE);
        btnHangup.setVisibility(View.INVISIBLE);

        if (btnReturnApp != null) {
            // The return button also stays hidden until a subscriber connects.
            btnReturnApp.setVisibility(View.INVISIBLE);
            btnReturnApp.setOnClickListener(v -> {
                Logger.info(TAG, "Return to app clicked");

                KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                // On a locked device the app is brought forward only after the user dismisses the
                // keyguard; if dismissal does not succeed, the call screen stays in place.
                if (km != null && km.isKeyguardLocked()) {
                    km.requestDismissKeyguard(SolvidorCallActivity.this, new KeyguardManager.KeyguardDismissCallback() {
                        @Override
                        public void onDismissSucceeded() {
                            super.onDismissSucceeded();
                            returnToMainApp();
                        }
                    });
                } else {
                    returnToMainApp();
                }
            });
        }

        // Paints the icons from the current fields, which may already hold a mute state restored
        // in onCreate.
        updateMuteUI();
        updateSpeakerUI();
    }

    /**
     * 設定監聽器
     */
    private void setupListeners() {
        btnHangup.setOnClickListener(v -> {
            Logger.info(TAG, "Hangup clicked");
            // Hangup gives immediate feedback and disables itself against a second press; the
            // screen closes only when the status observer sees DISCONNECTED.
            statusText.setText("結束通話中...");
            btnHangup.setEnabled(false);
            btnMute.setVisibility(View.INVISIBLE);
            btnSpeaker.setVisibility(View.INVISIBLE);
            SolvidorServiceEventBus.getInstance().postAction("HANGUP");
        });

        btnMute.setOnClickListener(v -> {
            // The icon flips before the action is posted, so it shows the requested state without
            // any confirmation being read back.
            isMuted = !isMuted;
            updateMuteUI();
            String action = isMuted ? "MUTE" : "UNMUTE";
            SolvidorServiceEventBus.getInstance().postAction(action);
        });

        // A press changes no local state; the icon and label update only when a new audio state
        // reaches the observer.
        btnSpeaker.setOnClickListener(v -> {
            // Cycle audio route via event bus action
            SolvidorServiceEventBus.getInstance().postAction("CYCLE_AUDIO_ROUTE");
        });
    }

    /**
     * 更新 Mute UI
     */
    private void updateMuteUI() {
        if (iconMute != null) {
            // Full opacity marks an active toggle and 0.4 a dimmed one; the speaker icon uses the
            // same scale.
            iconMute.setAlpha(isMuted ? 1.0f : 0.4f);
        }
    }

    private void updateSpeakerUI() {
        if (iconSpeaker != null) {
            // For example, route "bluetooth" and route "speaker" both give alpha 1.0; only
            // "earpiece" dims the icon.
            boolean isOnSpeaker = !"earpiece".equals(currentAudioRoute);
            iconSpeaker.setAlpha(isOnSpeaker ? 1.0f : 0.4f);
        }
        if (textSpeaker != null) {
            // A non-empty device name takes priority over the route. Otherwise speaker and
            // bluetooth get their own labels, and any other route, earpiece or unknown, falls back
            // to the earpiece label.
            if (currentAudioDeviceName != null && !currentAudioDeviceName.isEmpty()) {
                textSpeaker.setText(currentAudioDeviceName);
            } else {
                switch (currentAudioRoute) {
                    case "speaker":
                        textSpeaker.setText("擴音");
                        break;
                    case "bluetooth":
                        textSpeaker.setText("藍牙");
                        break;
                    default:
                        textSpeaker.setText("聽筒");
                        break;
                }
            }
        }
    }

    /**
     * 監聽狀態變化
     */
    private void observeStatus() {
        // 觀察發布者狀態
        SolvidorServiceEventBus.getInstance().getStatus().observe(this, new Observer<String>() {
            @Override
            public void onChanged(String newStatus) {
                Logger.info(TAG, "Status changed: " + newStatus + ", isSubscriberConnected: " + isSubscriberConnected);

                // Only two status strings are acted on; any other value, including null, is just
                // logged.
                if ("CONNECTED".equals(newStatus)) {
                    // Always mark publisher as connected
                    isConnected = true;

                    // If the subscriber is already connected, keep the subscriber UI.
                    // Otherwise, show the waiting state.
                    if (isSubscriberConnected) {
                        Logger.info(TAG, "Publisher ready but subscriber already connected, keeping current UI");
                        return;
                    }

                    // Default "Waiting" state
                    Logger.info(TAG, "Publisher ready, waiting for subscriber");
                    statusText.setText("等待對方..");

                    // Reset duration while waiting
                    durationText.setText("00:00");
                    durationText.setVisibility(View.GONE);

                    // Hide controls until connected
                    btnMute.setVisibility(View.INVISIBLE);
                    btnSpeaker.setVisibility(View.INVISIBLE);
                    // Hangup stays usable while waiting so the call can be cancelled, and enabling
                    // it here undoes an earlier hangup press's disable.
                    btnHangup.setVisibility(View.VISIBLE);
                    btnHangup.setEnabled(true);

                    if (btnReturnApp != null) {
                        btnReturnApp.setVisibility(View.INVISIBLE);
                    }
                } else if ("DISCONNECTED".equals(newStatus)) {
                    statusText.setText("通話結束");
                    // Stopping the timer before finish removes any pending refresh; onDestroy
                    // repeats the stop.
                    stopCallTimer();
                    finish();
                }
            }
        });

        // 觀察訂閱者連線狀態 (通話中)
        SolvidorServiceEventBus.getInstance().getSubscriberConnected().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean connected) {
                Logger.info(TAG, "Subscriber connected: " + connected);

                // A null value is treated the same as disconnected.
                if (connected != null && connected) {
                    // Subscriber Connected -> Truly Talking
                    isSubscriberConnected = true;
                    statusText.setText("通話中");
                    durationText.setVisibility(View.VISIBLE);

                    // Show Controls
                    btnMute.setVisibility(View.VISIBLE);
                    btnSpeaker.setVisibility(View.VISIBLE);
                    btnHangup.setVisibility(View.VISIBLE);
                    btnHangup.setEnabled(true);

                    if (btnReturnApp != null) {
                        btnReturnApp.setVisibility(View.VISIBLE);
                    }
                    // startCallTimer ignores repeat calls and keeps a non-zero callStartTime, so a
                    // start time restored after recreation carries on rather than resetting.
                    startCallTimer();
                } else {
                    // Subscriber Disconnected (or never fully connected)
                    isSubscriberConnected = false;
                    // stopCallTimer clears callStartTime, so a later reconnect counts from 00:00
                    // again.
                    stopCallTimer();
                    durationText.setVisibility(View.GONE);
                    durationText.setText("00:00");

                    // If the publisher never connected, status text and controls are left
                    // unchanged; only the timer and duration display are reset.
                    if (isConnected) { // Only if publisher is connected
                        statusText.setText("等待對方....");

                        // Hide controls while waiting
                        btnMute.setVisibility(View.INVISIBLE);
                        btnSpeaker.setVisibility(View.INVISIBLE);
                        // Keep hangup visible to allow cancel

                        if (btnReturnApp != null) {
                            btnReturnApp.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
        });

        // 觀察音訊狀態
        SolvidorServiceEventBus.getInstance().getAudioState().observe(this, new Observer<SolvidorServiceEventBus.AudioRouteState>() {
            @Override
            public void onChanged(SolvidorServiceEventBus.AudioRouteState state) {
                // A null state is ignored, so the previous route and label stay.
                if (state == null) {
                    return;
                }
                currentAudioRoute = state.route;
                currentAudioDeviceName = state.name;
                updateSpeakerUI();
            }
        });
    }

    /**
     * 開始計時
     */
    private void startCallTimer() {
        if (isTimerRunning) {
            Logger.info(TAG, "Timer already running, ignoring duplicate start");
            return;
        }

        Logger.info(TAG, "Starting call timer");
        isTimerRunning = true;
        // A start after stopCallTimer always finds 0 and reads the clock; only a value restored
        // from saved state is kept.
        if (callStartTime == 0) {
            callStartTime = System.currentTimeMillis();
        }
        // The first update runs immediately so the display does not wait a full second.
        updateCallDuration();
    }

    private void updateCallDuration() {
        // Double-check timer is still running and subscriber is still connected
        if (!isTimerRunning || !isSubscriberConnected) {
            return;
        }

        // Whole elapsed seconds are split into minutes and seconds: 125000 ms gives 125 s, 2 min 5
        // s, shown as 02:05. Minutes do not roll into hours, so 3725 s shows 62:05.
        long duration = (System.currentTimeMillis() - callStartTime) / 1000;
        long mins = duration / 60;
        long secs = duration % 60;
        String formatted = String.format("%02d:%02d", mins, secs);
        if (durationText != null) {
            durationText.setText(formatted);
        }
        // Each run schedules the next one a second later. Because elapsed time is recomputed from
        // the clock each time, late runs cause no drift. The loop ends when a run finds the timer
        // stopped or the subscriber gone, or when stopCallTimer removes the pending post.
        timerHandler.postDelayed(this::updateCallDuration, 1000);
    }

    /**
     * 停止計時
     */
    private void stopCallTimer() {
        Logger.info(TAG, "Stopping call timer");
        isTimerRunning = false;
        callStartTime = 0;
        // Passing null removes every pending callback and message on this handler; in this class
        // those are only the duration refreshes.
        timerHandler.removeCallbacksAndMessages(null);
    }

    private void returnToMainApp() {
        Logger.info(TAG, "Bringing main app to front");
        // Reuses the package's launcher intent. REORDER_TO_FRONT moves an already running launcher
        // activity to the top instead of starting a new copy. If the package has no launcher
        // entry, nothing happens.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only mute state and start time are saved; connection flags and the audio route are left
        // for the observers to set again.
        outState.putBoolean("isMuted", isMuted);
        outState.putLong("callStartTime", callStartTime);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes pending refreshes so the handler keeps no callback for a destroyed screen.
        stopCallTimer();
    }
}
