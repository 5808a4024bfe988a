// Stand-in for the OpenTok Android SDK (its native media engine and video cloud can't be had here):
// what a client sends into a session, shown in a plain Android view.
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class PublisherKit {

    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisher, Stream stream);

        void onStreamDestroyed(PublisherKit publisher, Stream stream);

        void onError(PublisherKit publisher, OpentokError error);
    }

    private final Context context;
    private View view;
    final String name;
    final boolean audioTrack;
    final boolean videoTrack;
    final int videoWidth;
    final int videoHeight;
    volatile boolean publishAudio = true;
    volatile boolean publishVideo = true;
    PublisherListener listener;
    Session session;
    Stream stream;

    PublisherKit(Context context, String name, boolean audioTrack, boolean videoTrack, int videoWidth, int videoHeight) {
        this.context = context;
        this.name = name;
        this.audioTrack = audioTrack;
        this.videoTrack = videoTrack;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }

    public void setPublisherListener(PublisherListener listener) {
        this.listener = listener;
    }

    public void setPublishAudio(boolean publishAudio) {
        this.publishAudio = publishAudio;
    }

    public void setPublishVideo(boolean publishVideo) {
        this.publishVideo = publishVideo;
    }

    public void setAudioFallbackEnabled(boolean enabled) {
        // Audio fallback only matters on a congested network, which one process never has.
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
            session.unpublish(this);
        }
    }
}
