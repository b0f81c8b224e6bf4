/*
 * Sends a request body to an HTTPS URL and returns the response text; subclasses only supply the
 * ordered list of TLS protocol names. request first may ask InstallSsoCaCerts to install the
 * server's certificates. It then builds an SSLContext from the first protocol the JVM accepts.
 * That context trusts either the key store built from SsoCaCerts or any certificate, depending on
 * validateSecureChannel. The connection is then opened, written and read in one pass, and its
 * streams and the connection are closed in finally. Certificate installation failures are only
 * logged, while setup and I/O failures become SSOException with FAILED_CALL_SERVICE.
 */
package nets.sso.agent.web.common.webservice.https;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import nets.sso.agent.web.common.SSOLogger;
import nets.sso.agent.web.common.SSOLogger.LogLevel;
import nets.sso.agent.web.common.constant.LiteralConst;
import nets.sso.agent.web.common.exception.SSOException;
import nets.sso.agent.web.common.exception.SSOExceptionCode;
import nets.sso.agent.web.common.util.ExceptionUtil;
import nets.sso.agent.web.common.util.SysUtil;
import nets.sso.agent.web.common.webservice.ConnectionUtil;
import nets.sso.agent.web.common.webservice.InstallSsoCaCerts;
import nets.sso.agent.web.common.webservice.SsoCaCerts;
import nets.sso.agent.web.common.webservice.URLSun;

public abstract class AbstractHttpsHandler implements HttpsHandler {

  /** ssoKeystore Password. */
  private static final String ssoKeystorePassword = "changeit";

  /**
   * Protocol names in order of preference. A subclass constructor must set this before request
   * runs, because request iterates it and also passes it to InstallSsoCaCerts.
   */
  private List<String> sslProtocols;

  protected void setSslProtocols(List<String> sslProtocols) {
    this.sslProtocols  = sslProtocols;
  }

  /**
   * The method argument only labels log and error messages; the request always goes out as a
   * form-urlencoded POST. On success the result is the trimmed response text and is never null.
   */
  public String request(
          String requestUrl, String method, String requestBody,
          int timeout, boolean validateSecureChannel) throws SSOException {
    try {
      InstallSsoCaCerts certs = new InstallSsoCaCerts(requestUrl, ssoKeystorePassword, sslProtocols);
      // Installation is tried only when validation is requested and the channel is not already
      // reported valid. Any exception here is logged and the request carries on.
      if (validateSecureChannel && !certs.isValidSecureChannel()) {
        certs.install();
      }
    } catch (Exception e) {
      SSOLogger.log(LogLevel.ERROR,
              e.getMessage() + LiteralConst.NEW_LINE + ExceptionUtil.getStackTrace(e), null);
    }

    OutputStream out = null;
    BufferedReader in = null;
    HttpsURLConnection httpsConn = null;
    SSLContext sc = null;

    try {

      // Stops at the first name SSLContext.getInstance accepts. For example, with TLSv1.3 listed
      // first on a JVM lacking it, a debug line is logged and TLSv1.2 is tried; sc stays null only
      // if every name fails.
      for (String sslProtocol : sslProtocols) {
        try {
          sc = SSLContext.getInstance(sslProtocol);
        } catch (NoSuchAlgorithmException e) {
          SSOLogger.log(LogLevel.DEBUG,
                  "Failed to create SSLContext for " + sslProtocol + ". [caused] " + e.getMessage(), null);
        }
        if (sc != null)
          break;
      }
      if (sc == null) {
        throw new SSOException(
                SSOExceptionCode.FAILED_CALL_SERVICE, "Failed to create SSLContext for HTTPS connection.");
      }

      if (validateSecureChannel) {

        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        // The key store is filled from the SsoCaCerts bytes, opened with the same password that
        // was handed to InstallSsoCaCerts.
        if (SsoCaCerts.getInstance() != null && SsoCaCerts.getInstance().getBytesSsoCaCerts() != null) {
          InputStream input = new ByteArrayInputStream( SsoCaCerts.getInstance().getBytesSsoCaCerts() );
          ks.load(input, ssoKeystorePassword.toCharArray());
          input.close();
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        // The first manager from the factory is taken as the X509 one backed by the key store, and
        // it is wrapped rather than used directly.
        X509TrustManager defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
        InstallSsoCaCerts.SavingTrustManager tm = new InstallSsoCaCerts.SavingTrustManager(defaultTrustManager);
        sc.init(new KeyManager[0], new TrustManager[] {tm}, new SecureRandom());

      } else {

        // Without validation every client and server chain is accepted, so the handshake succeeds
        // whatever certificate the server presents.
        TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
          public void checkClientTrusted(X509Certificate[] chain, String authType) {}
          public void checkServerTrusted(X509Certificate[] chain, String authType) {}
          public X509Certificate[] getAcceptedIssuers() {
            return null;
          }
        } };
        sc.init(null, trustAllCerts, new SecureRandom());
      }
    } catch (Exception e) {
      SSOLogger.log(
              LogLevel.ERROR, e.getMessage() + LiteralConst.NEW_LINE + ExceptionUtil.getStackTrace(e), null);
      throw new SSOException(SSOExceptionCode.FAILED_CALL_SERVICE,
              "Failed call sso-webservice method '" + method + "'. Caused:" + e.getMessage());
    }

    String result = null;

    try {

      // Content-Length must count UTF-8 bytes, not characters: a body of "a=é" is 3 characters but
      // 4 bytes.
      byte[] b = requestBody.getBytes("UTF-8");

      URL url = SysUtil.isJavaSAP() ? URLSun.get(requestUrl) : new URL(requestUrl);
      URLConnection connection = url.openConnection();
      httpsConn = (HttpsURLConnection) connection;

      // https settings.
      httpsConn.setSSLSocketFactory(sc.getSocketFactory());
      // HttpsURLConnection calls the verifier only when the host name does not match the
      // certificate. A mismatch therefore fails when validating and is accepted otherwise.
      httpsConn.setHostnameVerifier(new HostnameVerifier() {
        public boolean verify(String host, SSLSession session) {
          return !validateSecureChannel;
        }
      });

      httpsConn.setRequestProperty("Content-Length", String.valueOf(b.length));
      httpsConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      httpsConn.setRequestMethod("POST");

      if ( !httpsConn.getDoOutput() )
        httpsConn.setDoOutput(true);
      if ( !httpsConn.getDoInput() )
        httpsConn.setDoInput(true);

      // timeout is used here as the read timeout and is also passed on to
      // ConnectionUtil.connectHttps.
      httpsConn.setReadTimeout(timeout);

      ConnectionUtil.connectHttps(httpsConn, timeout);

      out = httpsConn.getOutputStream();
      out.write(b);
      out.flush();

      in = new BufferedReader(
              new InputStreamReader(httpsConn.getInputStream(), "UTF-8"));
      String line;
      StringBuffer sb = new StringBuffer();
      // readLine drops line endings, so a response of "a\nb\n" comes back as "ab".
      while ((line = in.readLine()) != null) {
        sb.append(line);
      }
      result = sb.toString().trim();

    } catch (Throwable t) {

      // Throwable is caught, so errors as well as exceptions are logged and rethrown as
      // SSOException.
      SSOLogger.log(
              LogLevel.ERROR, t.getMessage() + LiteralConst.NEW_LINE + ExceptionUtil.getStackTrace(t), null);
      throw new SSOException(SSOExceptionCode.FAILED_CALL_SERVICE,
              "Failed call sso-webservice method '" + method + "'. Caused:" + t.getMessage());

    } finally {
      // Each close has its own try, so a failure on one still lets the others run.
      try {
        if (out != null)
        	out.close();
      } catch (IOException e) {
        SSOLogger.log(LogLevel.ERROR,
                "Failed to close output stream: " + e.getMessage() + LiteralConst.NEW_LINE + ExceptionUtil.getStackTrace(e), null);
      }
      try {
        if (in != null)
          in.close();
      } catch (IOException e) {
        SSOLogger.log(LogLevel.ERROR,
                "Failed to close input stream: " + e.getMessage() + LiteralConst.NEW_LINE + ExceptionUtil.getStackTrace(e), null);
      }
      try {
        if (httpsConn != null)
          httpsConn.disconnect();
      } catch (Exception e) {
        SSOLogger.log(LogLevel.ERROR,
                "Failed to disconnect HTTP connection: " + e.getMessage() + LiteralConst.NEW_LINE + ExceptionUtil.getStackTrace(e), null);
      }
    }

    return result;
  }
}
