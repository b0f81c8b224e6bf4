/*
 * Checked exception that carries an AgentExceptionCode alongside the usual message or cause; a
 * bare code is also accepted.
 */
package nets.sso.agent.v2020.common.exception;

import nets.sso.agent.web.common.util.StrUtil;

public class AgentException extends Exception {
	private static final long serialVersionUID = 6359535911503014918L;

	private AgentExceptionCode exceptionCode = AgentExceptionCode.NoException;

	public AgentException(AgentExceptionCode exceptCode,  Throwable t)
	{
		super(t);
		exceptionCode = exceptCode;
	}
	
	public AgentException(AgentExceptionCode exceptCode,  String msg)
	{
		super(msg);
		exceptionCode = exceptCode;
	}
	
	public AgentException(AgentExceptionCode exCode)
	{
		this.exceptionCode = exCode;
	}
	
	/**
	 * getMessage returns this same text, so FailedToDecrypt with "Missing decryption key" reads
	 * "Missing decryption key Exception Code = 13000002". Without a message the text starts with a
	 * space.
	 */
	public String toString() {		
		String msg = (StrUtil.isNotEmpty(super.getMessage())) ? super.getMessage() : "";
		msg += " Exception Code = " + this.exceptionCode.toString();
		return msg;
	}
	
	public String getMessage() {
		return this.toString();
	}
	
	public AgentExceptionCode getExceptionCode() {
		return this.exceptionCode;
	}
}
