// Stand-in for the OpenTok Android SDK (its native media engine and video cloud can't be had here):
// holds the one audio device that calls use.
package com.opentok.android;

public class AudioDeviceManager {

    private static final BaseAudioDevice AUDIO_DEVICE = new BaseAudioDevice();

    public static BaseAudioDevice getAudioDevice() {
        return AUDIO_DEVICE;
    }
}
