/*
 * Puts a time limit on opening an HTTP or HTTPS connection by running connect() on a worker thread
 * and waiting for it at most the given number of milliseconds. The worker records either success
 * or the IOException it hit. The caller then rethrows that exception, or, if neither outcome
 * arrived in time, disconnects and throws a timeout IOException.
 */
package nets.sso.agent.web.common.webservice;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;

/**
 * It is used for REST communication timeout.
 */
public class ConnectionUtil {

	/**
	 * A timeoutMillis of 0 makes join wait until connect finishes. For 3000 with no result, the
	 * message reads "Connection Timeout:3000msec.".
	 */
	public static void connectHttp(HttpURLConnection conn, long timeoutMillis)
				throws IOException, InterruptedException {

		HttpThread thread = new HttpThread(conn);
		thread.start();
		thread.join(timeoutMillis);
		// The worker's own failure is checked before the connected flag, so a connect error within
		// the time limit is rethrown instead of being reported as a timeout.
		if (thread.getException() != null) {
			throw thread.getException();
		} else if (!thread.isConnected()) {
			thread.disconnect();
			throw new IOException("Connection Timeout:" + timeoutMillis + "msec.");
		}
	}

	/**
	 * Same flow as connectHttp, using HttpsThread for an HttpsURLConnection.
	 */
	public static void connectHttps(HttpsURLConnection conn, long timeoutMillis)
				throws IOException, InterruptedException {

		HttpsThread thread = new HttpsThread(conn);
		thread.start();
		thread.join(timeoutMillis);
		if (thread.getException() != null) {
			throw thread.getException();
		} else if (!thread.isConnected()) {
			thread.disconnect();
			throw new IOException("Connection Timeout:" + timeoutMillis + "msec.");
		}
	}

	/**
	 * Runs a single connect() call and keeps its outcome for the waiting caller to read after
	 * join.
	 */
	protected static class HttpThread extends Thread {
		HttpURLConnection conn;
		IOException exception = null;
		boolean connected = false;

		public HttpThread(HttpURLConnection conn) {
			this.conn = conn;
		}

		@Override
		public void run() {
			try {
				this.conn.connect();
				// Set only when connect() returns without throwing.
				this.connected = true;
			} catch (IOException e) {
				this.exception = e;
			}
		}

		public IOException getException() {
			return exception;
		}

		public boolean isConnected() {
			return connected;
		}
		
		public void disconnect() {
			conn.disconnect();
		}
		
	}

	protected static class HttpsThread extends Thread {
		HttpsURLConnection conn;
		IOException exception = null;
		boolean connected = false;

		public HttpsThread(HttpsURLConnection conn) {
			this.conn = conn;
		}

		public IOException getException() {
			return exception;
		}

		public boolean isConnected() {
			return connected;
		}
		
		@Override
		public void run() {
			try {
				this.conn.connect();
				this.connected = true;
			} catch (IOException e) {
				this.exception = e;
			}
		}

		public void disconnect() {
			conn.disconnect();
		}
		
	}
}
