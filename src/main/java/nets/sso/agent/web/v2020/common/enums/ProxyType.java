package nets.sso.agent.web.v2020.common.enums;

/**
 * 접속에 사용할 서버 Proxy Type 지시 코드
 */
public enum ProxyType {
    /** Inner Proxy */
	INNER("1"),
    /** Outer Proxy */
	OUTER("2");

	private final String value;

	private ProxyType(String value) {
		this.value = value;
	}

	/**
	 * Codes are distinct, so this returns this constant's own name, e.g. "OUTER" for code "2".
	 */
	public String getName() {

        for (ProxyType type : ProxyType.values()) {
            if (type.getValue().equals(this.value)) return type.name();
        }

        return "";
	}

	public String getValue() {
		return this.value;
	}
}
