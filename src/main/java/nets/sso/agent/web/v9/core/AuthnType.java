package nets.sso.agent.web.v9.core;

/**
 * Maps the two ways an authentication result is delivered to their wire codes. get returns the
 * matching constant, and the one-argument form falls back to DirectPostData for a null or unknown
 * code.
 */
public enum AuthnType {
    DirectPostData("1"),
    ArtifactResolve("2");

    private final String value;

    AuthnType(String value)
    {
        this.value = value;
    }

    public static AuthnType get(String value) {
        return get(value, AuthnType.DirectPostData);
    }

    public static AuthnType get(String value, AuthnType defaultType) {
        for (AuthnType type : AuthnType.values()) {
            if (type.getValue().equals(value)) {
                return type;
            }
        }
        return defaultType;
    }

    public String getValue()
    {
        return this.value;
    }
}
