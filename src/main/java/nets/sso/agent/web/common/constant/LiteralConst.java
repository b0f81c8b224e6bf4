package nets.sso.agent.web.common.constant;

/** 문자열 상수 */
public class LiteralConst {
	/** 줄바꿈 문자 */
	public static final String NEW_LINE = System.getProperty("line.separator", "\n");
}
