/*
 * Checked exception that carries an AgentExceptionCode beside an optional cause or message; the
 * code starts as NoException and is replaced by whichever constructor runs.
 */
package nets.sso.agent.web.v2020.common.exception;

import nets.sso.agent.web.common.util.StrUtil;

/**
 * SSO Agent 의 예외 정보를 나타내는 Exception Class
 */
public class AgentException extends Exception {
    /** 예외 코드 */
    private AgentExceptionCode exceptionCode = AgentExceptionCode.NoException;

    public AgentException(final AgentExceptionCode exceptCode, final Throwable t) {
        super(t);
        this.exceptionCode = exceptCode;
    }

    public AgentException(final AgentExceptionCode exceptCode, final String msg) {
        super(msg);
        this.exceptionCode = exceptCode;
    }

    public AgentException(final AgentExceptionCode exCode) {
        this.exceptionCode = exCode;
    }

    @Override
    public String toString() {
        // Reads super.getMessage() because getMessage is overridden to call this method; message
        // "bad key" with code MissingParam gives "bad key Exception Code = 13000010".
        String msg = StrUtil.isNotEmpty(super.getMessage()) ? super.getMessage() : "";
        msg += " Exception Code = " + this.exceptionCode.toString();
        return msg;
    }

    @Override
    public String getMessage() {
        return this.toString();
    }

    public AgentExceptionCode getExceptionCode() {
        return this.exceptionCode;
    }
}
