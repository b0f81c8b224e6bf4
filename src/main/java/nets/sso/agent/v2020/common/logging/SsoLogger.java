/*
 * Routes agent log text to one java.util.logging Logger, which writes either to a dated,
 * size-rotated file under a configured directory or to the console. setLoggingEnv records the
 * servlet's context path and local port, and both become part of the file name. setConfig then
 * picks the level and the destination. Each log call checks whether the date has changed and, if
 * so, reopens the file under the new day's name before writing. All state is static and shared by
 * every request.
 */
package nets.sso.agent.v2020.common.logging;

import java.io.IOException;
import java.util.Date;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.servlet.http.HttpServletRequest;

import nets.sso.agent.web.common.constant.LiteralConst;
import nets.sso.agent.v2020.common.exception.AgentException;
import nets.sso.agent.web.common.util.ExceptionUtil;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.v2020.common.util.Utility;
import nets.sso.agent.v2020.conf.AgentConf;

/**
 * Sso log handler.
 *
 */
public class SsoLogger {

    /**
     * Named after this class, so any code asking for the same logger name shares its level and
     * handlers.
     */
    private static final Logger LOGGER = Logger.getLogger(SsoLogger.class.getName());

    private static Handler fileHandler = null;
    private static Handler consoleHandler = null;

    private static String contextPath = null;
    private static String localPort = null; // for file name.
    private static String logPath = null;
    private static String agentCode = null;
    /**
     * Holds the yyyy-MM-dd day that is in the open file's name; renewFileHandler compares the
     * current day against it.
     */
    private static String today = null;

    /**
     * setting logging env.
     *
     * @param request HttpServletRequest
     */
    public static void setLoggingEnv(HttpServletRequest request) {
        // once loaded, not reset value.
        if (!(StrUtil.isNotEmpty(SsoLogger.contextPath) && StrUtil.isNotEmpty(SsoLogger.localPort))) {
            // setting env.
            SsoLogger.contextPath = Utility.replaceAll(request.getContextPath(), "/", "");
            // Both values are set together while either is still empty, and after that they stay
            // fixed for later requests.
            SsoLogger.localPort = String.valueOf(request.getLocalPort());
        }
    }

    /**
     * setting logging config.
     *
     * @param logLevel LogLevel
     * @param logPath  String
     * @param agentCode String
     */
    public static void setConfig (AgentConf.LogLevel logLevel, String logPath, String agentCode) {
        // Computed before the try so that the finally block can still apply it when opening the
        // file fails.
        Level level = getLogLevel(logLevel);
        try {
            // Closing and detaching the old file handler first stops a reconfigure from writing
            // each message twice or keeping the old file open.
            if (fileHandler != null) {
                fileHandler.close();
                LOGGER.removeHandler(fileHandler);
            }

            if (consoleHandler != null) {
                LOGGER.removeHandler(consoleHandler);
            }

            // A non-empty path selects file output; an empty or null path selects the console.
            if (StrUtil.isNotEmpty(logPath)) {
                SsoLogger.today = Utility.dateFormat("yyyy-MM-dd", new Date());

                // The trailing slash lets the file name be appended directly, so "/logs" becomes
                // "/logs/".
                if (!logPath.endsWith("/")) {
                    logPath = logPath + "/";
                }

                SsoLogger.logPath = logPath;
                SsoLogger.agentCode = agentCode;
                setFileHandler(SsoLogger.today, level);
            } else {
                consoleHandler = new ConsoleHandler();
                consoleHandler.setLevel(level);
                LOGGER.addHandler(consoleHandler);
            }
        } catch (IOException e) {
            // If the file could not be opened, setFileHandler has already attached a console
            // handler, so later messages still appear.
            LOGGER.log(Level.SEVERE, "Error occur in SsoLogger-FileHandler.", e);
        } finally {
            // The logger level is applied in every case, including failure.
            LOGGER.setLevel(level);
        }
    }

    /**
     * @param logLevel "ERROR", "DEBUG"
     * @param e        Exception
     * @param request  HttpServletRequest
     */
    public static void log(AgentConf.LogLevel logLevel, Throwable e, HttpServletRequest request) {
        // Builds the text as root message, then the code and message for an AgentException, then
        // the stack trace, each ending in NEW_LINE.
        String text = ExceptionUtil.getExceptionRootMessage(e, "");
        if (StrUtil.isNotEmpty(text)) {
            text += LiteralConst.NEW_LINE;
        }
        if (e instanceof AgentException) {
            AgentException ae = (AgentException) e;
            text += "error.code:" + ae.getExceptionCode().toString() + ", error.msg:" + ae.getMessage();
            text += LiteralConst.NEW_LINE;
        }
        text += ExceptionUtil.getStackTrace(e);
        log(logLevel, text, request);
    }

    /**
     * @param logLevel "ERROR", "DEBUG"
     * @param logText  a message to logging.
     * @param request  HttpServletRequest
     */
    public static void log(AgentConf.LogLevel logLevel, String logText, HttpServletRequest request) {
        // Returns before the default console setup, so empty text creates no handler.
        if (StrUtil.isNullOrEmpty(logText)) {
            return;
        }

        // if at this time, there is no config
        if (fileHandler == null && consoleHandler == null) {
            // Fallback for logging before setConfig runs: at INFO, DEBUG (FINE) and SYSTEM
            // (CONFIG) messages are dropped.
            consoleHandler = new ConsoleHandler();
            consoleHandler.setLevel(Level.INFO);
            LOGGER.addHandler(consoleHandler);
            LOGGER.setLevel(Level.INFO);
        }

        Level level = getLogLevel(logLevel);
        if (!LOGGER.isLoggable(level)) {
            return;
        }

        // Runs only for messages that pass the level check.
        renewFileHandler();

        // add hashCode for concurrent request processing.
        String hashCode = (request != null && request.getAttribute("NSSO-HASH-CODE") != null)
                ? (String) request.getAttribute("NSSO-HASH-CODE")
                : StrUtil.EMPTY_STRING;

        // The prefix ties lines to one request, for example "[ab12]message".
        if (StrUtil.isNotEmpty(hashCode)) {
            logText = "[" + hashCode + "]" + logText;
        }

        LOGGER.log(level, logText);
    }

    /**
     * Synchronized so that concurrent calls crossing midnight reopen the file once; a later caller
     * sees today already updated and returns.
     */
    private static synchronized void renewFileHandler() {
        if (fileHandler == null) {
            return;
        }

        String nowDay = Utility.dateFormat("yyyy-MM-dd", new Date());
        if (nowDay.equals(SsoLogger.today)) {
            return;
        }

        if (fileHandler != null) {
            fileHandler.close();
            LOGGER.removeHandler(fileHandler);
        }

        try {
            setFileHandler(nowDay, LOGGER.getLevel());
        } catch (IOException e) {
            // Printed to stderr because the logger itself may have no working file handler.
            e.printStackTrace();
        }
    }

    private static void setFileHandler(String nowDay, Level level) throws IOException {
        // Updated before opening, so a failed open is not retried until the next date change.
        today = nowDay;
        StringBuffer sb = new StringBuffer(logPath);
        // For path "/logs/", context "sso", port "8080" and agent "A1", this gives
        // "/logs/[sso-8080]agent[A1][day].%g.log". "contextPath" and "port" stand in when
        // setLoggingEnv has not run.
        sb.append("[")
                .append(
                        StrUtil.isNotEmpty(SsoLogger.contextPath)
                                ? SsoLogger.contextPath : "contextPath")
                .append("-")
                .append(
                        StrUtil.isNotEmpty(SsoLogger.localPort)
                                ? SsoLogger.localPort : "port")
                .append("]")
                .append("agent[")
                .append(agentCode)
                .append("]")
                .append("[")
                .append(nowDay)
                .append("]")
                .append(".%g.log");

        try {
            // Rotates at 5 MiB (5,242,880 bytes) across 10 generations, with %g numbered 0 to 9.
            // Append mode makes a restart continue the existing file.
            fileHandler = new FileHandler(sb.toString(), (1024 * 1024) * 5, 10, true);
            fileHandler.setFormatter(new SimpleFormatter());
            fileHandler.setLevel(level);
            LOGGER.addHandler(fileHandler);
        } catch (IOException e) {
            // On failure, console output at the same level replaces the file, and the exception
            // still reaches the caller.
            consoleHandler = new ConsoleHandler();
            consoleHandler.setLevel(level);
            LOGGER.addHandler(consoleHandler);
            throw e;
        }
    }

    private static Level getLogLevel(AgentConf.LogLevel logLevel) {
        // Any other constant maps to OFF; when passed to setConfig, it disables the logger
        // entirely.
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
