/*
 * Turns a Throwable into text for logging: either its full stack trace or the message of its
 * innermost cause.
 */
package nets.sso.agent.web.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/** 예외 Utility */
public class ExceptionUtil {

	/** stack trace 문자열. */
	public static String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/** 최초 원인(root cause)의 메시지, 없으면 기본값. */
	public static String getExceptionRootMessage(Throwable t, String defaultValue) {
		Throwable root = t;
		// The walk stops at a cause that is its own cause; if the root's message is null, the
		// default is returned.
		while (root.getCause() != null && root.getCause() != root)
			root = root.getCause();

		return root.getMessage() != null ? root.getMessage() : defaultValue;
	}
}
