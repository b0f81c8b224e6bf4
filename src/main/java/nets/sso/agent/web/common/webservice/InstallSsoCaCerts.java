/*
 * Tests whether the SSO server's TLS certificate chains to the agent's own certificate store and,
 * if not, lets the server's chain be added to that store. isValidSecureChannel must run first: it
 * handshakes through SavingTrustManager, which records the chain the server presents, and install
 * relies on that recorded chain. The store is read from SsoCaCerts' bytes and written to
 * ssocacerts in the user's home directory, after which SsoCaCerts is reloaded.
 */
package nets.sso.agent.web.common.webservice;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import nets.sso.agent.web.common.SSOLogger;

/**
 * Checks the SSO server's certificate against the agent's certificate store (${user.home}/ssocacerts)
 * and adds the server's certificate chain to it.
 */
public class InstallSsoCaCerts {

	/**
	 * Read timeout of 10 seconds, applied to the socket while the handshake runs.
	 */
	private static final int SOCKET_TIMEOUT = 10000;

	private final String host;
	private final int port;
	private final char[] passphrase;
	private final List<String> sslProtocols;
	private X509Certificate[] chain = null;

	public InstallSsoCaCerts(String requestUrl, String keystorePassword, List<String> sslProtocols) throws Exception {
		URL url = new URL(requestUrl);
		this.host = url.getHost();
		// A URL with no explicit port uses the scheme's default port, for example 443 for https.
		this.port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
		this.passphrase = keystorePassword.toCharArray();
		this.sslProtocols = sslProtocols;
	}

	/** handshake with the certificates of the store; the server's chain is kept for install(). */
	public boolean isValidSecureChannel() throws Exception {
		SavingTrustManager tm = new SavingTrustManager(
				(X509TrustManager) trustManagerFactory(loadKeyStore()).getTrustManagers()[0]);
		SSLContext context = sslContext();
		context.init(null, new TrustManager[] { tm }, null);

		SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(host, port);
		try {
			socket.setSoTimeout(SOCKET_TIMEOUT);
			socket.startHandshake();
			return true;
		} catch (Exception e) {
			SSOLogger.log(SSOLogger.LogLevel.DEBUG, "The certificate of " + host + ":" + port + " is not trusted. " + e, null);
			return false;
		} finally {
			// The chain is copied in finally so that it is kept even when the handshake fails,
			// which is the case install needs.
			chain = tm.chain;
			socket.close();
		}
	}

	/** adds the server's certificate chain to the store and reloads it. */
	public void install() throws Exception {
		// If isValidSecureChannel was not called first, or no chain reached the trust manager,
		// there is nothing to install.
		if (chain == null) {
			throw new CertificateException("Could not obtain the server certificate chain of " + host + ":" + port + ".");
		}

		KeyStore ks = loadKeyStore();
		for (int i = 0; i < chain.length; i++) {
			// Aliases are host-1, host-2 and so on, in chain order. Repeating install for the same
			// host reuses these aliases, so the new entries replace the old ones.
			ks.setCertificateEntry(host + "-" + (i + 1), chain[i]);
		}

		OutputStream out = new FileOutputStream(System.getProperty("user.home") + File.separatorChar + "ssocacerts");
		try {
			ks.store(out, passphrase);
		} finally {
			out.close();
		}
		SSOLogger.log(SSOLogger.LogLevel.SYSTEM, "Added the certificate chain of " + host + ":" + port + " to ssocacerts.", null);

		SsoCaCerts certs = SsoCaCerts.getInstance();
		if (certs != null) {
			certs.reload();
		}
	}

	private KeyStore loadKeyStore() throws Exception {
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		SsoCaCerts certs = SsoCaCerts.getInstance();
		// When SsoCaCerts has no instance or no bytes, an empty store is created. The handshake
		// then trusts nothing, and install starts a new file.
		if (certs != null && certs.getBytesSsoCaCerts() != null) {
			ks.load(new ByteArrayInputStream(certs.getBytesSsoCaCerts()), passphrase);
		} else {
			ks.load(null, passphrase);
		}
		return ks;
	}

	private static TrustManagerFactory trustManagerFactory(KeyStore ks) throws Exception {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		return tmf;
	}

	private SSLContext sslContext() throws NoSuchAlgorithmException {
		// Protocols are tried in list order, and the first one the JVM supports is used. An empty
		// list, or one with no supported protocol, throws.
		for (String protocol : sslProtocols) {
			try {
				return SSLContext.getInstance(protocol);
			} catch (NoSuchAlgorithmException ignore) {
			}
		}
		throw new NoSuchAlgorithmException("No SSLContext for " + sslProtocols);
	}

	/** X509TrustManager that keeps the server's certificate chain. */
	public static class SavingTrustManager implements X509TrustManager {
		private final X509TrustManager tm;
		private X509Certificate[] chain;

		public SavingTrustManager(X509TrustManager tm) {
			this.tm = tm;
		}

		public X509Certificate[] getAcceptedIssuers() {
			return tm.getAcceptedIssuers();
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			tm.checkClientTrusted(chain, authType);
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			// The chain is stored before delegating, so it is captured even when the check throws.
			this.chain = chain;
			tm.checkServerTrusted(chain, authType);
		}
	}
}
