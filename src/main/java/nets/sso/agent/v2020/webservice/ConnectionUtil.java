package nets.sso.agent.v2020.webservice;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;

/**
 * Helper class for making connections to servers Implement a connection timeout
 * to prevent being hung waiting for a connection that never comes.
 */
public class ConnectionUtil {
	/**
	 * Inner class used to make Connections
	 */
	protected static class HttpThread extends Thread {
		// Is the connection made?
		volatile boolean connected = false;
		// HttpURLConnection to use
		HttpURLConnection conn;
		// IOException thrown during connect if any
		volatile IOException exception = null;

		/**
		 * Constructor for inner class
		 * 
		 * @param conn
		 *            The HttpURLConnection to connect with
		 */
		public HttpThread(HttpURLConnection conn) {
			this.conn = conn;
		}

		/**
		 * Attempt to make the connection.
		 */
		public void run() {
			// Connecting on a worker thread lets the caller bound its wait. The volatile fields
			// make the outcome visible to the caller even when join returns on timeout while this
			// thread is still running.
			try {
				// Make the connection
				conn.connect();
				// Signal success
				connected = true;
			} catch (IOException x) {
				exception = x;
			}
		}

		/**
		 * Returns any IOException that occurred trying to make connection
		 * 
		 * @return
		 */
		public IOException getException() {
			return exception;
		}

		/**
		 * Was the connection successfully?
		 * 
		 * @return true if the connection was made without error
		 */
		public boolean isConnected() {
			return connected;
		}

		/**
		 * Disconnect the connection
		 */
		public void disconnect() {
			conn.disconnect();
		}
	}

	/**
	 * Attempts to make a connection to the HttpURLConnection within a certain
	 * amount of time. If the connection is successfully the method will return
	 * and data read/write can happen as normal. If it fails to connect, the
	 * IOException will be thrown. Timeout can be adjusted.
	 * 
	 * @param conn
	 *            The HttpURLConnection to connect with
	 * @param timeout
	 *            How long to wait in milliseconds before timing out a connection
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static void connectHttp(HttpURLConnection conn, long timeout)
			throws IOException, InterruptedException {
		// Each call starts a new thread. join(timeout) waits at most timeout ms; 0 means waiting
		// without limit, and a negative value throws IllegalArgumentException.
		HttpThread h = new HttpThread(conn);
		// Start the thread and attempt the connection
		h.start();
		// Wait timeout specified
		h.join(timeout);

		// If we have an exception thrown, throw it
		if (h.getException() != null) {
			// The exception is checked first, so a connect that failed quickly is reported as its
			// own IOException rather than as a timeout.
			throw h.getException();
		} else if (!h.isConnected()) {
			// On timeout the worker thread is not stopped. Disconnecting is the only cleanup, and
			// the worker may still finish or fail afterwards without anyone observing it.
			h.disconnect();
			// For example, a timeout of 3000 gives "Connection Timeout:3000msec.".
			throw new IOException("Connection Timeout:" + timeout + "msec.");
		}
	}

	/**
	 * Inner class used to make Connections
	 */
	protected static class HttpsThread extends Thread {
		// Is the connection made?
		volatile boolean connected = false;
		// HttpsURLConnection to use
		HttpsURLConnection conn;
		// IOException thrown during connect if any
		volatile IOException exception = null;

		/**
		 * Constructor for inner class
		 * 
		 * @param conn
		 *            The HttpsURLConnection to connect with
		 */
		public HttpsThread(HttpsURLConnection conn) {
			this.conn = conn;
		}

		/**
		 * Returns any IOException that occurred trying to make connection
		 * 
		 * @return
		 */
		public IOException getException() {
			return exception;
		}

		/**
		 * Was the connection successfully?
		 * 
		 * @return true if the connection was made without error
		 */
		public boolean isConnected() {
			return connected;
		}

		/**
		 * Attempt to make the connection.
		 */
		public void run() {
			// This works like HttpThread.run: the volatile fields let the caller read the outcome
			// after a timed join.
			try {
				// Make the connection
				conn.connect();
				// Signal success
				connected = true;
			} catch (IOException x) {
				exception = x;
			}
		}

		/**
		 * Disconnect the connection
		 */
		public void disconnect() {
			conn.disconnect();
		}
	}

	/**
	 * Attempts to make a connection to the HttpsURLConnection within a certain
	 * amount of time. If the connection is successfully the method will return
	 * and data read/write can happen as normal. If it fails to connect, the
	 * IOException will be thrown. Timeout can be adjusted.
	 * 
	 * @param conn
	 *            The HttpsURLConnection to connect with
	 * @param timeout
	 *            How long to wait in milliseconds before timing out a connection
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static void connectHttps(HttpsURLConnection conn, long timeout)
			throws IOException, InterruptedException {
		// The logic matches connectHttp for an HttpsURLConnection, including the timeout rules and
		// the worker thread left running on timeout.
		HttpsThread h = new HttpsThread(conn);
		// Start the thread and attempt the connection
		h.start();
		// Wait timeout specified
		h.join(timeout);

		// If we have an exception thrown, throw it
		if (h.getException() != null) {
			throw h.getException();
		} else if (!h.isConnected()) {
			h.disconnect();
			throw new IOException("Connection Timeout:" + timeout + "msec.");
		}
	}

}
