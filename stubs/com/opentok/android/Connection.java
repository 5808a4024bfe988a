// Stand-in for the OpenTok Android SDK (its native media engine and video cloud can't be had here):
// one client's connection to a session.
package com.opentok.android;

import java.util.Date;
import java.util.UUID;

public class Connection {

    private final String connectionId = UUID.randomUUID().toString();
    private final Date creationTime = new Date();
    private final String data;

    Connection(String data) {
        this.data = data;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public Date getCreationTime() {
        return creationTime;
    }

    public String getData() {
        return data;
    }
}
