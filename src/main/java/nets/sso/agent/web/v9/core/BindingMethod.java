/*
 * Maps binding methods to the wire codes "0" and "1". A lookup returns the matching constant, or,
 * in the one-argument form, POST for null or unrecognised input.
 */
package nets.sso.agent.web.v9.core;

public enum BindingMethod {
    POST("0"),
    GET("1");

    private final String value;

    BindingMethod(String value)
    {
        this.value = value;
    }

    public static BindingMethod get(String value) {
        return get(value, POST);
    }

    public static BindingMethod get(String value, BindingMethod defaultType) {
        for (BindingMethod type : BindingMethod.values()) {
            if (type.getValue().equals(value)) {
                return type;
            }
        }
        return defaultType;
    }

    public String getValue() { return this.value; }
}
