package is.ja.jandroid.stateMachine;

import android.content.res.Resources;
import android.util.Log;

import is.ja.resultparser.Contact;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class EventQueue {
    private  LinkedBlockingQueue<SMEvent> fifo = new LinkedBlockingQueue<SMEvent>();
    private  StateMachine    stateMachine;
    private  Contact.CallDirection callDirection = Contact.CallDirection.IN;

    public EventQueue(Resources res){
        stateMachine = new StateMachine(this,res);
    }

    public void put(SMEvent e){
        try {
            // Direction is sticky: once an OUT event is put, every event that poll later returns
            // is marked OUT. It is set before the event is queued, so a poll already waiting
            // can't take the event first.
            if (e.getCallDirection()== Contact.CallDirection.OUT){
                callDirection= Contact.CallDirection.OUT;
            }
            fifo.put(e);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Waits up to 8 hours and drops every event whose call state is not in expectedCallStates. A
     * null poll means the wait ran out and becomes a TimeoutException. If no states are given,
     * every event is dropped.
     */
    public SMEvent poll(int ... expectedCallStates) throws InterruptedException, TimeoutException {
        SMEvent e;
        do{
             e = fifo.poll(8, TimeUnit.HOURS);
        }while(null!=e && !( contains(expectedCallStates, e.getCallState()) ));

        if (null== e){
             throw new TimeoutException();
        }else{
            e.setCallDirection(callDirection);
            Log.d("sm", "-> poll event: " + e.toString() + " sm.id:" + StateMachine.id);
            return e;
        }
    }

    private boolean contains(int[] arr, int val){
        for(int i : arr){
            if (i==val) return true;
        }
        return false;
    }

    public StateMachine getStateMachine() {
        return stateMachine;
    }

    public boolean isEmpty() {
        return fifo.isEmpty();
    }

    static class TimeoutException extends Exception {
    }
}
