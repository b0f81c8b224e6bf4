/*
 * Names the server port type (HTTP, HTTPS or both) by a one-character string code; get turns a
 * received code back into a constant.
 */
package nets.sso.agent.web.v2020.common.enums;

/**
 * 접속에 사용할 서버 Port Type 지시 코드
 */
public enum PortType {
    HTTP("0"),
    HTTPS("1"),
    BOTH("2");

    private final String value;

    private PortType(String value) {
        this.value = value;
    }

    public String getName() {
        // The codes are distinct, so the scan finds this constant itself and returns its name; for
        // example, the constant with code "1" gives "HTTPS".
        for (PortType type : PortType.values()) {
            if (type.getValue().equals(this.value)) return type.name();
        }
        return "";
    }

    public String getValue() {
        return this.value;
    }
    
    @Override
    public String toString() {
        return this.value;
    }

    public static PortType get(String value) {
        return get(value, null);
    }

    public static PortType get(String value, PortType _default) {
        for (PortType portType : PortType.values()) {
            // equals is called on the constant's code, so a null argument just fails to match and
            // returns the default.
            if (portType.getValue().equals(value)) {
                return portType;
            }
        }
        return _default;
    }
}
