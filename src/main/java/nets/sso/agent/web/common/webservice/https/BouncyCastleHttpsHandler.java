/*
 * Registers the Bouncy Castle JCA and JSSE providers ahead of the platform ones, and offers
 * TLSv1.2 down to SSLv3 to the shared request logic.
 */
package nets.sso.agent.web.common.webservice.https;

import java.security.Security;
import java.util.Arrays;

import nets.sso.agent.web.common.SSOLogger;
import nets.sso.agent.web.common.SSOLogger.LogLevel;
import nets.sso.agent.web.common.constant.LiteralConst;
import nets.sso.agent.web.common.util.ExceptionUtil;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jsse.provider.BouncyCastleJsseProvider;

public class BouncyCastleHttpsHandler extends AbstractHttpsHandler {

  /**
   * Shared by all instances and set in finally, so registration is attempted at most once, even
   * when it fails or is skipped.
   */
  private static boolean initialized = false;

  public BouncyCastleHttpsHandler() {

    try {

      setSslProtocols( Arrays.asList("TLSv1.2", "TLSv1.1", "TLS1", "TLS", "SSLv3") );

      if (initialized) {
        return;
      }

      // Do init if necessary.
      if (Security.getProperty("ssl.SocketFactory.provider") != null) {
        return;
      }

      // Positions 1 and 2 make these providers the first ones consulted by lookups such as
      // SSLContext.getInstance.
      Security.insertProviderAt(new BouncyCastleProvider(), 1);
      Security.insertProviderAt(new BouncyCastleJsseProvider(), 2);
      Security.setProperty("ssl.SocketFactory.provider", "org.bouncycastle.jsse.provider.SSLSocketFactoryImpl");

    } catch (Exception e) {
      SSOLogger.log(LogLevel.ERROR,
              e.getMessage() + LiteralConst.NEW_LINE + ExceptionUtil.getStackTrace(e), null);
    } finally {
      initialized = true;
    }

  }

}
