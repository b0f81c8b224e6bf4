package nets.sso.agent.v2020.common.constant;

/**
 * 에러코드와 에러메시지를 저장하기 위한 키 값을 제공한다.
 * 이는 setAttribute 메소드와 getAttribute 메소드에서 사용할 Key를 의미한다.
 * 에이전트 SDK의 필터에서 요청된 URL과 해당되는 쿠키, 파라미터 정보들로 요청 방법에 대해서 판단을 수행하고
 * setAttribute 메소드를 사용하여 필요한 정보를 설정한다. 이를 이용하여 발생된 에러 코드와 에러 메시지가 저장되고
 * 저장된 정보를 이용하여 로깅을 수행할 수도 있다.
 * 또한 getAttribute 메소드를 통해서 저장된 데이터를 획득할 수 있다.
 */
public class FilterConst {
  /**
   * 에러 코드를 저장하기 위한 키 값.
   */
  public static final String SSO_ERROR_CODE  = "SSO-ERR-CODE";
  /**
   * 에러 메시지를 저장하기 위한 키 값.
   */
  public static final String SSO_ERROR_MSG   = "SSO-ERR-MSG";
  /**
   * 필터를 사용하지 않는 요청인지를 알려주는 값.
   */
  public static final String SSO_IS_EXCLUDE  = "SSO-IS-EXCLUDE";
  /**
   * 요구된 권한을 가졌는지를 알려주는 값.
   */
  public static final String SSO_IS_AUTH    = "SSO-IS-AUTH";
  /**
   * 요청자의 ID를 알려줌.
   */
  public static final String SSO_USER_ID    = "SSO-USER-ID";
  /**
   * 인증이 성공할 경우 발급되는 Opt Cookie 값.
   */
  public static final String SSO_AUTH_TOKEN = "SSO-AUTH-TOKEN";
  /**
   * 인증을 받기 위한 요청에 대해서 응답했던 오리지널 쿠키 값.
   */
  public static final String SSO_DUP_OPT    = "SSO-DUP-OPT";
  /**
   * 인증을 받기 위한 요청에 대해서 응답했던 오리지널 쿠키 값.
   */
  public static final String SSO_DUP_IP     = "SSO-DUP-IP";
  /**
   * 인증을 받기 위한 요청에 대해서 응답했던 오리지널 쿠키 값.
   */
  public static final String SSO_DUP_TIME   = "SSO-DUP-TIME";
  /**
   * Special 로그인을 위한 아이디 태그.
   */
  public static final String SSO_TAG_USERID = "SSO-TAG-USERID";
  /**
   * Special 로그인을 위한 패스워드 태그.
   */
  public static final String SSO_TAG_USERPW = "SSO-TAG-USERPW";
  /**
   * Special 로그인을 위한 리턴 URL 태그.
   */
  public static final String SSO_TAG_RETURNURL = "SSO-TAG-RETURNURL";
  /**
   * Special 로그인을 위한 인증서 유형 태그.
   */
  public static final String SSO_TAG_CREDTYPE   = "SSO-TAG-CREDTYPE";
  /**
   * Special 로그인을 위한 에이전트 ID 태그.
   */
  public static final String SSO_TAG_SSOSITE    = "SSO-TAG-SSOSITE";
  /**
   * 필터가 동작하고 있는 URL의 주소.
   */
  public static final String SSO_URL_THIS    = "SSO-URL-THIS";
  /**
   * SSO CHECK와 관련된 URL.
   */
  public static final String SSO_URL_CHECK   = "SSO-URL-CHECK";
  /**
   * SSO LOGON과 관련된 URL.
   */
  public static final String SSO_URL_LOGON   = "SSO-URL-LOGON";
  /**
   * SSO LOGOFF과 관련된 URL.
   */
  public static final String SSO_URL_LOGOFF  = "SSO-URL-LOGOFF";
  /**
   * 인증이 반드시 필요하지 않은 경우 이동할 URL.
   */
  public static final String SSO_URL_DEFAULT = "SSO-URL-DEFAULT";
  /**
   * 에이전트 ID 값이 저장됨.
   */
  public static final String SSO_SITE_ID = "SSO_SITE_ID";
  
}
