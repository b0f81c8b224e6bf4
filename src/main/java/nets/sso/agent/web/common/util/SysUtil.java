/*
 * Reads JVM and host facts from system properties and from the local host address. Lookups that
 * fail yield an empty string or 0 instead of throwing.
 */
package nets.sso.agent.web.common.util;

import java.net.InetAddress;

/** 시스템(JVM, 서버) 정보 Utility */
public class SysUtil {

	/** Java major version (1.7 → 7, 1.8 → 8, 11 → 11). */
	public static int getJavaVersion() {
		// The legacy "1." prefix is dropped and only the major part is kept: "1.8" gives 8, "11"
		// gives 11, and an empty or non-numeric property gives 0.
		String version = System.getProperty("java.specification.version", "");
		if (version.startsWith("1."))
			version = version.substring(2);
		int dot = version.indexOf('.');
		return ConvertUtil.parseInt(dot < 0 ? version : version.substring(0, dot), 0);
	}

	public static String getJavaFullVersion() {
		return System.getProperty("java.version", "");
	}

	public static boolean isJavaIBM() {
		return System.getProperty("java.vendor", "").toUpperCase().contains("IBM");
	}

	public static boolean isJavaSAP() {
		return System.getProperty("java.vendor", "").toUpperCase().contains("SAP");
	}

	public static String serverName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			return "";
		}
	}

	public static String serverIp() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (Exception e) {
			return "";
		}
	}
}
