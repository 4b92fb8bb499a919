// Stand-in for OpenTok's com.opentok.android.Stream: a media stream published into an in-process
// Session by one connection; hasVideo follows the publisher's video track and publishVideo, the
// video dimensions its camera resolution or capturer.
package com.opentok.android;

import java.util.UUID;

public class Stream {
    private final String streamId = UUID.randomUUID().toString();
    private final Connection connection;
    boolean hasVideo;
    boolean hasAudio;
    /** The publisher sending the stream, while published. */
    PublisherKit publisher;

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

    /** The width of the video now sent: the publisher's camera resolution or custom capturer's. */
    public int getVideoWidth() {
        return publisher == null ? 0 : publisher.videoSize()[0];
    }

    public int getVideoHeight() {
        return publisher == null ? 0 : publisher.videoSize()[1];
    }

    public boolean hasAudio() {
        return hasAudio;
    }
}
