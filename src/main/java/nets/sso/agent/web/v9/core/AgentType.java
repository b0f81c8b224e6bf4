/*
 * Names the two agent kinds and the code string each is known by.
 */
package nets.sso.agent.web.v9.core;

public enum AgentType {
  JAVA("1104"),
  FILTER("1105"),
  ;

  private final String value;

  AgentType(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  public static AgentType get(String value) {
    return get(value, JAVA);
  }

  /**
   * Matches either the exact code or the constant name ignoring case, so "1105" and "filter" both
   * give FILTER. Null or unknown input returns defaultType.
   */
  public static AgentType get(String value, AgentType defaultType) {
    for (AgentType type : values()) {
      if (type.getValue().equals(value) || type.name().equalsIgnoreCase(value)) {
        return type;
      }
    }
    return defaultType;
  }
}
