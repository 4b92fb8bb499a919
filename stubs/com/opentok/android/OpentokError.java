// Stand-in for OpenTok's com.opentok.android.OpentokError: an error reported by the in-process
// Session or a publisher, carrying its message.
package com.opentok.android;

public class OpentokError {
    private final String message;

    public OpentokError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
