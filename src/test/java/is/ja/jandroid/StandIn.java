/*
 * Keeps at most one server in a static field, listening on the port of the jandroid.api.url
 * property and serving records from the directory file; stop does nothing when no server is
 * running.
 */
package is.ja.jandroid;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Paths;

import standin.StandInServer;

/**
 * The stand-in lookup and logging server, on the port that this test's app looks up at.
 */
final class StandIn {
	private static StandInServer server;

	/** A fresh server (no lookups or events kept yet); a running one is stopped first. */
	static StandInServer start() throws IOException {
		stop();
		// The port is read from the property on every start, because TestJaNunaApplication sets a
		// new port for each test.
		server = new StandInServer(URI.create(System.getProperty("jandroid.api.url")).getPort(),
				Paths.get("stubs/standin/directory.txt"));
		server.start();
		return server;
	}

	static void stop() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}
}
