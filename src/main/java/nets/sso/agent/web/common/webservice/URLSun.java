package nets.sso.agent.web.common.webservice;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandler;

/**
 * URL with the JDK's own https handler (on SAP JVMs the default handler does not give a javax.net.ssl.HttpsURLConnection).
 */
public class URLSun {

	public static URL get(String url) throws MalformedURLException {
		URLStreamHandler handler;
		try {
			handler = (URLStreamHandler) Class.forName("sun.net.www.protocol.https.Handler").newInstance();
		} catch (Exception e) {
			return new URL(url);
		}
		return new URL(null, url, handler);
	}
}
