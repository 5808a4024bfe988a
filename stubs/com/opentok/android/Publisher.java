// Stand-in for the OpenTok Android SDK (its native media engine and video cloud can't be had here):
// a camera publisher and its builder.
package com.opentok.android;

import android.content.Context;

public class Publisher extends PublisherKit {

    public enum CameraCaptureResolution {
        LOW(352, 288),
        MEDIUM(640, 480),
        HIGH(1280, 720);

        final int width;
        final int height;

        CameraCaptureResolution(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public enum CameraCaptureFrameRate {
        FPS_1,
        FPS_7,
        FPS_15,
        FPS_30
    }

    /** 0 is the front camera, 1 the back one. */
    int cameraIndex = 0;

    Publisher(Context context, String name, boolean audioTrack, boolean videoTrack, CameraCaptureResolution resolution) {
        super(context, name, audioTrack, videoTrack, resolution.width, resolution.height);
    }

    /**
     * Only flips an index here; in the OpenTok SDK this switches the camera that captures video.
     */
    public void cycleCamera() {
        cameraIndex = (cameraIndex + 1) % 2;
    }

    public static class Builder {
        private final Context context;
        private String name;
        private boolean audioTrack = true;
        private boolean videoTrack = true;
        private CameraCaptureResolution resolution = CameraCaptureResolution.MEDIUM;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder audioTrack(boolean audioTrack) {
            this.audioTrack = audioTrack;
            return this;
        }

        public Builder videoTrack(boolean videoTrack) {
            this.videoTrack = videoTrack;
            return this;
        }

        public Builder resolution(CameraCaptureResolution resolution) {
            this.resolution = resolution;
            return this;
        }

        public Builder frameRate(CameraCaptureFrameRate frameRate) {
            // A plain view draws no frames.
            return this;
        }

        public Publisher build() {
            return new Publisher(context, name, audioTrack, videoTrack, resolution);
        }
    }
}
