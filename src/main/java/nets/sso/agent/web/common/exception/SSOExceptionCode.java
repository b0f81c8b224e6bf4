package nets.sso.agent.web.common.exception;

/**
 * SSO Agent 예외 코드 Class
 */
public class SSOExceptionCode {
	/** 예외 없음 */
	public static final SSOExceptionCode NO_EXCEPTION = new SSOExceptionCode(0);

	/** 정의되지 않은 예외 */
	public static final SSOExceptionCode NOT_DEFINED = new SSOExceptionCode(1);

	/** (SSO) URL Mismatch Exception */
	public static final SSOExceptionCode INVALID_APP = new SSOExceptionCode(11010004);

	/** (SSO) Expired Invalid Token Value Exception */
	public static final SSOExceptionCode EXPIRED = new SSOExceptionCode(11030006);

	/** (SSO) Error occurred attempting filtered IP connection */
	public static final SSOExceptionCode MISMATCH_IP = new SSOExceptionCode(11030007);

	/** Error occurred while checking for lower priority 중복을 허용안한 Token */
	public static final SSOExceptionCode DUPLICATION = new SSOExceptionCode(11060002);

	/** Encrypt Key 값을 획득하지 못함 */
	public static final SSOExceptionCode FAILED_INIT_CRYPT = new SSOExceptionCode(13000000);

	/** Encrypt Exception */
	public static final SSOExceptionCode FAILED_ENCRYPT = new SSOExceptionCode(13000001);

	/** Decrypt Exception */
	public static final SSOExceptionCode FAILED_DECRYPT = new SSOExceptionCode(13000002);

	/** SSO Server Call Exception */
	public static final SSOExceptionCode FAILED_CALL_SERVICE = new SSOExceptionCode(13000003);

	/** SSO Server Unavailable (the SSO server is not alive) */
	public static final SSOExceptionCode SSO_UNAVAILABLE = new SSOExceptionCode(13000003);

	/** Missing required Parameter Exception */
	public static final SSOExceptionCode MissingParam = new SSOExceptionCode(13000010);

	/** Invalid Value Exception */
	public static final SSOExceptionCode InvalidParam = new SSOExceptionCode(13000011);

	/** Forgery Exception */
	public static final SSOExceptionCode ForgedParam = new SSOExceptionCode(13000012);

	/** Incorrect local configuration file path */
	public static final SSOExceptionCode IncorrectConfigFilePath = new SSOExceptionCode(13010001);

	/** Missing local configuration key */
	public static final SSOExceptionCode MissingConfig = new SSOExceptionCode(13010002);

	/** local configuration file format error */
	public static final SSOExceptionCode InvalidConfigFileFormat = new SSOExceptionCode(13010003);

	/** Missing SSO Site ID */
	public static final SSOExceptionCode MissingSSOSite = new SSOExceptionCode(13020003);

	/** 유효하지않은 토큰 사용자가 입력되었을 때 */
	public static final SSOExceptionCode InvalidTokenFormat = new SSOExceptionCode(13040001);

	/** Cookie Corruption Problem */
	public static final SSOExceptionCode CorruptedCookies = new SSOExceptionCode(13040005);

	/** DeviceDNA type Invalid */
	public static final SSOExceptionCode InvalidDeviceDNA = new SSOExceptionCode(13040006);

	/** tfaFailedValidate */
	public static final SSOExceptionCode tfaFailedValidate = new SSOExceptionCode(13100002);

	/** ArtifactMissingTargetID */
	public static final SSOExceptionCode ArtifactMissingTargetID = new SSOExceptionCode(13110001);

	/** ArtifactRequiredLogon */
	public static final SSOExceptionCode ArtifactRequiredLogon = new SSOExceptionCode(13110002);

	/** LogonMissingArtifactID */
	public static final SSOExceptionCode LogonMissingArtifactID = new SSOExceptionCode(13120001);

	/** LogonMissingSSOResponse */
	public static final SSOExceptionCode LogonMissingSSOResponse = new SSOExceptionCode(13120003);

	private final int errCode;

	/** 서버가 보낸 코드 값 등으로 예외 코드 생성 */
	public SSOExceptionCode(final int errCode) {
		this.errCode = errCode;
	}

	@Override
	public String toString() {
		return String.valueOf(this.errCode);
	}

	public int getValue() {
		return this.errCode;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof SSOExceptionCode && ((SSOExceptionCode) obj).errCode == this.errCode;
	}

	@Override
	public int hashCode() {
		return this.errCode;
	}
}
