// Stand-in for the OpenTok Android SDK (its native media engine and video cloud can't be had here):
// what a client receives of another's stream, shown in a plain Android view.
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class SubscriberKit {

    public interface SubscriberListener {
        void onConnected(SubscriberKit subscriber);

        void onDisconnected(SubscriberKit subscriber);

        void onError(SubscriberKit subscriber, OpentokError error);
    }

    private final Context context;
    private final Stream stream;
    private View view;
    boolean subscribeToAudio = true;
    boolean subscribeToVideo = true;
    SubscriberListener listener;
    Session session;

    SubscriberKit(Context context, Stream stream) {
        this.context = context;
        this.stream = stream;
    }

    public Stream getStream() {
        return stream;
    }

    public void setSubscriberListener(SubscriberListener listener) {
        this.listener = listener;
    }

    public void setSubscribeToAudio(boolean subscribeToAudio) {
        this.subscribeToAudio = subscribeToAudio;
    }

    public void setSubscribeToVideo(boolean subscribeToVideo) {
        this.subscribeToVideo = subscribeToVideo;
    }

    public void setStyle(String key, String value) {
        // The plain view has no video to scale.
    }

    public View getView() {
        if (view == null) {
            view = new View(context);
        }
        return view;
    }

    public void destroy() {
        if (session != null) {
            session.unsubscribe(this);
        }
    }
}
