/*
 * Runs a per-call lookup state machine on its own thread, started by the constructor, consuming
 * SMEvents from the EventQueue that created it. From IDLE it decides from settings and the
 * caller's number whether to look the number up; a lookup first reads the cached contact from the
 * database and calls the remote API only if the entry is absent or expired, stores the result with
 * a call direction, then waits for the call state to change. A failed lookup stores an error entry
 * and retries in POST_LOOKUP through ConnectionChangeReceiver once a data connection is available.
 * The loop ends when a state other than IDLE moves back to IDLE, so each instance serves one call.
 */
package is.ja.jandroid.stateMachine;

import android.content.Context;
import android.content.res.Resources;
import android.telephony.TelephonyManager;
import android.util.Log;

import is.ja.jandroid.ConnectionChangeReceiver;
import is.ja.jandroid.ErrorMessages;
import is.ja.jandroid.HeaderProgressWheel;
import is.ja.jandroid.R;
import is.ja.jandroid.ResourceFactory;
import is.ja.jandroid.ResultDbAdapter;
import is.ja.jandroid.Settings;
import is.ja.log.Event;
import is.ja.resultparser.Contact;
import is.ja.resultparser.JaLookupException;

public class StateMachine implements Runnable {
    public static final String LOG_TAG = "sm";
    /**
     * Bumped once per instance; EventQueue only prints it in its log lines.
     */
    static int id=0;
    private  State state =        State.IDLE;
    private Contact contact;
    EventQueue eventQueue;
    private String phoneNumber;
    /**
     * Set by nextState on a move from a non-IDLE state back to IDLE, which ends the run loop.
     */
    private boolean finished =    false;
    /**
     * Set in MISSED_CALL so a later POST_LOOKUP stores the retried result as IN_MISSED instead of
     * the event's direction.
     */
    private boolean missedCall;
    private final Resources res;
    /**
     * Holds a failed incoming lookup; MISSED_CALL uses it to choose POST_LOOKUP over NOTIFY_USER,
     * and IDLE resets it.
     */
    private JaLookupException error;
    private Context context;

    StateMachine(EventQueue eventQueue, Resources res){
        Log.d(LOG_TAG,"new SM");
        this.eventQueue = eventQueue;
        this.res = res;
        // The machine's thread starts here and blocks on the queue until an event arrives.
        new Thread(this).start();
        id++;
        context = ResourceFactory.getInstance().getContext();
    }

    public enum State {IDLE,LOOKUP_OUTGOING,LOOKUP_INCOMING,NOTIFY_USER,POST_LOOKUP,POST_STORE,MISSED_CALL,OFF_HOOK,WAIT_FOR_IDLE}

    /**
     * With the client inactive the machine never leaves IDLE. A ringing event with no number
     * always leaves. Otherwise a number leaves only if the event is incoming or outgoing lookups
     * are enabled, and only if the number is not in the phone's contacts or contact lookups are
     * enabled; e.g. an incoming call from a saved contact with contact lookups off stays in IDLE.
     */
    private boolean leaveIdleState(SMEvent e) {
        boolean leave;

        Settings settings = ResourceFactory.getInstance().getSettings();
        if(settings.getClientActive()){

            String phoneNumber = e.getPhoneNumber();
            leave = (null==phoneNumber && e.callStateRinging());

            if(!leave && (!e.directionOutgoing() || settings.getLookupOutgoingActive())) {
                    leave = null!=phoneNumber && (!ResourceFactory.contactsContainsPhone(phoneNumber) || settings.getLookupPhoneContactsActive());
            }
        }else{
            leave=false;
        }
        return leave;
    }

    @Override
    public void run() {
        try {
            SMEvent e = null;
            while(!finished){
                Log.d(LOG_TAG,"state: "+state);
                switch (state ) {
                    case IDLE:
                        ResourceFactory.cancelToast();
                        error=null;
                        contact = null;
                        missedCall =false;
                        // Accepts any of the three call states; a poll that waits past the queue's
                        // timeout throws TimeoutException, which ends run.
                        e = eventQueue.poll(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK);
                        phoneNumber = e.getPhoneNumber();
                        Log.d(LOG_TAG, "PHONE: " + phoneNumber);
                        if (leaveIdleState(e)) {
                            // Outgoing idle or off-hook events start an outgoing lookup and any
                            // ringing event starts an incoming one; an incoming idle or off-hook
                            // event matches neither, so the state stays IDLE and the loop polls
                            // again without finishing.
                            if ((e.callStateIdle() || e.callStateOffHook()) && e.directionOutgoing()) {
                                nextState(State.LOOKUP_OUTGOING);
                            } else if (e.callStateRinging()) {
                                nextState(State.LOOKUP_INCOMING);
                            }
                        }
                        break;
                    case NOTIFY_USER:
                        ResourceFactory.notifyUser(contact);
                        // Moving from NOTIFY_USER to IDLE sets finished, so this instance stops
                        // after notifying.
                        nextState(State.IDLE);
                        break;

                    case POST_LOOKUP:
                        final SMEvent event=e;
                        // A holder is needed because the anonymous callback can only capture final
                        // locals but must choose the next state.
                        final StateHolder nextState = new StateHolder(State.IDLE);
                        Log.d("xyz","calling setProxy()");
                        ConnectionChangeReceiver.setProxy(context, new ConnectionChangeReceiver.ConnectionChangeReceiverProxy() {
                            @Override
                            public void dataConnectionAvaiable() {
                                    Log.d("xyz","in dataConnectionAvaiable()");
                                Event.log(context, event.getCallDirection() == Contact.CallDirection.IN ? "search-lookup-incoming-after-call" : "search-lookup-outgoing-after-call");
                                try {
                                    Contact result = remoteLookup(phoneNumber, contact, false, event.getCallDirection());
                                    logLookupSuccess(contact);
                                    //We must retain the entry in the contacts database
                                    result.setId(contact.getId());
                                    // missedCall is true only when this retry was reached through
                                    // MISSED_CALL.
                                    contact = storeInDb(result, missedCall ? Contact.CallDirection.IN_MISSED : event.getCallDirection());
                                    Log.d("xyz", "in dataConnectionAvaiable() setting state to NOTIFY_USER");
                                    nextState.state=State.NOTIFY_USER;
                                } catch (JaLookupException e1) {
                                    Event.log(context, "search-lookup-after-call-error", "query", phoneNumber);
                                }
                            }
                        },30000);
                        // The holder is read as soon as setProxy returns: it is NOTIFY_USER only
                        // if the callback has already run by then, otherwise IDLE, which finishes
                        // the machine.
                        nextState(nextState.state);
                        Log.d("xyz","returned from setProxy() state:" + state.toString());
                        break;

                    case LOOKUP_OUTGOING:
                        try {
                            contact=ResourceFactory.getDbOpenForRead().getContactSetNumber(phoneNumber);
                            if (null==contact || contact.isExpired()) {
                                //contact is not in the cache or expired
                                Event.log(context, "search-lookup-outgoing-in-call");
                                // The old entry is kept so logLookupSuccess can log an
                                // expired-entry refresh as an update rather than a new result.
                                Contact cached = contact;
                                contact = remoteLookup(phoneNumber,contact,true, Contact.CallDirection.OUT);
                                logLookupSuccess(cached);
                            }
                            // Stored on a cache hit too, so the entry is always recorded with
                            // direction OUT.
                            contact=storeInDb(contact, Contact.CallDirection.OUT);
                            // Blocks until the call goes idle; poll drops events with any other
                            // state.
                            e=eventQueue.poll(TelephonyManager.CALL_STATE_IDLE);
                            nextState(State.NOTIFY_USER);
                        } catch (JaLookupException ex) {
                            logInCallLookupError();
                            contact=storeInDb(contact,ex,phoneNumber, Contact.CallDirection.OUT);
                            e=eventQueue.poll(TelephonyManager.CALL_STATE_IDLE);
                            nextState(State.POST_LOOKUP);
                        }
                        break;
                    case LOOKUP_INCOMING:
                        try {
                            contact=ResourceFactory.getDbOpenForRead().getContactSetNumber(phoneNumber);
                            if (null==contact || contact.isExpired()) {
                                //contact is not in the cache or expired
                                Event.log(context, "search-lookup-incoming-in-call");
                                Contact cached = contact;
                                contact = remoteLookup(phoneNumber,contact,true, Contact.CallDirection.IN);
                                logLookupSuccess(cached);
                            }
                            contact=storeInDb(contact, Contact.CallDirection.IN);
                            // The toast appears only while nothing more is queued and the number
                            // is known and not a saved contact.
                            if (displayToast()){
                                ResourceFactory.displayToast(contact);
                            }
                            e=eventQueue.poll(TelephonyManager.CALL_STATE_IDLE,TelephonyManager.CALL_STATE_OFFHOOK);
                            ResourceFactory.cancelToast();
                            // Idle straight after ringing means the call was missed; off-hook
                            // means it was answered.
                            nextState(e.callStateIdle() ? State.MISSED_CALL: State.OFF_HOOK);
                        } catch (JaLookupException ex) {
                            Log.d("Statemachine","Error is: " + ex.toString());
                            if (displayToast()) {
                                ResourceFactory.getInstance().getToastMaster().display(context.getString(R.string.no_network),phoneNumber);
                            }
                            logInCallLookupError();
                            contact=storeInDb(contact,ex,phoneNumber, Contact.CallDirection.IN);
                            e=eventQueue.poll(TelephonyManager.CALL_STATE_IDLE,TelephonyManager.CALL_STATE_OFFHOOK);
                            ResourceFactory.cancelToast();
                            error = ex;
                            // An answered call whose lookup failed waits for idle, then retries
                            // after the call.
                            nextState(e.callStateIdle() ? State.MISSED_CALL: State.WAIT_FOR_IDLE);
                        }


                        break;
                    case MISSED_CALL:
                        missedCall =true;
                        contact=storeInDb(contact, Contact.CallDirection.IN_MISSED);
                        // A missed call with a successful lookup notifies at once; one whose
                        // lookup failed retries first.
                        nextState(null==error ? State.NOTIFY_USER : State.POST_LOOKUP);
                        break;
                    case WAIT_FOR_IDLE:
                        e=eventQueue.poll(TelephonyManager.CALL_STATE_IDLE);
                        nextState(State.POST_LOOKUP);
                        break;
                    case OFF_HOOK:
                        e=eventQueue.poll(TelephonyManager.CALL_STATE_IDLE);
                        nextState(State.NOTIFY_USER);
                        break;
                    case POST_STORE:
                        break;
                    default:
                }
            }
        } catch (InterruptedException e) {
        } catch (EventQueue.TimeoutException e) {
        } finally {
            // Runs on every exit, whether by finishing, interrupt, timeout or an unchecked
            // exception.
            ResourceFactory.cancelToast();
        }
    }

    private boolean displayToast() {
        return eventQueue.isEmpty() && phoneNumber!=null && !ResourceFactory.contactsContainsPhone(phoneNumber);
    }

    private void logInCallLookupError() {
        Event.log(context,"search-lookup-in-call-error","query",phoneNumber);
    }

    private void logLookupSuccess(Contact cached){
        // A lookup that replaces an expired entry is logged as an update, any other as new.
        Event.log(context,null!=cached && cached.isExpired() ? "search-results-receive-update" : "search-results-receive-new").putFrom(contact);
    }

    /**
     * Only a move from a non-IDLE state into IDLE finishes the machine; IDLE to IDLE keeps it
     * polling.
     */
    private void nextState(State newState){
        if(state!=State.IDLE && newState==State.IDLE) {
            finished=true;
        }
        state=newState;
    }

    public State getState(){
        return state;
    }

    /**
     * Builds an error contact from the exception, giving it the cached entry's id when there is
     * one so both share an id.
     */
    private Contact storeInDb(Contact persisted, JaLookupException error, String phoneNumber, Contact.CallDirection callDirection) {
        Contact err = new Contact(error.isPersistedContact(), phoneNumber, error.getErrorCode(), error.getMessage());
        if(null!=persisted) {
            err.setId(persisted.getId());
        }
        return storeInDb(err,callDirection);
    }


    /**
     * Sets the direction on the instance, saves a clone, then marks the instance persisted and
     * returns it; the header progress wheel is stopped after each save.
     */
    private Contact storeInDb(Contact toBeStored, Contact.CallDirection callDirection) {
        toBeStored.setCallDirection(callDirection);
        ResultDbAdapter db = ResourceFactory.getDb();
        db.save(toBeStored.getClone(), true);
        toBeStored.setPersisted(true);
        HeaderProgressWheel.stop();
        return toBeStored;
    }

    /**
     * A null number skips the API and yields a secret-number contact with an empty number; a null
     * API result yields a not-found contact for the number. A persisted cached contact passes its
     * id and persisted flag to the result. On JaLookupException the exception records whether such
     * a persisted contact existed, which the error form of storeInDb passes into the error
     * contact.
     */
    private Contact remoteLookup(String phonenumber, Contact persistedContact, boolean duringCall, Contact.CallDirection direction) throws JaLookupException {
        Contact r;
        try {
            if(null!=phonenumber) {
                r = ResourceFactory.APILookup(phoneNumber, duringCall, direction);
                if (null == r) {
                    r =new Contact();
                    r.setErrorCode(ErrorMessages.NOT_FOUND);
                    r.setNafn(res.getString(R.string.unknown_number));
                    r.addPhoneNumber(phonenumber);
                    r.setLastUsedNumber(phonenumber);
                }
            }else{
                r =new Contact();
                r.setSecretNumber(true);
                r.setNafn(res.getString(R.string.secret_number));
                r.addPhoneNumber("");
                r.setLastUsedNumber("");
            }

            if (null!=persistedContact && persistedContact.isPersisted()) {
                r.setPersisted(true);
                r.setId(persistedContact.getId());
            }
            // Each result, including secret and not-found ones, is stamped with the current time
            // in milliseconds.
            r.setLastUpdated(System.currentTimeMillis());
            return r;
        } catch (JaLookupException ex) {
            ex.setPersistedContact(null!=persistedContact && persistedContact.isPersisted());
            throw ex;
        }

    }

    private class StateHolder {
        State state;

        public StateHolder(State state) {
            this.state = state;
        }
    }
}
