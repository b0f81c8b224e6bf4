package nets.sso.agent.web.v2020.common.exception;

/**
 * Filter 에서 사용하는 예외 코드 Class
 */
public class AgentExceptionCode {
    /** 예외 없음 */
    public static final AgentExceptionCode NoException = new AgentExceptionCode(0);

    /** 정의되지 않은 예외 */
    public static final AgentExceptionCode NotDefinedException = new AgentExceptionCode(1);

    /** (SSO) URL Mismatch Exception */
    public static final AgentExceptionCode InvalidSSOSite = new AgentExceptionCode(11010004);

    /** (SSO) Inactive User Idle Timeout Exceeded Exception */
    public static final AgentExceptionCode TokenIdleTimeout = new AgentExceptionCode(11030005);

    /** (SSO) Expired Invalid Token Value Exception */
    public static final AgentExceptionCode TokenExpired = new AgentExceptionCode(11030006);

    /** (SSO) Error occurred attempting filtered IP connection */
    public static final AgentExceptionCode MismatchIP = new AgentExceptionCode(11030007);

    /** Exception that does not have a User value on Session */
    public static final AgentExceptionCode NoExistUserIDSessionValue = new AgentExceptionCode(11040007);

    /** (SSO) App Filter Exception */
    public static final AgentExceptionCode NotAuthenticatedApp = new AgentExceptionCode(11040010);

    /** Error occurred while checking for lower priority 중복을 허용안한 Token */
    public static final AgentExceptionCode SessionDuplicationCheckedLastPriority =
            new AgentExceptionCode(11060002);

    /** User Access Denied Exception */
    public static final AgentExceptionCode UserAccessDenied = new AgentExceptionCode(11080002);

    /** Password Encrypt Key 값을 획득하지 못함 */
    public static final AgentExceptionCode FailedGetCrypt = new AgentExceptionCode(13000000);

    /** Encrypt Exception */
    public static final AgentExceptionCode FailedToEncrypt = new AgentExceptionCode(13000001);

    /** Decrypt Exception */
    public static final AgentExceptionCode FailedToDecrypt = new AgentExceptionCode(13000002);

    /** SSO Server Call Exception */
    public static final AgentExceptionCode FailedToCallSSOService = new AgentExceptionCode(13000003);

    /** Invalid Name Exception */
    public static final AgentExceptionCode InvalidCookieName = new AgentExceptionCode(13000004);

    /** Invalid Value Exception */
    public static final AgentExceptionCode InvalidCookieValue = new AgentExceptionCode(13000005);

    /** SERVICE Update Exception */
    public static final AgentExceptionCode NoJoinSSO = new AgentExceptionCode(13000008);

    /** HTTP Exception */
    public static final AgentExceptionCode FailedBindingHttp = new AgentExceptionCode(13000009);

    /** Missing required Parameter Exception */
    public static final AgentExceptionCode MissingParam = new AgentExceptionCode(13000010);

    /** Invalid Value Exception */
    public static final AgentExceptionCode InvalidParam = new AgentExceptionCode(13000011);

    /** Forgery Exception */
    public static final AgentExceptionCode ForgedParam = new AgentExceptionCode(13000012);

    /** Incorrect local configuration file path */
    public static final AgentExceptionCode IncorrectConfigFilePath = new AgentExceptionCode(13010001);

    /** Missing local configuration key */
    public static final AgentExceptionCode MissingConfig = new AgentExceptionCode(13010002);

    /** local configuration file format error */
    public static final AgentExceptionCode InvalidConfigFileFormat = new AgentExceptionCode(13010003);

    /** Invalid SSO Policy version format */
    public static final AgentExceptionCode InvalidSSOPolicyVerFormat = new AgentExceptionCode(13010004);

    /** Unsupported AccessDNSType */
    public static final AgentExceptionCode NotSupportAccessDNSType = new AgentExceptionCode(13010005);

    /** Missing SSO Site ID */
    public static final AgentExceptionCode MissingSSOSite = new AgentExceptionCode(13020003);

    /** 유효하지않은 토큰 사용자가 입력되었을 때 */
    public static final AgentExceptionCode InvalidTokenFormat = new AgentExceptionCode(13040001);

    /** User Information search failed */
    public static final AgentExceptionCode NotSupportUserInfo = new AgentExceptionCode(13040003);

    /** Error returning User ID when UserInfo is null */
    public static final AgentExceptionCode NoSupplyUserInfoName = new AgentExceptionCode(13040004);

    /** Cookie Corruption Problem */
    public static final AgentExceptionCode CorruptedCookies = new AgentExceptionCode(13040005);

    /** DeviceDNA type Invalid */
    public static final AgentExceptionCode InvalidDeviceDNA = new AgentExceptionCode(13040006);

    /** tfaNotExistCookie */
    public static final AgentExceptionCode tfaNotExistCookie = new AgentExceptionCode(13100001);

    /** tfaFailedValidate */
    public static final AgentExceptionCode tfaFailedValidate = new AgentExceptionCode(13100002);

    /** tfaMissingTFA */
    public static final AgentExceptionCode tfaMissingTFA = new AgentExceptionCode(13100003);

    /** tfaMissingSignature */
    public static final AgentExceptionCode tfaMissingSignature = new AgentExceptionCode(13100004);

    /** tfaFailedValidateSignature */
    public static final AgentExceptionCode tfaFailedValidateSignature = new AgentExceptionCode(13100005);

    /** ArtifactMissingTargetID */
    public static final AgentExceptionCode ArtifactMissingTargetID = new AgentExceptionCode(13110001);

    /** ArtifactRequiredLogon */
    public static final AgentExceptionCode ArtifactRequiredLogon = new AgentExceptionCode(13110002);

    /** LogonMissingArtifactID */
    public static final AgentExceptionCode LogonMissingArtifactID = new AgentExceptionCode(13120001);

    /** LogonMissingWebAppID */
    public static final AgentExceptionCode LogonMissingWebAppID = new AgentExceptionCode(13120002);

    /** LogonMissingSSOResponse */
    public static final AgentExceptionCode LogonMissingSSOResponse = new AgentExceptionCode(13120003);

    /**
     * Fixed at construction; only extMessage can change after the constants are created.
     */
    private final int errCode;

    /** 확장 예외 메시지 */
    private String extMessage = "";

    /**
     * Private, so the constants above are the only instances and may be compared with ==.
     */
    private AgentExceptionCode(final int errCode) {
        this.errCode = errCode;
    }

    @Override
    public String toString() {
        // Prints only the number, e.g. "13000003"; the extended message is not part of it.
        return String.valueOf(this.errCode);
    }

    public int getValue() {
        return this.errCode;
    }

    /**
     * 예외 코드 별로 확장 예외 메시지를 붙여 출력하기 위해 설정하는 메서드.
     * @param extMessage 확장 예외 메시지
     */
    public void setExtMessage(String extMessage) {
        // Each code is one shared static instance, so this message is seen by every later use of
        // the same constant, on any thread, until it is set again.
        this.extMessage = extMessage;
    }

    public String getExtMessage() {
        // Starts as "" rather than null, so it reads as empty until someone sets a value.
        return this.extMessage;
    }
}
