/*
 * Keeps one process-wide holder for the logging settings and the binding to LoggingService. init
 * creates it once with the context, imsi, event version and user-agent title. The constructor
 * binds the service, and the connection callback stores it once the bind completes. Event reads
 * the imsi, version and user-agent string from here, and Analytics asks it to schedule uploads,
 * which reach the service only while it is bound.
 */
package is.ja.log;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;

public class LoggingServiceManager {

    private Context context;


    private int eventVersion;
    private String imsi;
    private String userAgentTitle;

    private LoggingServiceManager(Context context, String imsi, int eventVersion, String userAgentTitle) {
        this.context = context;
        this.imsi = imsi;
        this.eventVersion = eventVersion;
        this.userAgentTitle = userAgentTitle;

        // Binding completes asynchronously, so until onServiceConnected runs,
        // submitLoggingBacklogLater does nothing and queued events wait for a later call.
        startLoggingService();
    }

    private LoggingService mLoggingService;

    private ServiceConnection mLoggingServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to LoggingService, cast the IBinder and get the LoggingService instance
            LoggingService.LocalBinder binder = (LoggingService.LocalBinder) service;
            // The cast holds because LoggingService.onBind returns its LocalBinder within the same
            // process.
            mLoggingService = binder.getService();
            mLoggingServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // mLoggingService keeps its old value, but the false flag stops any further calls to
            // it.
            mLoggingServiceBound = false;
        }
    };


    private boolean mLoggingServiceBound;




    private static LoggingServiceManager instance;

    /**
     * Only the first call has any effect; the arguments of later calls are ignored.
     */
    public static void init(Context context, String imsi, int eventVersion, String userAgentTitle) {
        if (instance == null) {
            instance = new LoggingServiceManager(context, imsi, eventVersion, userAgentTitle);
        }
    }

    public static LoggingServiceManager getInstance() {
        // Null until init has been called.
        return instance;
    }


    void startLoggingService() {
        Intent intent = new Intent(context, LoggingService.class);
        context.bindService(intent, mLoggingServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public void submitLoggingBacklogLater() {
        if (mLoggingServiceBound) {
            mLoggingService.submitLater();
        }
    }


    public String getUserAgentString() {
        String pkgName = context.getPackageName();
        String version = "<unknown>";
        PackageManager pkgmgr = context.getPackageManager();
        if (pkgmgr != null) {
            try {
                // If the package is not found, the version stays <unknown>.
                version = pkgmgr.getPackageInfo(pkgName, 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // For example, a title of Demo and a versionName of 2.3 yield Demo, v2.3.
        return userAgentTitle + ", v" + version;
    }


    public Context getContext() {
        return context;
    }

    public int getEventVersion() {
        return eventVersion;
    }

    public String getImsi() {
        return imsi;
    }
}
