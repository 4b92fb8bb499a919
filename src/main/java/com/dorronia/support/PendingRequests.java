package com.dorronia.support;

import android.content.Context;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Queue of the requests that could not reach the server. DorroNiaApp saves it to "wus_ft" when the
 * app goes to the background and loads and resends it when the app returns.
 */
public class PendingRequests {

    private static volatile PendingRequests instance = null;
    private LinkedBlockingQueue<FailedRequest> pending;

    private PendingRequests() {
        this.pending = new LinkedBlockingQueue<>();
    }

    /**
     * Created lazily on the first call; afterwards every caller gets the same queue.
     */
    public static PendingRequests getInstance() {
        if (instance == null) {
            synchronized (PendingRequests.class) {
                if (instance == null) {
                    instance = new PendingRequests();
                }
            }
        }
        return instance;
    }

    public LinkedBlockingQueue<FailedRequest> getPending() {
        return this.pending;
    }

    /**
     * Moves every request of the given queue to the end of this one, leaving the given queue empty.
     */
    public void drainFrom(LinkedBlockingQueue<FailedRequest> queue) {
        queue.drainTo(this.pending);
    }

    /**
     * Sends every queued request again. A request that fails again is queued again by ApiClient, to
     * be sent on a later call.
     */
    public void resendPending(Context context) {
        ArrayList<FailedRequest> requests = new ArrayList<>();
        this.pending.drainTo(requests);
        for (FailedRequest request : requests) {
            ApiClient client = new ApiClient(context);
            client.sendAsync(request.getUrl(), null, null);
        }
    }
}
