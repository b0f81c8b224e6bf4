/*
 * Maps the stored status strings "1" and "0" to enabled and disabled; each also carries a label
 * key built from its lowercase name, such as term.app.status.enabled. An unknown value gives null
 * from get(value) and the given default from get(value, default).
 */
package nets.sso.agent.util.token.conf;

/**
 * All application status
 */
public enum ApplicationStatus {
    enabled("1"),
    disabled("0");

    private final String value;
    private final String labelKey;

    private ApplicationStatus(String value) {
        this.value = value;
        this.labelKey = "term.app.status." + this.name().toLowerCase();
    }

    public String getValue() {
        return value;
    }

    public String getLabelKey() {
        return labelKey;
    }

    public static ApplicationStatus get(String value) {
        return get(value, null);
    }

    public static ApplicationStatus get(String value, ApplicationStatus defaultType) {
        for (ApplicationStatus status : ApplicationStatus.values()) {
            // equals is called on the constant, so a null value just matches nothing.
            if (status.getValue().equals(value)) {
                return status;
            }
        }
        return defaultType;
    }
}
