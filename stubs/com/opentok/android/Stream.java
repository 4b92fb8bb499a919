// Stand-in for OpenTok's com.opentok.android.Stream: a media stream published into an in-process
// Session by one connection; hasVideo follows the publisher's video track and publishVideo, the
// video width its camera resolution or capturer.
package com.opentok.android;

public class Stream {
    private final Connection connection;
    boolean hasVideo;
    /** The publisher sending the stream, while published. */
    PublisherKit publisher;

    Stream(Connection connection, boolean hasVideo) {
        this.connection = connection;
        this.hasVideo = hasVideo;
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
}
