/*
 * Uses the platform's default providers, with TLSv1.3 offered ahead of older protocols.
 */
package nets.sso.agent.v2020.webservice.https;

import java.util.Arrays;

public class DefaultHttpsHandler extends AbstractHttpsHandler {

	public DefaultHttpsHandler() {
		setSslProtocols(Arrays.asList("TLSv1.3", "TLSv1.2", 
				"TLSv1.1", "TLS1", "TLS", "SSLv3"));
		
	}
	
}
