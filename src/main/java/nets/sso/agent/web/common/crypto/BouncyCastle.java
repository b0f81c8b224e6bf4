/*
 * Registers the BouncyCastle security provider under the name "BC" when it is missing, and reports
 * whether it is now available.
 */
package nets.sso.agent.web.common.crypto;

import java.security.Provider;
import java.security.Security;
import java.util.concurrent.locks.ReentrantLock;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * BouncyCastle Class
 */
public class BouncyCastle {

	/**
	 * Guards the registration of the BouncyCastle(BC) provider
	 */
	private static final ReentrantLock lock = new ReentrantLock(true);

	public static boolean usableProviderBC() {
		lock.lock();
		try {
			// The check and the add run under one lock, so two callers cannot both see the
			// provider missing and both add it.
			Provider provider = Security.getProvider("BC");
			if (provider != null)
				return true;
			Security.addProvider(new BouncyCastleProvider());
			return (Security.getProvider("BC") != null);
		} finally {
			lock.unlock();
		}
	}

}
