package com.dorronia.support;

import java.io.Serializable;

/**
 * A request that could not reach the server, kept in PendingRequests to be sent again.
 */
public class FailedRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The full request URL, parameters included. */
    private String url;

    public FailedRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return this.url;
    }
}
