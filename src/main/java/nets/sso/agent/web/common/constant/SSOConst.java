package nets.sso.agent.web.common.constant;

/**
 * SSO constants
 */
public class SSOConst {

	/** ID parameter related to ID */
	public static final String USER_ID = "userID";

	/** Password parameter related to Password */
	public static final String USER_PW = "password";

	/** Credential Type parameter(for login) related to Login */
	public static final String CRED_TYPE = "credType";

	/** Return URL parameter(for Logout) related to Logout */
	public static final String RETURN_URL = "returnURL";

	/** SSO Server Site ID parameter related to Site ID */
	public static final String SITE_ID = "ssosite";

	/** Key ID parameter related to Key */
	public static final String KEY_ID = "keyID";

	/** MFA ID parameter related to MFA */
	public static final String MFA_ID = "tfaID";

	/** Target URL parameter(for MFA) related to MFA */
	public static final String TARGET_YN = "targetYN";

	/** Device parameter related to MFA */
	public static final String DEVICE = "device";

	/** SMS Code parameter related to MFA SMS */
	public static final String CODE = "code";

	/** Method parameter related to MFA SMS */
	public static final String METHOD = "method";

	/** Miscellaneous parameter related to MFA SMS */
	public static final String MISCELLANEOUS = "misc";

	/** ID parameter(for APP API) related to APP API */
	public static final String APP_ID = "appid";

	/** Token parameter(for APP API) related to APP API */
	public static final String APP_TOKEN = "apptoken";

	/** Password parameter(for APP API) related to APP API */
	public static final String SAML_PW = "chkparam";

	/** Identification key(ID) parameter related to the agent */
	public static final String ARTIFACT_ID = "artifactID";
	
	/** Identification key(Encrypted Data) parameter related to the agent */
	public static final String ARTIFACT_BODY = "artifactBody";
	
	/** Identification key(Content) parameter related to the agent */
	public static final String ARTIFACT_PARAM = "artifactParam";
	
	/** User ID parameter related to the agent */
	public static final String ARTIFACT_USER_ID = "userID";
	
	/** Source ID parameter related to the agent */
	public static final String ARTIFACT_SOURCE_ID = "sourceID";
	
	/** Target ID parameter related to the agent */
	public static final String ARTIFACT_TARGET_ID = "targetID";

	/** Attribute Key(Request Object) of SSO Response Object */
	public static final String SSO_REQUEST = "ssoRequest";

	/** Attribute Key(Response Object) of SSO Response Object */
	public static final String SSO_RESPONSE = "ssoResponse";
	
	/** Error code attribute related to Error Message Object */
	public static final String ERROR_CODE = "errorCode";
	
	/** Error message attribute related to Error Message Object */
	public static final String ERROR_MESSAGE = "errorMessage";

	/** Error stack attribute related to Error Message Object */
	public static final String ERROR_STACK = "errorStack";
	
	/** Error date attribute related to Error Message Object */
	public static final String ERROR_DATE = "errorDate";
	
	/** Error Request Headers attribute related to Error Message Object */
	public static final String HEADERS = "headers";
	
	/** Error User Agent attribute related to Error Message Object */
	public static final String USER_AGENT = "userAgent";
	
	/** Error Request Parameters attribute related to Error Message Object */
	public static final String PARAMS = "params";
	
	/** Error Server Info attribute related to Error Message Object */
	public static final String SERVER_INFO = "serverInfo";
	
	/** Error User IP attribute related to Error Message Object */
	public static final String USER_IP = "userIP";
	
	/** Policy version attribute related to Error Message Object */
	public static final String POLICY_VERSION = "policyVersion";
	
	/** Keyword of 'modes' used by the agent */
	public static final String NA_MODE = "mode";

	/** Mode of 'authentication/authorization check' used by the agent */
	public static final String NA_AUTH_CHECK = "AUTHCHK";

	/** Mode of 'authorization error' used by the agent */
	public static final String NA_AUTH_ERROR = "AUTHERR";
	
	/** Access Log cookie name used by the agent */
	public static final String ACCESS_COOKIE = "ACSLOG";

	/** ACL check cookie name used by the agent */
	public static final String ACL_COOKIE = "ACLCHK";

	/** ACL GRANT value */
	public static final String ACL_GRANT = "A";

	/** ACL DENIED value */
	public static final String ACL_DENIED = "D";

	/** Request attribute name for authentication status */
	public static final String REQ_ATTR_AUTH_STATUS = "NSSO-AUTH-STATUS";

	/** Request attribute name for response status */
	public static final String REQ_ATTR_RESPONDED = "NSSO-RESPONDED";

	/** Request attribute key to store HashCode */
	public static final String REQ_ATTR_HASH_CODE = "NSSO-HASH-CODE";

	/**
	 * Request attribute key to store key for Target URL(For Accessing via authentication
	 * request)
	 */
	public static final String REQ_ATTR_AUTHN_KEY = "NSSO-AUTHN";

	/** Request attribute key to store Return URL if the agent progresses a Logout process */
	public static final String REQ_ATTR_RET_URL_KEY = "NSSO-RETURN-URL";

	/** Attribute pushed to the request to check whether Login UI is exposed */
	public static final String REQ_ATTR_LOGIN_UI_YN = "NSSO-LOGIN-UI-YN";

	/** Attribute pushed to the request to Set(Exposure) URL */
	public static final String REQ_ATTR_MOVE_URL = "NSSO-MOVE-URL";

	/** Attribute pushed to the request to Set(Exposure) Parameter */
	public static final String REQ_ATTR_MOVE_PARAM = "NSSO-MOVE-PARAM";
	
	/**
	 * Attribute indicating that the agent intercepted Login URL and not
	 * applied with MFA
	 */
	public static final String REQ_ATTR_EXCLUDED = "NSSO-EXCLUDED";

	/** Initial parameter Urls of SSO Server side. */
	public static final String SSO_URLS_PARAM = "Urls";

	/** Field of Non-Repudiation */
	public static final String NON_REPUDIATION_KEY = "nrkey";

	/** Value of Non-Repudiation */
	public static final String NON_REPUDIATION_VALUE = "nrval";

	/** Attribute containing the agent Operation Mode */
	public static final String OP = "op";
	
	/** Parameter for UI Logout Retry parameter */
	public static final String LOGOUT_RETRY_PARAM = "retryYN";
}
