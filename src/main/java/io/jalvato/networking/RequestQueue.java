/*
 * Lazily created singleton that owns the shared request queue. It sends each request through
 * ABRequest.callAsync and resends failures from the main-thread callback.
 */
package io.jalvato.networking;

import io.jalvato.Constants;
import io.jalvato.JalvaTo;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Holds the requests that RequestOperator drains, and sends them.
 */
public class RequestQueue {

    private static RequestQueue instance = null;

    /**
     * A concurrent queue, so producers and the draining thread need no extra locking.
     */
    public final Queue<ABRequest> requestQueue = new ConcurrentLinkedQueue<>();

    public static synchronized RequestQueue getInstance() {
        if (instance == null) {
            instance = new RequestQueue();
        }
        return instance;
    }

    /**
     * Sends without blocking the caller. While JalvaTo.ensureRequestMode is on, a failed send is
     * tried again, up to Constants.MAX_RETRY times.
     */
    public void execute(ABRequest request) {
        request.callAsync(new ABRequest.Callback() {
            @Override
            public void done(ABRequest request, ABResponse response) {
                // Status 503 gives 5 and status 0 gives 0, so both retry; 204 gives 2 and stops.
                // That allows at most Constants.MAX_RETRY + 1 sends, with no delay between them.
                if (response.statusCode / 100 != 2 && JalvaTo.ensureRequestMode && request.retries < Constants.MAX_RETRY) {
                    request.retries++;
                    execute(request);
                }
            }
        });
    }
}
