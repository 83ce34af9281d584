/*
 * Sends a phone-number lookup to a remote search service as an HTTP POST and turns the XML reply
 * into Contact objects. The constructor reads the device id and Android ID once, picks the staging
 * or production address from them, and creates one OkHttpClient and one XmlParser for all later
 * calls. remoteLookUp builds the form body, opens the connection through the client, writes the
 * body on a helper thread under a time limit, and reads the reply or the error body. parseResults
 * and lookup then reduce that reply to contacts. The subscriber id is read only when first needed
 * and then cached.
 */
package is.ja.jandroid;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;

import is.ja.resultparser.Contact;
import is.ja.resultparser.JaLookupException;
import is.ja.resultparser.XmlParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

public class API {
	public static final String TAG = "API";
	private static final String IMEI = "imei";
	private static final String PHONE = "phone";
	private static final String IMSI = "imsi";
	private static final String LANG = "lang";
	private static final String FAKE = "fake";
	private XmlParser parser;
	
	private URL url;
	private final OkHttpClient client;
	private final Context context;
	private static final String UTF_8 = "UTF-8";
	/**
	 * Device id sent with every lookup; it is null without a context or when the telephony service
	 * reports none.
	 */
	private String imei;
	private boolean isEmulator;
	/**
	 * Filled by getImsi after the first read longer than 13 characters; stays null until then.
	 */
	private String cachedImsi;
	private static final String STAGING_API_ADDRESS = "http://staging.api.lookup.example/mobileapp/search/";
	private static final String API_ADDRESS = "https://api.lookup.example/mobileapp/search/";
	

	public API() {
		this(null);
	}
	
	public API(Context context) {
		super();
		this.context = context;
		// Without a context (the no-argument constructor) there is no Android ID or device id.
		TelephonyManager telephonyManager = context == null ? null : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String androidId = context == null ? null : android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID); 
        imei = telephonyManager == null ? null : telephonyManager.getDeviceId();
        // A missing Android ID or device id, or the emulator's device id of zeros only, counts as
        // an emulator; requests then go to the staging address.
        isEmulator = androidId == null || imei == null || imei.matches("0+");
		parser = new XmlParser();
        try {
        	// The jandroid.api.url system property, when set, replaces the address picked here.
        	url = new URL(System.getProperty("jandroid.api.url", isEmulator? STAGING_API_ADDRESS : API_ADDRESS));
		} catch (MalformedURLException e) {
            Log.e(TAG, Util.nullSafeMessage(e, "X1818 "));
		}
        client = new OkHttpClient();
        Log.d(TAG, "API URL: "+url);
    }
	
	/**
	 * Reads the subscriber id up to 10 times and caches it only once a read is longer than 13
	 * characters. Otherwise it returns whatever was cached before, which is null without a context
	 * or before any good read.
	 */
	private String getImsi() {
		if (cachedImsi == null && context != null) {
			int maxRetries = 10;
			String imsi = "";
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// The subscriber id may not be available right away, so ask a few times
			while (imsi.length()<13 && maxRetries-- > 0) {
				imsi = telephonyManager.getSubscriberId();
				if (imsi == null) {
					// A null read counts as empty, so the length checks still work and the loop
					// goes on.
					imsi = "";
				}
				if (imsi.length()>13) {
					cachedImsi = imsi;
					break;
				}
			}
		}
		return cachedImsi;
	}
	
	/**
	 * A network that is connected or still connecting counts as online; AsyncAPI.isOnline accepts
	 * only connected.
	 */
	public boolean isOnline() {
	    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    return (netInfo != null && netInfo.isConnectedOrConnecting());
	}
	
    /**
     * URL.openConnection does not contact the server, so true means only that a connection object
     * could be made for the configured address.
     */
    public boolean hasConnection() {
    	HttpURLConnection c;
    	try {
    		c = (HttpURLConnection) url.openConnection();
    		if (c == null) {
    			return false;
    		}
    	} catch (IOException e) {
    		return false;
    	}
        c.disconnect();
        return true;
    }
    
    /**
     * Returns the first parsed contact, stamped with the number that was looked up, or null when
     * the reply holds no contacts.
     */
    public Contact lookup(String phoneNumber, boolean duringCall, Contact.CallDirection callDirection) throws JaLookupException {
        List<Contact> contacts = parseResults(remoteLookUp(phoneNumber, duringCall, callDirection));
        Contact contact = null;
        if (contacts != null && contacts.size() > 0) {
            contact = contacts.get(0);
            contact.setLastUsedNumber(phoneNumber);
        }
        return contact;
    }
    
	/**
	 * Posts the lookup and returns the raw reply body, or the error body when the request failed
	 * outside a call.
	 */
	public String remoteLookUp(String pn, boolean duringCall, Contact.CallDirection callDirection)
			throws JaLookupException {
		HeaderProgressWheel.start();
        if (context != null) {
        	context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        String lang = Locale.getDefault().getLanguage();
        
        // A leading plus is dropped, so "+15550100" is sent as "15550100".
        pn = pn.startsWith("+") ? pn.substring(1) : pn;
		// The body is form-encoded, for example imei=...&imsi=...&phone=15550100&lang=en; a
		// missing id gives an empty value.
		String urlParameters = encode(IMEI, imei) + "&" + encode(IMSI, getImsi()) + "&" + encode(PHONE, pn) + "&" + encode(LANG, lang);
        // When Settings.isErr() is true, fake=404 is added to the body.
        if (context != null && Settings.getInstance(context).isErr()) {
        	urlParameters = urlParameters + "&" + encode(FAKE, "404");
        }
		HttpURLConnection c = null;
		OutputStreamWriter wr = null;
		// Turns off HTTP keep-alive for the whole process, not only for this request.
		System.setProperty("http.keepAlive", "false");
		try {
			// Create and set up the HTTP POST connection
			c = client.open(url);
	        c.setConnectTimeout(60000);
	        c.setReadTimeout(60000);
	        c.setRequestMethod("POST");
	        c.setRequestProperty("User-Agent", "JAndroid/"+LookupNameService.APP_VERSION + " (" + LookupNameService.APP_CODE + "); " + "Android/"+Build.VERSION.RELEASE + "; Manufacturer/" + Build.MANUFACTURER + "; Model/"+Build.MODEL + "; Product/"+Build.PRODUCT);
	        c.setRequestProperty("in-call", duringCall? "true" : "false");
	        // Only IN, IN_MISSED and OUT set the call-direction header; any other direction,
	        // including null, sends none.
	        if (callDirection == Contact.CallDirection.IN || callDirection == Contact.CallDirection.IN_MISSED) {
	        	c.setRequestProperty("call-direction", "incoming");
	        } else if (callDirection == Contact.CallDirection.OUT) {
	        	c.setRequestProperty("call-direction", "outgoing");
	        }
	        c.setUseCaches(false);
	        c.setDoOutput(true);

	        // Send the POST request
			OutputStream st = new OutputStreamCreator(c).getStream(10000);
	        wr = new OutputStreamWriter(st);
	        wr.write(urlParameters);
	        wr.flush();
	        
	        // Reading the body waits for the server's reply, within the 60-second read timeout.
	        String response = readStream(c).toString();
	        Log.v(TAG, "p1");
	        return response;
	    } catch (IOException e) {
	    		// During a call no error body is read: the progress wheel is stopped and the
	    		// lookup fails at once.
	    		if (duringCall) {
					HeaderProgressWheel.stop();
					throw new JaLookupException(ErrorMessages.CONNECTION_FAILED);
	    		}
				try {
					Log.e(TAG, Util.nullSafeMessage(e, "IOException:"));
					// The server's answer to a failed request comes on the error stream
					return readErrorStream(c).toString();
				} catch (Exception e1) {
					// If the error body cannot be read, the HTTP status becomes the exception; if
					// even that fails, a generic IO error is thrown.
					try {
						throw new JaLookupException(c.getResponseCode());
					} catch (IOException e2) {
						throw new JaLookupException(ErrorMessages.IO_ERROR);
					}
				}
		} finally {
			// The writer and the connection are closed whether the lookup returned or threw.
			if (wr != null) {
				try {
					wr.close();
				} catch (IOException e) {
				}
			}
			
		    if (c != null) {
		    	c.disconnect();
		    	Log.v(TAG, "p2");
		    }
		}
	}

	private Object readErrorStream(HttpURLConnection c) throws IOException, JaLookupException {
		return readStream(c, true);
	}

	private StringBuffer readStream(HttpURLConnection c) throws IOException, JaLookupException {
		return readStream(c, false);
	}
	
    /**
     * Reads the chosen stream line by line and ends each line with a carriage return, so a body of
     * "a\nb" becomes "a\rb\r". A missing stream is reported as a failed connection.
     */
    private StringBuffer readStream(HttpURLConnection c, boolean errorStream) throws IOException, JaLookupException {
		InputStream st;
		if (errorStream) {
			st = c.getErrorStream();
		} else {
			st = c.getInputStream();
		}
		if (st == null) {
			throw new JaLookupException(ErrorMessages.CONNECTION_FAILED);
		}
		BufferedReader rd = new BufferedReader(new InputStreamReader(st));
		StringBuffer sb = new StringBuffer();
		String line;
		try {
			while ((line = rd.readLine()) != null) {
				sb.append(line);
				sb.append('\r');
			}
		} finally {
			st.close();
			rd.close();
		}
		return sb;
	}

    
	/**
	 * Builds "key=value" with both parts URL-encoded as UTF-8; a null value, such as an unknown
	 * device or subscriber id, gives "key=". Every Java platform supports UTF-8, so the catch is
	 * not reached in practice.
	 */
	public static String encode(String key, String value) {
		try {
			return URLEncoder.encode(key, UTF_8) + "=" + URLEncoder.encode(value == null ? "" : value, UTF_8);
		} catch (UnsupportedEncodingException e) {
            Log.e(TAG, Util.nullSafeMessage(e));
			throw new AssertionError("UTF-8 is unknown");
		}
	}
	
	/**
	 * Parses the XML with the shared parser and returns null, not an empty list, when it yields no
	 * contacts; callers treat null as no match.
	 */
	public List<Contact> parseResults(String xml)
	throws JaLookupException {
        List<Contact> lr = parser.parse(xml);
        if (lr.size() <= 0) {
        	lr = null;
        }
		return lr;
	}

	// Opens the output stream on its own thread so that a hanging connect can be given up on
	private class OutputStreamCreator extends Thread
	{
		private HttpURLConnection c;
		/**
		 * Set by the helper thread once getOutputStream returns; stays null if that failed or has
		 * not finished.
		 */
		OutputStream st = null;
		
		/**
		 * Starts the thread at once and blocks the caller for 500 ms, giving the connect a head
		 * start before getStream is called.
		 */
		OutputStreamCreator(HttpURLConnection c) {
			this.c = c;
			start();
			try {
				sleep(500);
			} catch (InterruptedException e) {
			}
		}
		@Override
	    public void run() {
			// A failure is only logged; st stays null and getStream reports it.
			try {
				st = c.getOutputStream();
			} catch (NullPointerException e) {
				Log.w(TAG, Util.nullSafeMessage(e));
			} catch (IOException e) {
                Log.w(TAG, Util.nullSafeMessage(e));
			}
		}
		
		/**
		 * Waits up to timeout milliseconds for the thread, then throws IOException if no stream
		 * was obtained, whether the connect failed or was too slow. An interrupt while waiting is
		 * ignored and the check runs at once.
		 */
		OutputStream getStream(int timeout) throws IOException {
			try {
				join(timeout);
			} catch (InterruptedException e) {
			}
			if (st == null) {
				throw new IOException();
			}
			return st;
		}
	}
}
