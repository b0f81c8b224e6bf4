/*
 * Selects how a web application receives authentication, directly posted data or artifact
 * resolution, by string code; get maps "1" or "2" to a constant and anything else, null included,
 * to the given default.
 */
package nets.sso.agent.web.v2020.common.enums;

public enum WebApplicationAuthnType {
	DirectPostData("1"),
	ArtifactResolve("2");

	private final String value;

	private WebApplicationAuthnType(String value) {
		this.value = value;
	}
	
	public String getValue() {
		return this.value;
	}
	
	public static WebApplicationAuthnType get(String value) {
		return get(value, null);
	}

	public static WebApplicationAuthnType get(String value, WebApplicationAuthnType _default) {
		for (WebApplicationAuthnType authnType : WebApplicationAuthnType.values()) {
			if (authnType.getValue().equals(value)) {
				return authnType;
			}
		}
		return _default;
	}
}
