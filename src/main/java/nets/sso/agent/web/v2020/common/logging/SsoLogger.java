/*
 * Static logging front end over one java.util.logging Logger that writes either to a dated file or
 * to the console. setLoggingEnv records the context path and port, and setConfig picks the level
 * and destination; call order matters because the file name is built from those values when a file
 * handler is created, and placeholders are used if they are still empty. Each log call prefixes
 * the text with an optional request hash and a timestamp, and switches to a new file when the date
 * has changed. All state sits in static fields shared by every caller.
 */
package nets.sso.agent.web.v2020.common.logging;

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
import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.common.util.DateUtil;
import nets.sso.agent.web.common.util.ExceptionUtil;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.v2020.conf.AgentConf;

public class SsoLogger {

	/** System logger */
	private static final Logger LOGGER = Logger.getLogger(SsoLogger.class.getName());

	private static Handler fileHandler = null;
	private static Handler consoleHandler = null;

	private static String contextPath = null;
	private static String localPort = null;

	private static String logPath = null;

	private static String agentCode = null;

	/**
	 * Date of the file currently open, compared in renewFileHandler to detect a day change.
	 */
	private static String today = null;

	public static void setLoggingEnv(HttpServletRequest request) {
		if (StrUtil.isNotEmpty(contextPath) && StrUtil.isNotEmpty(localPort))
			return;

		// Slashes are stripped, so "/app" becomes "app"; a root context stays empty, so later
		// calls keep re-reading the request and the file name uses the "contextPath" placeholder.
		contextPath = StrUtil.replaceAll(request.getContextPath(), "/", "");
		localPort = String.valueOf(request.getLocalPort());
	}
	
	/**
	 *
	 * @param logLevel 로깅 레벨
	 * @param _logPath 로그 경로
	 */
	public static void setConfig(AgentConf.LogLevel logLevel, final String _logPath, final String _agentCode) {

		Level level = getLogLevel(logLevel);

		try {
			// Old handlers are detached first so a repeated setConfig does not write each record
			// twice; closing the file handler also releases its lock file.
			if (fileHandler != null) {
				fileHandler.close();
				LOGGER.removeHandler(fileHandler);
			}

			if (consoleHandler != null) {
				LOGGER.removeHandler(consoleHandler);
			}

			if (StrUtil.isNotEmpty(_logPath)) {
				today = DateUtil.format("yyyy-MM-dd", new Date());

				String tmpLogPath = _logPath;
				// Ensures the name built in setFileHandler lands inside the directory, e.g. "logs"
				// becomes "logs/".
				if (!tmpLogPath.endsWith("/")) {
					tmpLogPath += "/";
				}

				logPath = tmpLogPath;
				agentCode = _agentCode;

				setFileHandler(today, level);

			} else {

				consoleHandler = new ConsoleHandler();
				consoleHandler.setLevel(level);
				LOGGER.addHandler(consoleHandler);
			}

		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "Error occur in SsoLogger-FileHandler.", e);
			return;

		} finally {
			// Runs even after an IOException, so the requested level overrides the INFO level that
			// setFileHandler's console fallback set.
			LOGGER.setLevel(level);
		}
	}

	/**
	 *
	 * @param logLevel 로깅 레벨
	 * @param e 로깅할 exception
	 * @param request request
	 */
	public static void log(AgentConf.LogLevel logLevel, final Throwable e, final HttpServletRequest request) {

		// Joins the root-cause message, for AgentException its code and message, and then the
		// stack trace, each part ending a line.
		String text = ExceptionUtil.getExceptionRootMessage(e, "");
		if (StrUtil.isNotEmpty(text)) {
			text += LiteralConst.NEW_LINE;
		}

		if (e instanceof AgentException) {
			AgentException ae = (AgentException) e;
			text += ("error.code:" + ae.getExceptionCode().toString() + ", error.msg:" + ae.getMessage());
			text += LiteralConst.NEW_LINE;
		}

		text += ExceptionUtil.getStackTrace(e);

		log(logLevel, text, request);
	}

	/**
	 *
	 * @param logLevel 로깅 레벨
	 * @param logText 로깅 텍스트
	 * @param request request
	 */
	public static void log(AgentConf.LogLevel logLevel, final String logText, final HttpServletRequest request) {

		if (StrUtil.isNullOrEmpty(logText) || AgentConf.LogLevel.OFF.equals(logLevel))
			return;

		// Without a prior setConfig, a console handler at INFO is installed, so SYSTEM and DEBUG
		// messages are then dropped by the isLoggable check below.
		if (fileHandler == null && consoleHandler == null) {
			consoleHandler = new ConsoleHandler();
			consoleHandler.setLevel(Level.INFO);
			LOGGER.addHandler(consoleHandler);
			LOGGER.setLevel(Level.INFO);
		}

		Level level = getLogLevel(logLevel);
		if (!LOGGER.isLoggable(level))
			return;

		// RENEW logging
		renewFileHandler();

		String prefix = "";
		// A line looks like "[hash](yyyy-MM-dd HH:mm:ss)text", the hash part only when the request
		// carries that attribute, which lets lines from one request be grouped.
		String hashCode = (request != null && request.getAttribute("NSSO-HASH-CODE") != null)
				? String.valueOf(request.getAttribute("NSSO-HASH-CODE")) : "";

		if (StrUtil.isNotEmpty(hashCode))
			prefix = "[" + hashCode + "]";
		// A new SimpleDateFormat is created each call because that class is not thread-safe and
		// log runs on request threads.
		prefix += "(" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + ")";

		LOGGER.log(level, prefix + logText);
	}

	/**
	 * 날짜가 바뀌면 새로운거를 생성
	 */
	private static synchronized void renewFileHandler() {

		// Does nothing in console mode; being synchronized keeps threads crossing the day change
		// from each closing and reopening the file.
		if (fileHandler == null)
			return;

		String nowDay = DateUtil.format("yyyy-MM-dd", new Date());
		if (nowDay.equals(today))
			return;

		if (fileHandler != null) {
			fileHandler.close();
			LOGGER.removeHandler(fileHandler);
		}

		try {
			// Reuses the logger's current level for the new day's file.
			setFileHandler(nowDay, LOGGER.getLevel());

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void setFileHandler(String nowDay, final Level level) throws IOException {

		today = nowDay;

		// With logPath "logs/", context "app", port "8080" and code "A1", the pattern is
		// "logs/[app-8080]agent[A1][day].%g.log", where FileHandler replaces %g with the
		// generation number.
		StringBuffer sb = new StringBuffer(logPath);
		sb.append("[").append((StrUtil.isNotEmpty(contextPath)) ? contextPath : "contextPath").append("-")
				.append((StrUtil.isNotEmpty(localPort)) ? localPort : "port").append("]");
		sb.append("agent[").append(agentCode).append("]");
		sb.append("[").append(nowDay).append("]");
		sb.append(".%g.log");

		try {
			// Rotates over 10 files of 5,242,880 bytes each and appends, so a restart on the same
			// day keeps earlier records.
			fileHandler = new FileHandler(sb.toString(), 1024 * 1024 * 5 * 1, 10, true);
			fileHandler.setFormatter(new SimpleFormatter());
			fileHandler.setLevel(level);

			LOGGER.addHandler(fileHandler);

		} catch (IOException e) {
			// when exception, use default console log.

			consoleHandler = new ConsoleHandler();
			// Falls back to console output at INFO, then rethrows so setConfig can report the
			// failure.
			consoleHandler.setLevel(Level.INFO);
			LOGGER.addHandler(consoleHandler);
			LOGGER.setLevel(Level.INFO);

			throw e;
		}
	}

	private static Level getLogLevel(AgentConf.LogLevel logLevel) {

		Level level = null;
		// 주의) 이 case 문의 switch 변수 타입이 Enum 이면, 해당하는 항목의 Enum 만 사용할 수 있다.
		switch (logLevel) {
			case ERROR: level = Level.SEVERE; break;
			case WARNING: level = Level.WARNING; break;
			case SYSTEM: level = Level.CONFIG; break;
			case DEBUG: level = Level.FINE; break;
			default: level = Level.OFF; break;
		}
		return level;
	}
}
