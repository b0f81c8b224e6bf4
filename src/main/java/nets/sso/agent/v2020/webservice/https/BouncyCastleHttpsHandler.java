/*
 * Sets up HTTPS for the agent: it supplies a TLS-then-SSL protocol list and, once per JVM, puts
 * Bouncy Castle's JCE and JSSE providers at the top of the provider order.
 */
package nets.sso.agent.v2020.webservice.https;

import java.security.Security;
import java.util.Arrays;

import nets.sso.agent.v2020.common.logging.SsoLogger;
import nets.sso.agent.v2020.conf.AgentConf;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jsse.provider.BouncyCastleJsseProvider;

public class BouncyCastleHttpsHandler extends AbstractHttpsHandler {

	public BouncyCastleHttpsHandler() {
		try {
			setSslProtocols(Arrays.asList("TLSv1.2", 
								"TLSv1.1", "TLS1", "TLS", "SSLv3"));
			
		
			// The socket factory property set below also marks that registration has already
			// happened.
			if (Security.getProperty("ssl.SocketFactory.provider") != null) {
				// Do not process repeatedly.
				return ;
			}
			
			Security.insertProviderAt(new BouncyCastleProvider(), 1);
			Security.insertProviderAt(new BouncyCastleJsseProvider(), 2);
			Security.setProperty("ssl.SocketFactory.provider", "org.bouncycastle.jsse.provider.SSLSocketFactoryImpl");

		
		} catch (Exception e) {
			// Failures are logged rather than rethrown, so construction still completes.
			SsoLogger.log(AgentConf.LogLevel.ERROR, e.toString(), null);
		}
	}

}
