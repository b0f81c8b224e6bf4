/*
 * Reads SSO results passed in as headers of one wrapped request. Each string getter returns the
 * header text, or "" when the header is absent or empty, so callers never see null. isAuth and
 * isExclude are true only for the exact value "T". isDuplicatedError compares the error-code
 * header with one exception code. No state other than the request is kept, so every call reads the
 * header again.
 */
package nets.sso.agent.v2020.filter;

import javax.servlet.http.HttpServletRequest;

import nets.sso.agent.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.v2020.common.util.Utility;

public class AuthCheck {

	private HttpServletRequest request;
	
    public AuthCheck( HttpServletRequest request) {
    	
    	this.request = request;
    }
    
	/**
	 * The comparison is case-sensitive, so "t", "true" or "Y" all yield false.
	 */
	public boolean isAuth() { 
		
		final String ssoAuthKey = request.getHeader("SSO-IS-AUTH") ;			
		if( Utility.isNullOrEmpty(ssoAuthKey) ) return false;
		if( !ssoAuthKey.equals("T") ) return false; 
		
		return true;
	}

	/**
	 * Same rule as isAuth: only an exact "T" in SSO-IS-EXCLUDE counts.
	 */
	public boolean isExclude() {
		
		final String ssoExcludeKey = request.getHeader("SSO-IS-EXCLUDE") ;			
		if( Utility.isNullOrEmpty(ssoExcludeKey) ) return false;
		if( !ssoExcludeKey.equals("T") ) return false; 
		
		return true;
	}
	
	public String getSSOUserID() {
    	
    	String userId = request.getHeader("SSO-USER-ID") ;			
    	if( Utility.isNullOrEmpty(userId) ) return "";
		return userId;
	}

	public String getSSOUrlThis() {
    	
    	String ssoUrl = request.getHeader("SSO-URL-THIS") ;			
    	if( Utility.isNullOrEmpty(ssoUrl) ) return "";
		return ssoUrl;
	}
	
	public String getSSOUrlLogon() {
    	
    	String ssoUrl = request.getHeader("SSO-URL-LOGON") ;			
    	if( Utility.isNullOrEmpty(ssoUrl) ) return "";
		return ssoUrl;
	}

	public String getSSOUrlLogoff() {
    	
    	String ssoUrl = request.getHeader("SSO-URL-LOGOFF") ;			
    	if( Utility.isNullOrEmpty(ssoUrl) ) return "";
		return ssoUrl;
	}

	public String getSSOUrlDefault() {
    	
    	String ssoUrl = request.getHeader("SSO-URL-DEFAULT") ;			
    	if( Utility.isNullOrEmpty(ssoUrl) ) return "";
		return ssoUrl;
	}

	public String getSSOUrlCheck() {
    	
    	String ssoUrl = request.getHeader("SSO-URL-CHECK") ;			
    	if( Utility.isNullOrEmpty(ssoUrl) ) return "";
		return ssoUrl;
	}
	
	/**
	 * The duplication headers are returned as raw text; neither the IP nor the time is parsed or
	 * validated.
	 */
	public String getSSODuplicationIP() {
    	
    	String value = request.getHeader("SSO-DUP-IP") ;			
    	if( Utility.isNullOrEmpty(value) ) return "";
		return value;
	}
	
	public String getSSODuplicationTime() {
    	
    	String value = request.getHeader("SSO-DUP-TIME") ;			
    	if( Utility.isNullOrEmpty(value) ) return "";
		return value;
	}
	
	public String getSSODuplicationOption() {
    	
    	String value = request.getHeader("SSO-DUP-OPT") ;			
    	if( Utility.isNullOrEmpty(value) ) return "";
		return value;
	}

	/**
	 * True only when SSO-ERR-CODE equals the toString of SessionDuplicationCheckedLastPriority
	 * exactly; an absent header gives "" and therefore false.
	 */
	public boolean isDuplicatedError() {
		
		String errorCode = this.getSSOErrorCode();
		if( Utility.isNotEmpty(errorCode)
		&&  errorCode.equals(AgentExceptionCode.SessionDuplicationCheckedLastPriority.toString()) ) return true;
		return false;
	}
	
	public String getSSOErrorCode() {
    	
    	String errorCode = request.getHeader("SSO-ERR-CODE") ;			
    	if( Utility.isNullOrEmpty(errorCode) ) return "";
		return errorCode;
	}
	
	/**
	 * The tag-name headers are passed through as sent, with "" for any header that is missing.
	 */
	public String getSSOTagnameUserID() {
    	
    	String value = request.getHeader("SSO-TAG-USERID") ;			
    	if( Utility.isNullOrEmpty(value) ) return "";
		return value;
	}
	
	public String getSSOTagnameUserPW() {
    	
    	String value = request.getHeader("SSO-TAG-USERPW") ;			
    	if( Utility.isNullOrEmpty(value) ) return "";
		return value;
	}
	
	public String getSSOTagnameReturnUrl() {
    	
    	String value = request.getHeader("SSO-TAG-RETURNURL") ;			
    	if( Utility.isNullOrEmpty(value) ) return "";
		return value;
	}
	
	public String getSSOTagnameCredtype() {
    	
    	String value = request.getHeader("SSO-TAG-CREDTYPE") ;			
    	if( Utility.isNullOrEmpty(value) ) return "";
		return value;
	}
	
	public String getSSOTagnameSSOSite() {
    	
    	String value = request.getHeader("SSO-TAG-SSOSITE") ;			
    	if( Utility.isNullOrEmpty(value) ) return "";
		return value;
	}
	
	/**
	 * This header name uses underscores rather than hyphens, unlike the others, so the header must
	 * be sent under exactly that name.
	 */
	public String getSiteID() {
    	
    	String value = request.getHeader("SSO_SITE_ID") ;			
    	if( Utility.isNullOrEmpty(value) ) return "";
		return value;		
	}
}
