package nets.sso.agent.web.v2020.common.constant;

/**
 *  Agent 모듈에서 사용되는 파라미터 정보
 */
public class ParamInfo {

    /**
     *  SSO Server 인증 요청시 사용하는 기본 파라미터 항목(userID, password, credtype, returnURL, ssosite)
     */
    /**
     *  사용자 ID (mandatory)
     */
    public static final String USER_ID = "userID";

    /**
     *  사용자 비밀번호 (mandatory)
     */
    public static final String USER_PW = "password";

    /**
     *  인증 Cred Type (mandatory)
     */
    public static final String CRED_TYPE = "credType";

    /**
     *  인증 후 이동할 URL (mandatory)
     */
    public static final String RETURN_URL = "returnURL";

    /**
     *  SSO Site ID (mandatory)
     */
    public static final String SITE_ID = "ssosite";

    /**
     * Key ID (optional)
     */
    public static final String KEY_ID = "keyID";

    /**
     * TFA (Two Factored Authentication)용 ID (optinal)
     */
    public static final String TFA_ID = "tfaID";

    /**
     * 브라우져 타겟 설정 (optional, "_blank" 일 때 새로운 창으로 호출)
     */
    public static final String TARGET_YN = "targetYN";

    /**
     * 브라우져 정보
     */
    public static final String DEVICE = "device";



    /**
     *  OAUTH 프로토콜 요청시 사용하는 기본 파라미터 항목(code, userID, password, credtype, returnURL, ssosite)
     */
    /**
     * Authorization Code
     */
    public static final String CODE = "code";


    /**
     *  SAML 프로토콜 요청시 사용하는 기본 파라미터 항목(saml_request, method, user_id, misc, appid, apptoken, chkparam)
     */
    /**
     * SAML Method
     */
    public static final String METHOD = "method";

    /**
     * SAML Misc
     */
    public static final String MISCELLANEOUS = "misc";

    /**
     * SAML Site ID
     */
    public static final String APP_ID = "appid";

    /**
     * SAML Hash Token
     */
    public static final String APP_TOKEN = "apptoken";

    /**
     * SAML 비밀번호 (optional)
     */
    public static final String SAML_PW = "chkparam";

    /**
     * 아티팩트 ID
     */
    public static final String ARTIFACT_ID = "artifactID";

    /**
     * 아티팩트 Body
     */
    public static final String ARTIFACT_BODY = "artifactBody";

    /**
     * 아티팩트 Param
     */
    public static final String ARTIFACT_PARAM = "artifactParam";

    /**
     * 아티팩트 사용자 ID
     */
    public static final String ARTIFACT_USER_ID = "userID";

    /**
     * 아티팩트 소스 ID
     */
    public static final String ARTIFACT_SOURCE_ID = "sourceID";

    /**
     * 아티팩트 타겟 ID
     */
    public static final String ARTIFACT_TARGET_ID = "targetID";



    /**
     *  응답에 사용되는 파라미터 항목(ssoResponse, errorCode, errorMessage)
     */
    /**
     *  응답시 포함 파라미터(인증 결과 포함 ticket)
     */
    public static final String SSO_RESPONSE = "ssoResponse";

    /**
     *  응답 또는 리다이렉트 시 포함 파라미터(에러코드)
     */
    public static final String ERROR_CODE = "errorCode";

    /**
     *  응답 또는 리다이렉트 시 포함 파라미터(에러 메세지)
     */
    public static final String ERROR_MESSAGE = "errorMessage";



    /**
     * 자원 보호 모듈과의 연동시 사용되는 파라미터 항목(mode, policy_version)
     */
    /**
     *  정책버전
     */
    public static final String POLICY_VERSION = "policyVersion";

    /**
     * 동작모드
     * AUTHCHK - 인증여부체크
     * AUTHERR - 인증에러발생(RETURN HTTP STATUS 401)
     */
    public static final String NA_MODE = "mode";

    /**
     * Value sent in the NA_MODE ("mode") parameter to ask for an authentication check. It is a
     * fixed upper-case token, so the other side must send or expect exactly this string.
     */
    public static final String NA_AUTH_CHECK = "AUTHCHK";

    /**
     * Value sent in the same "mode" parameter when an authentication error has occurred. The
     * NA_MODE comment pairs this case with HTTP status 401. Only these two mode tokens are defined
     * here, so adding a mode means adding a constant beside them.
     */
    public static final String NA_AUTH_ERROR = "AUTHERR";



    /**
     * 자원 에이전트 모듈에서 사용하는 파라미터 항목
     */
    /**
     * logging cookie name
     */
    public static final String ACCESS_COOKIE = "ACSLOG";

    /**
     * acl control cookie name
     */
    public static final String ACL_COOKIE = "ACLCHK";

    /**
     * 접근제어 허용
     */
    public static final String ACL_GRANT = "A";

    /**
     * 접근제어 차단
     */
    public static final String ACL_DENIED = "D";

    /**
     * check login status
     */
    public static final String REQ_ATTR_AUTH_STATUS = "NSSO-AUTH-STATUS";

    /**
     * trusted identify
     */
    public static final String REQ_ATTR_RESPONDED = "NSSO-RESPONDED";

    /**
     * request hash code
     */
    public static final String REQ_ATTR_HASH_CODE = "NSSO-HASH-CODE";

    /**
     * SSO 서버 URL조회 중 에러 발생시 전달되는 오류 메세지 파라미터명
     */
    public static final String SSO_URLS_PARAM = "Urls";

    /**
     * SSO NonRepudiation Key
     */
    public static final String NON_REPUDIATION_KEY = "nrkey";

    /**
     * SSO NonRepudiation Value
     */
    public static final String NON_REPUDIATION_VALUE = "nrval";

    /**
     * OP
     */
    public static final String OP = "op";
}
