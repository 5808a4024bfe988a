// Stand-in for the OpenTok Android SDK (its native media engine and video cloud can't be had here):
// the audio device that plays a call, with its output mode.
package com.opentok.android;

public class BaseAudioDevice {

    public enum OutputMode {
        SpeakerPhone,
        Handset
    }

    OutputMode outputMode = OutputMode.Handset;

    public boolean setOutputMode(OutputMode outputMode) {
        this.outputMode = outputMode;
        return true;
    }
}
