// Stand-in for the OpenTok Android SDK (its native media engine and video cloud can't be had here):
// a publisher's stream in a session; audio and video follow what the publisher sends.
package com.opentok.android;

import java.util.Date;
import java.util.UUID;

public class Stream {

    public enum StreamVideoType {
        StreamVideoTypeCamera,
        StreamVideoTypeScreen
    }

    private final String streamId = UUID.randomUUID().toString();
    private final Date creationTime = new Date();
    private final Connection connection;
    final PublisherKit publisher;

    Stream(Connection connection, PublisherKit publisher) {
        this.connection = connection;
        this.publisher = publisher;
    }

    public String getStreamId() {
        return streamId;
    }

    public Connection getConnection() {
        return connection;
    }

    public Date getCreationTime() {
        return creationTime;
    }

    public String getName() {
        return publisher.name;
    }

    public boolean hasAudio() {
        return publisher.audioTrack && publisher.publishAudio;
    }

    public boolean hasVideo() {
        return publisher.videoTrack && publisher.publishVideo;
    }

    public int getVideoWidth() {
        return publisher.videoWidth;
    }

    public int getVideoHeight() {
        return publisher.videoHeight;
    }

    public StreamVideoType getStreamVideoType() {
        return StreamVideoType.StreamVideoTypeCamera;
    }
}
