/*
 * A lazily created single instance that builds Volley POST requests whose body is the given JSON
 * object.
 */
package is.ja.log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * Builds the requests that carry the event backlog.
 */
public class RequestFactory {
	private static RequestFactory instance;

	public static RequestFactory getInstance() {
		if (instance == null) {
			instance = new RequestFactory();
		}
		return instance;
	}

	/**
	 * A POST of body as JSON; the answer is read as a JSON object.
	 */
	public JsonObjectRequest createRequest(String url, JSONObject body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		// The request is only built here; the caller must add it to a queue, and the answer or
		// error reaches the matching listener.
		return new JsonObjectRequest(Request.Method.POST, url, body, listener, errorListener);
	}
}
