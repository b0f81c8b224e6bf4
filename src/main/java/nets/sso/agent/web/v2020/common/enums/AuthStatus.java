/*
 * Maps SSO authentication outcomes to integer codes, zero for success and negative values for the
 * other outcomes; get turns a code received as text back into its constant.
 */
package nets.sso.agent.web.v2020.common.enums;

/**
 * Authentication Result Status
 */
public enum AuthStatus {
    /** Success */
    SSOSuccess(0),
    /** First Access */
    SSOFirstAccess(-1),
    /** Failed */
    SSOFail(-2),
    /** Server Unavailable */
    SSOUnAvailable(-3),
    /** Access Denied */
    SSOAccessDenied(-4);

    private final int value;

    private AuthStatus(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(this.value);
    }

    public int getValue() {
        return value;
    }

    public static AuthStatus get(String value) {
        return get(value, null);
    }

    public static AuthStatus get(String value, AuthStatus _default) {
        for (AuthStatus status : AuthStatus.values()) {
            // Matches on the decimal text from toString, so get("-2") yields SSOFail, while "+0",
            // "x" or null fall through to the default.
            if (status.toString().equals(value)) {
                return status;
            }
        }
        return _default;
    }
}
