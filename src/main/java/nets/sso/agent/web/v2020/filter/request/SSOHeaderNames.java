/*
 * Defines fixed string names, grouped by prefix into error, authentication result,
 * duplicate-login, form tag, URL and site identifier entries; the class holds only public static
 * final String constants and has no state or behaviour.
 */
package nets.sso.agent.web.v2020.filter.request;

public class SSOHeaderNames
{
    public static final String SSO_ERROR_CODE = "SSO-ERR-CODE";
    public static final String SSO_ERROR_MSG = "SSO-ERR-MSG";

    public static final String SSO_IS_EXCLUDE = "SSO-IS-EXCLUDE";
    public static final String SSO_IS_AUTH = "SSO-IS-AUTH";
    public static final String SSO_USER_ID = "SSO-USER-ID";
    public static final String SSO_AUTH_TOKEN = "SSO-AUTH-TOKEN";

    public static final String SSO_DUP_OPT = "SSO-DUP-OPT";
    public static final String SSO_DUP_IP = "SSO-DUP-IP";
    public static final String SSO_DUP_TIME = "SSO-DUP-TIME";

    public static final String SSO_TAG_USERID = "SSO-TAG-USERID";
    public static final String SSO_TAG_USERPW = "SSO-TAG-USERPW";
    public static final String SSO_TAG_RETURNURL = "SSO-TAG-RETURNURL";
    public static final String SSO_TAG_CREDTYPE = "SSO-TAG-CREDTYPE";
    public static final String SSO_TAG_SSOSITE = "SSO-TAG-SSOSITE";

    public static final String SSO_URL_THIS = "SSO-URL-THIS";
    public static final String SSO_URL_LOGON = "SSO-URL-LOGON";
    public static final String SSO_URL_LOGOFF = "SSO-URL-LOGOFF";
    public static final String SSO_URL_DEFAULT = "SSO-URL-DEFAULT";

    /**
     * Unlike the other constants, this value is written with underscores rather than hyphens, so
     * any code comparing against it must use the exact string.
     */
    public static final String SSO_SITE_ID = "SSO_SITE_ID";
}
