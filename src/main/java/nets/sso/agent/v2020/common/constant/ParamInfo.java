package nets.sso.agent.v2020.common.constant;

/**
 * SSO 에이전트 파라미터 필드 이름을 제공한다.
 * SSO 에이전트 파라미터를 구분하기 위해 필드 이름을 사용한다.
 */
public class ParamInfo {
  /** 사용자 아이디. */
  public static final String USER_ID    = "userID";
  /** 사용자 비밀번호. */
  public static final String USER_PW    = "password";
  /** 사용자 인증서 종류. */
  public static final String CRED_TYPE  = "credType";
  /** 인증 성공 시 리턴받을 URL. 인증 성공 시 이동할 URL. */
  public static final String RETURN_URL = "returnURL";
  /** IAM에 등록된 사이트 아이디. 등록된 에이전트 아이디로 사용. */
  public static final String SITE_ID    = "ssosite";
  /** 서명/검증 할 때 사용할 키 아이디. */
  public static final String KEY_ID     = "keyID";
  /** 2차 인증 처리를 위해 사용되는 사용자 정의 식별자. */
  public static final String TFA_ID     = "tfaID";

  /**
   * These are request field names like the others in this class. Changing a value changes the
   * parameter name that is read or written.
   */
  public static final String TARGET_YN  = "targetYN";
  public static final String DEVICE     = "device";
  public static final String CODE       = "code";
  public static final String METHOD     = "method";
  
  /** 사용자 정의 식별자. */
  public static final String MISCELLANEOUS = "misc";
  /** 특수 인증 아이디. */
  public static final String APP_ID     = "appid";
  /** 특수 인증 비밀번호. */
  public static final String APP_TOKEN  = "apptoken";
  /** 패스워드관리를 위해 SAML에서 쓰는 필드. */
  public static final String SAML_PW    = "chkparam";

  /** SAML 아티팩트 아이디. */
  public static final String ARTIFACT_ID   = "artifactID";
  /** SAML 아티팩트 몸체. */
  public static final String ARTIFACT_BODY = "artifactBody";
  /** SAML 아티팩트 파라미터. 선택사항. */
  public static final String ARTIFACT_PARAM= "artifactParam";
  /** SAML 데이터를 얻기 위한 사용자 아이디. 선택사항. */
  public static final String ARTIFACT_USER_ID = "userID";
  /** SAML 데이터를 얻기 위한 소스 아이디. 선택사항. */
  public static final String ARTIFACT_SOURCE_ID = "sourceID";
  /** SAML 데이터를 얻기 위한 타겟 아이디. 선택사항. */
  public static final String ARTIFACT_TARGET_ID = "targetID";

  /** SAML 메시지를 담기 위한 SSO 응답 메시지. */
  public static final String SSO_RESPONSE  = "ssoResponse";
  /**
   * SAML 메시지에서 오류 코드를 설정하기 위한 필드.
   */
  public static final String ERROR_CODE    = "errorCode";
  /**
   * SAML 메시지에서 오류 메시지를 설정하기 위한 필드.
   */
  public static final String ERROR_MESSAGE = "errorMessage";
  /** 정책 버전. */
  public static final String POLICY_VERSION= "policyVersion";

  /**
   * 인증 확인/오류 쿠키 키 값 정의.
   */
  public static final String NA_AUTH_CHECK = "AUTHCHK";
  /**
   * This is the cookie name for an authentication error, paired with AUTHCHK above.
   */
  public static final String NA_AUTH_ERROR = "AUTHERR";

  /**
   * 접근 제어 쿠키 키 값과 허용/거부 값.
   */
  public static final String ACCESS_COOKIE = "ACSLOG";
  /**
   * ACL_COOKIE carries either ACL_GRANT or ACL_DENIED, a single letter each.
   */
  public static final String ACL_COOKIE    = "ACLCHK";
  public static final String ACL_GRANT     = "A";
  public static final String ACL_DENIED    = "D";
  
  // 요청 속성(setAttribute) 키
  public static final String REQ_ATTR_AUTH_STATUS = "NSSO-AUTH-STATUS";
  /**
   * Request attribute keys. These use the NSSO- prefix, unlike the keys in FilterConst.
   */
  public static final String REQ_ATTR_RESPONDED = "NSSO-RESPONDED";
  public static final String REQ_ATTR_HASH_CODE = "NSSO-HASH-CODE";
}
