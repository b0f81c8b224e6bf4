/*
 * Fixed catalogue of agent error codes, held as shared static instances with int values. The
 * private constructor stops other codes from being created, so codes can be compared by reference.
 * AgentException stores one of these and prints its number through toString.
 */
package nets.sso.agent.v2020.common.exception;

import nets.sso.agent.v2020.common.util.Utility;

public class AgentExceptionCode {
	/**
	 * The leading zeros make these two Java octal literals, which still evaluate to 0 and 1; all
	 * the other codes are plain decimal ints.
	 */
	public static final AgentExceptionCode NoException 							= new AgentExceptionCode(00000000);
	public static final AgentExceptionCode NotDefinedException 					= new AgentExceptionCode(00000001);
	
	public static final AgentExceptionCode InvalidSSOSite 						= new AgentExceptionCode(11010004);
	public static final AgentExceptionCode TokenIdleTimeout 					= new AgentExceptionCode(11030005);
	public static final AgentExceptionCode TokenExpired 						= new AgentExceptionCode(11030006);
	public static final AgentExceptionCode MismatchIP 							= new AgentExceptionCode(11030007);
	public static final AgentExceptionCode NoExistUserIDSessionValue 			= new AgentExceptionCode(11040007);
	public static final AgentExceptionCode NotAuthenticatedApp 					= new AgentExceptionCode(11040010);
	public static final AgentExceptionCode SessionDuplicationCheckedLastPriority = new AgentExceptionCode(11060002);
	public static final AgentExceptionCode UserAccessDenied 					= new AgentExceptionCode(11080002);
	
	public static final AgentExceptionCode FailedGetCrypt 		= new AgentExceptionCode(13000000);
	/**
	 * SSOCrypt uses these two codes when it wraps any cipher failure, so the underlying error is
	 * found in the exception's cause.
	 */
	public static final AgentExceptionCode FailedToEncrypt 		= new AgentExceptionCode(13000001);
	public static final AgentExceptionCode FailedToDecrypt 		= new AgentExceptionCode(13000002);
	public static final AgentExceptionCode FailedToCallSSOService = new AgentExceptionCode(13000003);
	public static final AgentExceptionCode InvalidCookieName 	= new AgentExceptionCode(13000004);
	public static final AgentExceptionCode InvalidCookieValue 	= new AgentExceptionCode(13000005);
	public static final AgentExceptionCode NoJoinSSO 			= new AgentExceptionCode(13000008);
	public static final AgentExceptionCode FailedBindingHttp 	= new AgentExceptionCode(13000009);
	public static final AgentExceptionCode MissingParam 		= new AgentExceptionCode(13000010);
	public static final AgentExceptionCode InvalidParam 		= new AgentExceptionCode(13000011);
	
	public static final AgentExceptionCode IncorrectConfigFilePath 		= new AgentExceptionCode(13010001);
	public static final AgentExceptionCode MissingConfig 				= new AgentExceptionCode(13010002);
	public static final AgentExceptionCode InvalidConfigFileFormat 		= new AgentExceptionCode(13010003);
	public static final AgentExceptionCode InvalidSSOPolicyVerFormat 	= new AgentExceptionCode(13010004);
	public static final AgentExceptionCode NotSupportAccessDNSType 		= new AgentExceptionCode(13010005);

	
	public static final AgentExceptionCode MissingSSOSite 	= new AgentExceptionCode(13020003);
	
	public static final AgentExceptionCode InvalidTokenFormat 		= new AgentExceptionCode(13040001);	
	public static final AgentExceptionCode NotSupportUserInfo 		= new AgentExceptionCode(13040003);
	public static final AgentExceptionCode NoSupplyUserInfoName 	= new AgentExceptionCode(13040004);
	public static final AgentExceptionCode CorruptedCookies 		= new AgentExceptionCode(13040005);
	public static final AgentExceptionCode InvalidDeviceDNA			= new AgentExceptionCode(13040006);
	
	public static final AgentExceptionCode tfaNotExistCookie 				= new AgentExceptionCode(13100001);
	public static final AgentExceptionCode tfaFailedValidate 				= new AgentExceptionCode(13100002);
	public static final AgentExceptionCode tfaMissingTFA 					= new AgentExceptionCode(13100003);
	public static final AgentExceptionCode tfaMissingSignature 				= new AgentExceptionCode(13100004);
	public static final AgentExceptionCode tfaFailedValidateSignature	 	= new AgentExceptionCode(13100005);
	
	public static final AgentExceptionCode ArtifactMissingTargetID 			= new AgentExceptionCode(13110001);
	public static final AgentExceptionCode ArtifactRequiredLogon 			= new AgentExceptionCode(13110002);
	
	public static final AgentExceptionCode LogonMissingArtifactID 			= new AgentExceptionCode(13120001);
	public static final AgentExceptionCode LogonMissingWebAppID 			= new AgentExceptionCode(13120002);
	public static final AgentExceptionCode LogonMissingSSOResponse 			= new AgentExceptionCode(13120003);
	
	/**
	 * Printed in decimal by toString, e.g. FailedToEncrypt gives "13000001".
	 */
	private final int errCode;
	/**
	 * Mutable even though each code is a shared constant. A message set on a code is seen by every
	 * later use of that same constant, and it stays until it is overwritten.
	 */
	private String extMessage = Utility.EMPTY_STRING;
	
	private AgentExceptionCode(int errCode) {
	    this.errCode = errCode;
	}

	public String toString() {
	    return String.valueOf(errCode);
	}
	
	/**
	 * Same number that toString prints, returned as an int for numeric comparisons.
	 */
	public int getValue() {
		return errCode;
	}
	
	public String getExtMessage() {
		return extMessage;
	}
	
	/**
	 * There is no null check, so a null passed here is stored and later returned by getExtMessage.
	 */
	public void setExtMessage(String extMessage) {
		this.extMessage = extMessage;
	}
}
