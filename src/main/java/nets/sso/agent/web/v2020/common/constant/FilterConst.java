package nets.sso.agent.web.v2020.common.constant;

/**
 * Key names shared by the agent filter code. Each value is the constant name with underscores
 * turned into hyphens, except SSO_SITE_ID, which keeps its underscores. Lookups must use these
 * exact strings.
 */
public class FilterConst {

    /**
     * Key for the error code. The matching message is kept under its own key, SSO_ERROR_MSG.
     */
    public static final String SSO_ERROR_CODE           = "SSO-ERR-CODE";

    public static final String SSO_ERROR_MSG            = "SSO-ERR-MSG";

    /**
     *  sso check 제외페이지 여부
     */
    public static final String SSO_IS_EXCLUDE           = "SSO-IS-EXCLUDE";

    /**
     *  인가체크(보호자원) 여부
     */
    public static final String SSO_IS_AUTH              = "SSO-IS-AUTH";

    /**
     * 인증여부 체크후 사용자 ID
     */
    public static final String SSO_USER_ID              = "SSO-USER-ID";

    /**
     * 인증여부 체크후 Auth Token
     */
    public static final String SSO_AUTH_TOKEN           = "SSO-AUTH-TOKEN";

    /**
     * 세션 중복발생시 정책값
     */
    public static final String SSO_DUP_OPT              = "SSO-DUP-OPT";

    /**
     * 세션 중복발생시 Client Host Address
     */
    public static final String SSO_DUP_IP               = "SSO-DUP-IP";

    /**
     * 세션 중복발생시 Client Login Time
     */
    public static final String SSO_DUP_TIME             = "SSO-DUP-TIME";

    /**
     * SSO agent parse tag_userid
     */
    public static final String SSO_TAG_USERID           = "SSO-TAG-USERID";

    /**
     * SSO agent parse tag_userpw
     */
    public static final String SSO_TAG_USERPW           = "SSO-TAG-USERPW";

    /**
     * SSO agent parse tag_returnurl
     */
    public static final String SSO_TAG_RETURNURL        = "SSO-TAG-RETURNURL";

    /**
     * SSO agent parse tag_credtype
     */
    public static final String SSO_TAG_CREDTYPE         = "SSO-TAG-CREDTYPE";

    /**
     * SSO agent parse tag_ssosite
     */
    public static final String SSO_TAG_SSOSITE          = "SSO-TAG-SSOSITE";

    /**
     * Same naming rule as the other URL keys: the value is the constant name with hyphens.
     */
    public static final String SSO_URL_THIS             = "SSO-URL-THIS";

    /**
     * SSO agent check url
     */
    public static final String SSO_URL_CHECK            = "SSO-URL-CHECK";

    /**
     * SSO agent logon url
     */
    public static final String SSO_URL_LOGON            = "SSO-URL-LOGON";

    /**
     * SSO agent logoff url
     */
    public static final String SSO_URL_LOGOFF           = "SSO-URL-LOGOFF";

    /**
     * SSO agent default url
     */
    public static final String SSO_URL_DEFAULT          = "SSO-URL-DEFAULT";

    /**
     * SSO agent site id
     */
    public static final String SSO_SITE_ID              = "SSO_SITE_ID";

}
