// Stand-in for OpenTok's com.opentok.android.Stream: a media stream published into an in-process
// Session by one connection; hasVideo follows the publisher's video track and publishVideo.
package com.opentok.android;

import java.util.UUID;

public class Stream {
    private final String streamId = UUID.randomUUID().toString();
    private final Connection connection;
    boolean hasVideo;
    boolean hasAudio;

    Stream(Connection connection, boolean hasVideo, boolean hasAudio) {
        this.connection = connection;
        this.hasVideo = hasVideo;
        this.hasAudio = hasAudio;
    }

    public String getStreamId() {
        return streamId;
    }

    public Connection getConnection() {
        return connection;
    }

    public boolean hasVideo() {
        return hasVideo;
    }

    public boolean hasAudio() {
        return hasAudio;
    }
}
