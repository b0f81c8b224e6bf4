/*
 * Maps port settings coded "0", "1" and "2" to HTTP, HTTPS and BOTH.
 */
package nets.sso.agent.web.v9.core;

public enum PortType {
    HTTP("0"),
    HTTPS("1"),
    BOTH("2");

    private final String value;

    PortType(String value) {
        this.value = value;
    }

    public static PortType get(String value) {
        return get(value, BOTH);
    }

    /**
     * Accepts either the code or the constant name in any case, so "1" and "https" both give
     * HTTPS. Null or unknown input such as "3" falls back to defaultType, which is BOTH in the
     * one-argument form.
     */
    public static PortType get(String value, PortType defaultType) {
        for (PortType type : PortType.values()) {
            if (type.getValue().equals(value) || type.name().equalsIgnoreCase(value)) {
                return type;
            }
        }
        return defaultType;
    }

    public String getValue() {
        return value;
    }
}
