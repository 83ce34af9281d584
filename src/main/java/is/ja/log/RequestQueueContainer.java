/*
 * Supplies one lazily built Volley queue for log uploads, using OkHttpStack and the manager's
 * context, unless setRequestQueue stored a queue first.
 */
package is.ja.log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class RequestQueueContainer {


    private static RequestQueue mLoggingRequestQueue;

    static void setRequestQueue(RequestQueue q) {
        mLoggingRequestQueue = q;
    }

    static RequestQueue getRequestQueue() {
        if (mLoggingRequestQueue == null) {
            // Needs LoggingServiceManager.init to have run, since the context comes from it.
            mLoggingRequestQueue = Volley.newRequestQueue(LoggingServiceManager.getInstance().getContext(), new OkHttpStack());
        }
        return mLoggingRequestQueue;
    }
}
