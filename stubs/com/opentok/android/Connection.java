// Stand-in for OpenTok's com.opentok.android.Connection: one client's connection to an
// in-process Session, identified by a unique id.
package com.opentok.android;

import java.util.UUID;

public class Connection {
    private final String connectionId = UUID.randomUUID().toString();

    Connection() {
    }

    public String getConnectionId() {
        return connectionId;
    }
}
