/*
 * Static logging over one java.util.logging logger that writes either to size-rotated files, one
 * name per day, or to the console. setLoggingEnv takes the context path and port from a request
 * for the file name. setConfig picks the handler and level. log() adds an INFO console handler if
 * neither handler exists yet. Before each message that passes the level check, the date is
 * compared with the day of the open file, and a new file is opened when it has changed. All state
 * is in static fields shared by every caller; setConfig and the day rollover are synchronized, log
 * itself is not.
 */
package nets.sso.agent.web.common;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.servlet.http.HttpServletRequest;

import nets.sso.agent.web.common.constant.LiteralConst;
import nets.sso.agent.web.common.exception.SSOException;
import nets.sso.agent.web.common.util.DateUtil;
import nets.sso.agent.web.common.util.ExceptionUtil;
import nets.sso.agent.web.common.util.StrUtil;

/**
 * <pre>
 * 로깅 유틸 Class
 * */
public class SSOLogger {
	private static final Logger LOGGER = Logger.getLogger(SSOLogger.class.getName());
	/**
	 * At most one of these is attached after setConfig; both null means nothing is set up yet,
	 * which log() treats as a cue to fall back to the console.
	 */
	private static Handler fileHandler = null;
	private static Handler consoleHandler = null;

	/** 로그 상세 레벨. */
	public static enum LogLevel {
		/**
		 * Each level has a numeric string code, so a setting can name it either as "2" or as
		 * "error".
		 */
		DEBUG("0"), WARNING("1"), ERROR("2"), SYSTEM("3"), OFF("4");

		private final String value;

		// ----------------------------------------------------------------------------
		// Constructors
		// ----------------------------------------------------------------------------
		private LogLevel(String value) {
			this.value = value;
		}

		// ----------------------------------------------------------------------------
		// Getters & Setters
		// ----------------------------------------------------------------------------
		public String getValue() {
			return value;
		}

		/** get(value, OFF). */
		public static LogLevel get(String value) {
			return get(value, OFF);
		}

		/** value to level. */
		public static LogLevel get(String value, LogLevel defaultType) {
			// Matches either the code or the name, ignoring case, so "1" and "Warning" both give
			// WARNING; null or an unknown text gives defaultType.
			for (LogLevel type : LogLevel.values()) {
				if (type.getValue().equals(value) || type.name().equalsIgnoreCase(value)) {
					return type;
				}
			}

			return defaultType;
		}
	}

	/**
	 * Parts of the log file name; today holds the day of the open file and drives
	 * renewFileHandler.
	 */
	private static String contextPath = null;
	private static String localPort = null;
	private static String logPath = null;
	private static String agentCode = null;
	private static String today = null;

	/**
	 * 로깅 기능 사용을 위한 기초 세팅. <br>
	 * 로그파일 명에 사용될 정보(Context Path, Port) 수집.
	 */
	public static void setLoggingEnv(HttpServletRequest request) {
		// Returns early only once both values are non-empty. A root context strips to "", so later
		// requests keep trying; "/app" becomes "app".
		if (StrUtil.isNotEmpty(contextPath) && StrUtil.isNotEmpty(localPort))
			return;

		contextPath = StrUtil.replaceAll(request.getContextPath(), "/", "");
		localPort = String.valueOf(request.getLocalPort());
	}

	/** 로깅 설정. 초기화 및 설정 후에 로깅 기능을 사용해야 함. */
	public static synchronized void setConfig(LogLevel logLevel, String logPath, String agentCode) {
		// Mapped before the try so that the finally block can apply the level even when opening
		// the file fails.
		Level level = getLogLevel(logLevel);
		try {
			// Closing and detaching the old handlers first keeps repeated setConfig calls from
			// writing each line twice or leaving the old file open.
			if (null != fileHandler) {
				fileHandler.close();
				LOGGER.removeHandler(fileHandler);
			}
			if (null != consoleHandler)
				LOGGER.removeHandler(consoleHandler);

			// A non-empty path selects file output; a trailing slash is added so the file name can
			// be appended directly, e.g. "logs" becomes "logs/".
			if (StrUtil.isNotEmpty(logPath)) { // file
				today = DateUtil.format("yyyy-MM-dd", new Date());
				if (!logPath.endsWith("/"))
					logPath = logPath + "/";
				SSOLogger.logPath = logPath;
				SSOLogger.agentCode = agentCode;
				setFileHandler(today, level);
			} else {
				// consoleHandler setting
				consoleHandler = new ConsoleHandler();
				consoleHandler.setLevel(level);
				LOGGER.addHandler(consoleHandler);
			}
		} catch (IOException e) {
			// By this point setFileHandler has already attached an INFO console handler, and
			// finally still sets the requested level.
			LOGGER.log(Level.SEVERE, "Error occur in SsoLogger-FileHandler.", e);
		} finally {
			LOGGER.setLevel(level);
		}
	}

	/** 로깅 ('SSOException'와 같은 에러). */
	public static void log(LogLevel logLevel, Throwable e, HttpServletRequest request) {
		// Builds the text as the root message, then the SSOException code and message, then the
		// stack trace, one per line.
		String text = ExceptionUtil.getExceptionRootMessage(e, "");

		if (StrUtil.isNotEmpty(text))
			text += LiteralConst.NEW_LINE;

		if (e instanceof SSOException) {
			SSOException ae = (SSOException) e;
			text += "error.code:" + ae.getExceptionCode().toString() + ", error.msg:" + ae.getMessage();
			text += LiteralConst.NEW_LINE;
		}
		text += ExceptionUtil.getStackTrace(e);

		log(logLevel, text, request);
	}

	/** 로깅 레밸 별 로깅 가능 여부 확인. */
	public static boolean isLoggable(SSOLogger.LogLevel logLevel) {
		Level level = getLogLevel(logLevel);
		return LOGGER.isLoggable(level);
	}

	/** 로깅 ('SSOException'와 같은 에러외). */
	public static void log(LogLevel logLevel, String logText, HttpServletRequest request) {
		// Empty text and OFF are dropped before any handler is created.
		if (StrUtil.isNullOrEmpty(logText) || LogLevel.OFF.equals(logLevel))
			return;

		// console
		if (null == fileHandler && null == consoleHandler) {
			consoleHandler = new ConsoleHandler();
			consoleHandler.setLevel(Level.INFO);
			LOGGER.addHandler(consoleHandler);
			LOGGER.setLevel(Level.INFO);
		}

		Level level = getLogLevel(logLevel);
		if (!LOGGER.isLoggable(level))
			return;

		// The rollover runs only after the level check, so messages that are filtered out never
		// open a new file.
		renewFileHandler();

		String prefix = "";
		// A request attribute NSSO-HASH-CODE, if set, prefixes each line as "[hash]" ahead of the
		// "(timestamp)", so lines from one request can be grouped.
		String hashCode = (null != request && null != request.getAttribute("NSSO-HASH-CODE"))
				? String.valueOf(request.getAttribute("NSSO-HASH-CODE")) : "";
		if (StrUtil.isNotEmpty(hashCode))
			prefix = "[" + hashCode + "]";

		prefix += "(" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + ")";
		LOGGER.log(level, prefix + logText);
	}

	/** 날짜 변경 시 파일 수정. */
	private static synchronized void renewFileHandler() {
		if (null == fileHandler)
			return;

		// Acts only when file output is active and the formatted day differs from the day of the
		// open file.
		String nowDay = DateUtil.format("yyyy-MM-dd", new Date());
		if (nowDay.equals(today))
			return;

		// new file
		if (null != fileHandler) {
			fileHandler.close();
			LOGGER.removeHandler(fileHandler);
		}
		try {
			// Reuses the logger level that setConfig set; if this fails, setFileHandler has
			// already switched to the console.
			setFileHandler(nowDay, LOGGER.getLevel());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void setFileHandler(String nowDay, Level level) throws IOException {
		// today is set before the open, so a failed open is not retried on every later call that
		// same day.
		today = nowDay;
		StringBuffer sb = new StringBuffer(logPath);
		// [contextPath-port]agent[agentCode][nowDay]
		sb.append("[").append(StrUtil.isNotEmpty(contextPath) ? contextPath : "contextPath").append("-")
				.append(StrUtil.isNotEmpty(localPort) ? localPort : "port").append("]").append("agent[").append(agentCode).append("]")
				.append("[").append(nowDay).append("]").append(".%g.log");

		try {
			// file
			fileHandler = new FileHandler(sb.toString(), 1024 * 1024 * 5, 10, true);
			fileHandler.setFormatter(new SimpleFormatter());
			fileHandler.setLevel(level);
			LOGGER.addHandler(fileHandler);
		} catch (IOException e) {
			consoleHandler = new ConsoleHandler();
			consoleHandler.setLevel(Level.INFO);
			LOGGER.addHandler(consoleHandler);
			LOGGER.setLevel(Level.INFO);

			throw e; // throw exc
		}
	}

	/**
	 * java.util.logging ranks these SEVERE > WARNING > CONFIG > FINE, so SYSTEM sits between
	 * WARNING and DEBUG.
	 */
	private static Level getLogLevel(LogLevel logLevel) {
		switch (logLevel) {
			case ERROR:
				return Level.SEVERE;
			case WARNING:
				return Level.WARNING;
			case SYSTEM:
				return Level.CONFIG;
			case DEBUG:
				return Level.FINE;
			default:
				return Level.OFF;
		}
	}
}
