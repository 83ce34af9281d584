/*
 * Changes only how HurlStack opens connections: the single OkHttpClient created with the stack
 * opens every URL it is given.
 */
package is.ja.log;

import com.android.volley.toolbox.HurlStack;
import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Volley stack whose connections are opened through OkHttp, as API opens its own.
 */
public class OkHttpStack extends HurlStack {
	private final OkHttpClient client = new OkHttpClient();

	@Override
	protected HttpURLConnection createConnection(URL url) throws IOException {
		return client.open(url);
	}
}
