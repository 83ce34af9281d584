/*
 * Retries lookups that failed for lack of a network once connectivity returns, and lets a caller
 * wait briefly for a connection. On a broadcast with a connected network, a pending proxy is fired
 * on a new thread and the waiting thread is interrupted. Without a pending proxy, stored entries
 * with no-connection errors are re-sent through AsyncAPI. The receiver switches its own manifest
 * component on and off through PackageManager, staying off for 20 seconds while a retry runs. All
 * state is static and shared between broadcasts and setProxy callers.
 */
package is.ja.jandroid;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Log;

import is.ja.log.Event;

public class ConnectionChangeReceiver extends BroadcastReceiver {
	
	/**
	 * Set by setProxy and cleared either when it fires or when setProxy's wait ends. It is nulled
	 * before firing, so a proxy fires at most once.
	 */
	private static ConnectionChangeReceiverProxy proxy;
	private static ResultDbAdapter db;
	private static AsyncAPI api;
	/**
	 * Thread blocked in setProxy; it is interrupted after the proxy fires so it stops waiting
	 * early.
	 */
	private static Thread proxyWaitThread;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("xyz", "onReceive()");
		updateErrorEntries(context);
	}

	private static void updateErrorEntries(final Context context) {
    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
    boolean netConnectivityFound = activeNetInfo != null && activeNetInfo.isConnected();
  	if (netConnectivityFound) {
  		Log.d("xyz", "updateErrorEntries() - connected");
    	if (proxy != null) {
    		Log.d("xyz", "proxy != null");
    		final ConnectionChangeReceiverProxy p = proxy;
    		proxy = null;
				// The proxy runs off the receiver's thread, and the return skips the error retry
				// for this broadcast.
				new Thread() {
					public void run() {
						p.dataConnectionAvaiable();					
						if (proxyWaitThread != null) proxyWaitThread.interrupt();
					}
				}.start();
    		return;
    	}
    	
    	// Created on the first connected broadcast that has no proxy, then reused by later ones.
    	if (api == null) {
    		api = new AsyncAPI(context);
    	}
    	if (db == null) {
    		db = ResultDbAdapter.getInstance(context);
    	}
    	db.openForRead();
    	try {
        if (db.hasNoConnectionErrors()) {
          // The receiver is switched off before the retry, so further connectivity broadcasts
          // within the next 20 seconds do not start overlapping retries.
          disableTemporarily(context);
          int count = db.updateNoConnectionErrors(api);
          if (count > 0) {
          	Event.log(context, "satisfaction", "search-lookup-on-network-change", "count", count);
          }
        }
      }
    	finally {
      	db.close();
    	}
  	}
	}

	/**
	 * Re-enabling sits in finally, so it runs even if the sleep is interrupted; enable also
	 * rescans for errors straight away.
	 */
	private static void disableTemporarily(final Context context) {
    changeState(context, false);
    new Thread() {
      public void run() {
        try {
          sleep(20000);
        }
        catch (InterruptedException vel) { }
        finally {
          enable(context);
        }
      }
    }.start();
	}
  
	public static void disable(Context context) {
		changeState(context, false);
	}
	
	public static void enable(final Context context, final int time) {
    new Thread() {
      public void run() {
    		Looper.prepare();
        try {
        	Log.d("xyz", "enabling after " + time + "ms");
        	sleep(time);
        }
        catch (InterruptedException vel) { }
        finally {
          enable(context);
        }
      }
    }.start();
  }

  /**
   * Enabling also runs a check at once, so a connection that already exists is acted on without
   * waiting for a broadcast.
   */
  public static void enable(Context context) {
  	Log.d("xyz", "enable()");
    changeState(context, true);
    updateErrorEntries(context);
  }

  private static void changeState(Context context, boolean enable) {
  	ComponentName target = new ComponentName(context, ConnectionChangeReceiver.class);
  	PackageManager pm = context.getPackageManager();
    // DONT_KILL_APP keeps the running process alive when the component state changes.
    pm.setComponentEnabledSetting(target,
    		enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP);
  }

  /** 
   * @param tryFor ms to try setProxy before giving up 
   */
  public static void setProxy(Context context, ConnectionChangeReceiverProxy proxy, 
  		int tryFor) {
  	// Blocks the calling thread for up to tryFor ms and returns early if the proxy fires and
  	// interrupts it. The proxy is cleared on exit, so a later broadcast cannot fire it once the
  	// caller has stopped waiting.
  	ConnectionChangeReceiver.proxy = proxy;
  	// enable checks connectivity immediately, so if the device is already connected the proxy
  	// fires at once on another thread; the waiting thread is recorded first, for it to wake.
  	proxyWaitThread = Thread.currentThread();
  	enable(context);
  	try {
  		Thread.sleep(tryFor);
  		Log.d("xyz", "setProxy ended");
  	}
  	catch (InterruptedException vel) {
  		Log.d("xyz", "setProxy interrupted");
  	}
  	finally {
  		ConnectionChangeReceiver.proxy = null;
  	}
	}
  
  
  /**
   * Callback run on a background thread when a connected network is seen while setProxy is
   * waiting.
   */
  public interface ConnectionChangeReceiverProxy {
  	abstract void dataConnectionAvaiable();
  }

}
