/*
 * Sends a form-encoded POST to the SSO server and returns the response text. An https URL is
 * handed whole to an https handler chosen by Java version. Plain http is handled here with
 * HttpURLConnection, and every failure is logged and rethrown as SSOException with
 * FAILED_CALL_SERVICE.
 */
package nets.sso.agent.web.common.webservice;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import nets.sso.agent.web.common.SSOLogger;
import nets.sso.agent.web.common.constant.LiteralConst;
import nets.sso.agent.web.common.exception.SSOException;
import nets.sso.agent.web.common.exception.SSOExceptionCode;
import nets.sso.agent.web.common.util.ExceptionUtil;
import nets.sso.agent.web.common.util.SysUtil;
import nets.sso.agent.web.common.webservice.https.BouncyCastleHttpsHandler;
import nets.sso.agent.web.common.webservice.https.DefaultHttpsHandler;

/**
 * POSTs a form body (application/x-www-form-urlencoded) to the SSO server: http directly, https through the https handlers.
 */
public class CallHttp {

	public String request(String requestUrl, String method, String requestBody, int timeout,
			boolean validateSecureChannel) throws SSOException {
		if (requestUrl.toLowerCase().startsWith("https:")) {
			// Below Java 8 the BouncyCastle handler is used, otherwise the default one. A version
			// that cannot be read counts as 0 and so also selects BouncyCastle.
			return (SysUtil.getJavaVersion() < 8 ? new BouncyCastleHttpsHandler() : new DefaultHttpsHandler())
					.request(requestUrl, method, requestBody, timeout, validateSecureChannel);
		}

		HttpURLConnection conn = null;
		try {
			// The body is encoded once so that Content-Length matches the bytes written. The
			// method argument never sets the HTTP verb, which is always POST; it appears only in
			// the error message.
			byte[] b = requestBody.getBytes("UTF-8");

			conn = (HttpURLConnection) new URL(requestUrl).openConnection();
			conn.setRequestProperty("Content-Length", String.valueOf(b.length));
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setReadTimeout(timeout);

			ConnectionUtil.connectHttp(conn, timeout);

			OutputStream out = conn.getOutputStream();
			try {
				out.write(b);
				out.flush();
			} finally {
				out.close();
			}

			BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			try {
				StringBuilder sb = new StringBuilder();
				String line;
				// Lines are joined without separators, so a multi-line response comes back as a
				// single line before trimming.
				while ((line = in.readLine()) != null) {
					sb.append(line);
				}
				return sb.toString().trim();
			} finally {
				in.close();
			}
		} catch (Throwable t) {
			// Because Throwable is caught, even runtime errors surface as SSOException, and the
			// connection is still disconnected in finally.
			SSOLogger.log(SSOLogger.LogLevel.ERROR, t.getMessage() + LiteralConst.NEW_LINE + ExceptionUtil.getStackTrace(t), null);
			throw new SSOException(SSOExceptionCode.FAILED_CALL_SERVICE,
					"Failed call sso-webservice method '" + method + "'. Caused:" + t.getMessage());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
