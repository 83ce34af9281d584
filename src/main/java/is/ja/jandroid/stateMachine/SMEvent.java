/*
 * Wraps a phone-state broadcast Intent together with a TelephonyManager call state, reading the
 * direction from the boolean "outgoing" extra, which defaults to false (incoming). getPhoneNumber
 * picks the outgoing-number extra or the incoming-number extra according to that direction, and
 * setCallDirection can overwrite the direction after construction, which also changes which extra
 * getPhoneNumber reads.
 */
package is.ja.jandroid.stateMachine;

import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import is.ja.resultparser.Contact;

public class SMEvent {
    public static final String OUTGOING = "outgoing";
    private final Intent intent;
    private final int callState;
    private boolean outgoing;

    public SMEvent(Intent intent, int callState) {
        this.intent = intent;
        this.callState = callState;
        this.outgoing = intent.getBooleanExtra(OUTGOING,false);

       Log.d("smevent",toString());
    }

    public boolean callStateIdle(){
        return  (callState==TelephonyManager.CALL_STATE_IDLE);
    }
    public boolean callStateRinging(){
        return (callState==TelephonyManager.CALL_STATE_RINGING);
    }
    boolean callStateOffHook(){
        return (callState==TelephonyManager.CALL_STATE_OFFHOOK);
    }
    public boolean directionOutgoing(){
        return outgoing;
    }
    public boolean directionIncoming(){
        return !outgoing;
    }
    String getPhoneNumber(){
        return outgoing ? intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER) : intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
    }
    public Contact.CallDirection getCallDirection(){
        return outgoing ? Contact.CallDirection.OUT : Contact.CallDirection.IN;
    }
    public int getCallState(){
        return callState;
    }

    /**
     * Only an idle event with incoming direction counts as the end of a call; an outgoing idle
     * event does not.
     */
    public boolean endOfCall() {
        return callStateIdle() && !directionOutgoing();
    }

    /**
     * Call states other than the three TelephonyManager constants are shown as "?".
     */
    String callStateAsString(int callState){
        String s="?";
        switch (callState) {
            case TelephonyManager.CALL_STATE_IDLE:
                s ="IDLE";
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                s ="RINGING";
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                s ="OFFHOOK";
                break;
        }
        return s;
    }

    @Override
    public String toString(){
        return "EVENT: "+callStateAsString(callState) + " " + (outgoing ? "Out" : "In");
    }

    public void setCallDirection(Contact.CallDirection callDirection) {
        this.outgoing=callDirection==Contact.CallDirection.OUT;
    }
}
