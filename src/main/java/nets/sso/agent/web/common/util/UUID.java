/*
 * Returns a random java.util.UUID from the JDK's generator.
 */
package nets.sso.agent.web.common.util;

/** UUID Utility */
public class UUID {

	public static java.util.UUID randomUUID() {
		return java.util.UUID.randomUUID();
	}
}
