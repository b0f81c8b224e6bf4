/*
 * Maps the text values "normal" and "abnormal" to an error-behavior constant, with a fallback for
 * missing or unknown text.
 */
package nets.sso.agent.web.v9.core;

import nets.sso.agent.web.common.util.StrUtil;

public enum ErrorBehavior {
    NORMAL("normal"),

    ABNORMAL("abnormal");

    private final String value;

    ErrorBehavior(String value) {
        this.value = value;
    }

    public static ErrorBehavior get(String value) {
        return get(value, null);
    }
    
    /**
     * Matching is exact and case-sensitive, so "Normal" matches nothing and yields defType. Null
     * or empty input also yields defType, and the one-argument form passes null as defType, so it
     * returns null in those cases.
     */
    public static ErrorBehavior get(String value, ErrorBehavior defType) {
        if (StrUtil.isNullOrEmpty(value)) {
            return defType;
        }

        for (ErrorBehavior pattern : ErrorBehavior.values()) {
            if (pattern.getValue().equals(value)) {
                return pattern;
            }
        }
        return defType;
    }

    public String getValue() {
        return value;
    }
}
