/*
 * Maps each SSO authentication outcome to its wire code. get returns the constant whose code
 * equals the input. If no code matches, including for null, it returns the supplied default, which
 * is null in the one-argument form.
 */
package nets.sso.agent.web.v9.core;

public enum AuthnStatus {
    SSO_SUCCESS("0"),
    SSO_FIRST("1"),
    SSO_FAIL("2"),
    SSO_UNAVAILABLE("3"),
    SSO_NOT_AUTHN("5");

    private final String value;

    AuthnStatus(String value)
    {
        this.value = value;
    }

    public static AuthnStatus get(String value) {
        return get(value, null);
    }

    public static AuthnStatus get(String value, AuthnStatus defaultStatus) {
        for (AuthnStatus status : AuthnStatus.values()) {
            if (status.getValue().equals(value)) {
                return status;
            }
        }
        return defaultStatus;
    }

    public String getValue()
    {
        return this.value;
    }
}
