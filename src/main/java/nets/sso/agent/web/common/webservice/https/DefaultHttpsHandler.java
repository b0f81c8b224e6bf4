/*
 * Uses the platform's own TLS implementation, preferring TLSv1.3 and falling back through older
 * protocols.
 */
package nets.sso.agent.web.common.webservice.https;

import java.util.Arrays;

public class DefaultHttpsHandler extends AbstractHttpsHandler {

  public DefaultHttpsHandler() {
    // Default HttpsHandler.
    setSslProtocols( Arrays.asList("TLSv1.3", "TLSv1.2", "TLSv1.1", "TLS1", "TLS", "SSLv3") );
  }

}
