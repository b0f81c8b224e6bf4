/*
 * Handles a version 7 token in the same layout as version 6, with the final 24 characters of the
 * header token forming a session part. The remainder is decrypted through SSOCrypt using only the
 * cookie's encryption type and key, with no charset argument, and split on '|'. Fields 0 to 4 fill
 * idle time, user id, user IP, session check time and creation time, and the session id is field 6
 * plus the 24-character part.
 */
package nets.sso.agent.util.token.conf;

import nets.sso.agent.web.v2020.common.crypto.SSOCrypt;
import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.web.v2020.common.util.StrUtil;

class Token07 {
	static void verifyToken(AuthToken authToken, String headerToken, SsoCookie cookie) throws AgentException {
		String sessionValue;
		String decTokenString;
		try {
			// 끝 24자리 Session값과 암호화한 토큰 정보 분리
			int sessionIdx = headerToken.length() - 24;
			sessionValue = headerToken.substring(sessionIdx);
			String decTokenValue = StrUtil.remove(headerToken, sessionIdx);

			// 인증토큰 복호화
			decTokenString = SSOCrypt.getInstance().decrypt(cookie.getEncType(), cookie.getEncKey(), decTokenValue);
			if (null == decTokenString) {
				throw new AgentException(AgentExceptionCode.FailedToDecrypt);
			}
		} catch (AgentException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new AgentException(AgentExceptionCode.InvalidTokenFormat, ex);
		}

		// 인증토큰 파싱
		initializeToken(authToken, decTokenString, sessionValue);
	}

	private static void initializeToken(AuthToken token, String tokenString, String sessionValue) throws AgentException {
		// Token Index 변수 지정
		int IDX_WHEN_CHECK_IDLE = 0;
		int IDX_USER_ID = 1;
		int IDX_USER_IP = 2;
		int IDX_WHEN_CHECK_SESSION = 3;
		int IDX_WHEN_CREATE_AUTH = 4;
		int IDX_ACL_ROLE_VALUE = 5;
		int IDX_SESSION_VALUE = 6;

		try {
			// 복호화한 토큰 정보를 token 객체에 초기화
			String[] values = StrUtil.splitRC(tokenString, "|");

			token.setVersion("7");
			token.setWhenIdl(values[IDX_WHEN_CHECK_IDLE]);
			token.setWhenDup(values[IDX_WHEN_CHECK_SESSION]);
			token.setWhenSso(values[IDX_WHEN_CREATE_AUTH]);

			token.setUserId(values[IDX_USER_ID]);
			token.setUserIp(values[IDX_USER_IP]);
			// Needs at least seven '|' fields, since the session prefix is read from index 6.
			token.setSessionId(values[IDX_SESSION_VALUE] + sessionValue);
		} catch (Exception ex) {
			// 복호화 -> 파싱 과정에서 에러 발생 시 예외 처리
			throw new AgentException(AgentExceptionCode.InvalidTokenFormat, ex);
		}
	}

}
