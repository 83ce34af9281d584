/*
 * Holds one process-wide set of app services (toasts, result database, notifications, lookup API,
 * contact access, settings) built from a Context, and exposes them through getters and through
 * static shortcuts that all go through getInstance. One of the init methods must run before any
 * shortcut; otherwise getInstance throws IllegalStateException. Each init call replaces the
 * previous instance.
 */
package is.ja.jandroid;

import android.content.Context;
import android.util.Log;

import is.ja.resultparser.Contact;
import is.ja.resultparser.JaLookupException;

public class ResourceFactory {
    private static ResourceFactory instance;
    private final Context context;
    private ToastMaster toastMaster;
    private ResultDbAdapter db;
    private NotificationMaster nm;
    private API api;
    private ContactAccessor contactAccessor;
    private Settings settings;

    private ResourceFactory(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        ResourceFactory inst = new ResourceFactory(context);
        // The instance is published before its services are created, so if a later constructor
        // throws, getInstance returns a factory whose remaining service fields are null.
        instance = inst;
        inst.toastMaster = new ToastMaster(context);
        inst.db = ResultDbAdapter.getInstance(context);
        inst.nm = new NotificationMaster(context);
        inst.api = new API(context);
        inst.contactAccessor = ContactAccessor.getInstance(context);
        inst.settings = Settings.getInstance(context);
    }
    
    /**
     * Installs the given factory unchanged; none of its services are created here, so its getters
     * return whatever that object already holds.
     */
    public static void init(ResourceFactory f) {
        instance = f;
    }

    public static ResourceFactory getInstance() {
        if (instance == null)
            throw new IllegalStateException("ResourceFactory not initialized");
        return instance;
    }

    public ToastMaster getToastMaster() {
        return toastMaster;
    }

    public ResultDbAdapter getResultDbAdapter() {
        return db;
    }

    public NotificationMaster getNotificationMaster() {
        return nm;
    }

    public API getAPI() {
        return api;
    }

    public ContactAccessor getContactAccessor() {
        return contactAccessor;
    }

    public Settings getSettings() {
        return settings;
    }

    public static void displayToast(Contact result) {
        // Secret numbers never get a toast; result must be non-null or this throws
        // NullPointerException.
        if (!result.isSecretNumber()) {
            Log.d("sm", "displayToast");
            getInstance().getToastMaster().display(result);
        }
    }

    public static void cancelToast() {
        Log.d("sm", "cancelToast");
        getInstance().getToastMaster().cancelToast();
    }

    public static ResultDbAdapter getDbOpenForRead() {
        // Returns whatever openForRead returns on the shared adapter.
        return getDb().openForRead();
    }

    public static ResultDbAdapter getDb() {
        return getInstance().getResultDbAdapter();
    }

    public static void notifyUser(Contact result) {
        Log.d("sm", "notifyUser");
        getInstance().getNotificationMaster().notifyUser(result);
    }

    public static Contact APILookup(String localizedPhoneNumber, boolean isIncomingCall,
            Contact.CallDirection direction) throws JaLookupException {
        Log.d("sm", "APILookup");
        // Any JaLookupException from the API lookup propagates unchanged to the caller.
        return getInstance().getAPI().lookup(localizedPhoneNumber, isIncomingCall, direction);
    }

    public static boolean contactsContainsPhone(String number) {
        return getInstance().getContactAccessor().haveContactForPhone(number);
    }

    public Context getContext() {
        return context;
    }
}
