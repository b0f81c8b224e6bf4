/*
 * Authentication levels, each tied to a string code and looked up by that code with a fallback.
 */
package nets.sso.agent.web.v9.core;

/*
 * 認証レベル
 */
public enum AuthnLevel {

    BASIC("0"),
    MEDIUM("1");

    private final String value;

    private AuthnLevel(String value) {
        this.value = value;
    }

    public static AuthnLevel get(String value) {
        return get(value, MEDIUM);
    }

    /**
     * Unknown or null codes return defaultType; the one-argument form falls back to MEDIUM.
     */
    public static AuthnLevel get(String value, AuthnLevel defaultType) {
        for (AuthnLevel type: values()) {
            if (type.getValue().equals(value)) return type;
        }
        return defaultType;
    }

    public String getValue() {
        return value;
    }
}
