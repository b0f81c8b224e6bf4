/*
 * Maps proxy settings coded "1" and "2" to INNER and OUTER.
 */
package nets.sso.agent.web.v9.core;

public enum ProxyType {
    INNER("1"),

    OUTER("2");

    private final String value;

    ProxyType(String value) {
        this.value = value;
    }

    public static ProxyType get(String value) {
        return get(value, OUTER);
    }

    /**
     * Only the codes match, not the names. "inner", null or "3" returns defaultType, which is
     * OUTER in the one-argument form.
     */
    public static ProxyType get(String value, ProxyType defaultType) {
        for (ProxyType type : ProxyType.values()) {
            if (type.getValue().equals(value)) {
                return type;
            }
        }
        return defaultType;
    }

    public String getValue() {
        return value;
    }
}
