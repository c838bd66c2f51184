/*
 * Sends queued requests through one lazily built RequestOperator that wraps the RequestQueue
 * singleton. enqueue always adds to the queue but drains it only after setInstallFinished. The
 * drain runs on the calling thread while holding the queue's lock, executing requests one by one
 * until the queue is empty or the stop flag is seen.
 */
package io.jalvato.networking;

import android.content.Context;
import android.content.SharedPreferences;

import io.jalvato.JalvaTo;
import io.jalvato.Constants;
import io.jalvato.Logger;

/**
 * Request Operator Class , It acts as Singleton
 * 요청을 만들어 RequestQueue에 전송 한다.
 */
public class RequestOperator {
    RequestQueue rq;
    private static boolean isInstallFinished = false;

    private static RequestOperator instance = null;
    private volatile boolean stoping = false;
    private boolean isStoped = false;
    private final Object syncStop = new Object();
    private Context context = JalvaTo.getContext();

    private SharedPreferences prefs = context.getSharedPreferences(Constants.PREFS, Context.MODE_PRIVATE);

    /**
     * Static RequestOperator getInstance func.
     */
    public static RequestOperator getInstance() {
        // Field initializers read JalvaTo.getContext(), so the first call must come after init
        // has set the context.
        if (instance == null) {
            instance = new RequestOperator();
        }
        return instance;
    }

    /**
     * Initializing RequestOperator
     */
    private RequestOperator() {
        rq = RequestQueue.getInstance();
    }


    public void Stop(boolean value) {
        synchronized (syncStop) {
            this.stoping = value;
        }
    }

    public static void setInstallFinished() {
        isInstallFinished = true;
    }

    public void enqueue(ABRequest request) {
        if (request == null) return;
        // Adding comes before the install check, so requests made before install finished are sent
        // by the first enqueue after it.
        rq.requestQueue.add(request);
        if (isInstallFinished) {
            run();
        }
    }

    private void run() {
        synchronized (rq.requestQueue) {
            try {
                // run clears the stop flag on entry, so a Stop(true) made before a drain starts
                // does not prevent it; only one set during the loop ends it.
                this.stoping = false;
                this.isStoped = false;

                while (!stoping) {
                    ABRequest now = rq.requestQueue.poll();
                    // No more request;
                    if (now == null) {
                        break;
                    }
                    rq.execute(now);
                }
                if (stoping) {
                    isStoped = true;
                }

            } catch (Exception e) {
                Logger.d("[QUEUE STOPPED]Queue Stopped with Exception " + e.getMessage());
            }

        }
    }

}
