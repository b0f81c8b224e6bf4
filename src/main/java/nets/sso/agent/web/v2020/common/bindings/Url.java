/*
 * Holds one target URL with its SSO site and UrlType, and serializes it as the hex of the UTF-8
 * text url|ssoSite|code. The order field ranks entries by scheme only: 1 for URLs starting with
 * https in any case, 0 otherwise. compareTo uses just this field, so two different http URLs
 * compare as 0.
 */
package nets.sso.agent.web.v2020.common.bindings;

import java.io.UnsupportedEncodingException;

import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.web.common.util.Decode;
import nets.sso.agent.web.common.util.Encode;
import nets.sso.agent.web.common.util.StrUtil;

public class Url implements Comparable<Url> {

	/**
	 * Each type carries a one-digit code, which encode writes and which setUrlType accepts
	 * alongside the name.
	 */
	public static enum UrlType {
		LOGIN_DOMAIN("0"), NA_CLEAR("1"), NA_SET("2"), LOGIN_IP("3"), LOGON_WEBAPP("4"), LOGOUT("5");
		private final String value;

		private UrlType(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return this.value;
		}

		public String getValue() {
			return this.value;
		}
	}

	private UrlType urlType;
	private String url;
	private String ssoSite;
	private int order = 0;

	Url(String url, String ssoSite, UrlType urlType) {
		this.url = url;
		this.ssoSite = ssoSite;

		if (url.toLowerCase().startsWith("https")) {
			order = 1;
		}
		this.urlType = urlType;
	}

	/**
	 * Reverses encode: hex-decodes, reads the bytes as UTF-8 and splits on '|' into url, site and
	 * type. Any failure, including fewer than three fields, becomes InvalidParam.
	 */
	Url(String encoded) throws AgentException {
		try {
			String decoded = new String(Decode.hex(encoded), "UTF-8");
			String[] arr = StrUtil.split(decoded, "|");
			this.url = arr[0];
			if (this.url.toLowerCase().startsWith("https")) {
				order = 1;
			}
			this.ssoSite = arr[1];
			this.setUrlType(arr[2]);
		} catch (Exception e) {
			throw new AgentException(AgentExceptionCode.InvalidParam, "The 'Urls' param value is invalid.");
		}
	}

	public String getUrl() {
		return url;
	}

	public String getSsoSite() {
		return ssoSite;
	}

	private int getOrder() {
		return order;
	}

	public UrlType getUrlType() {
		return urlType;
	}

	/**
	 * Matches either the code or the name ignoring case, so "2" and "na_set" both give NA_SET; an
	 * unmatched string leaves urlType null.
	 */
	private void setUrlType(String urlType) {
		for (UrlType type : UrlType.values()) {
			if (type.toString().equals(urlType) || type.name().equalsIgnoreCase(urlType)) {
				this.urlType = type;
				break;
			}
		}
	}

	String encode() {
		try {
			return Encode.hex((url + "|" + ssoSite + "|" + urlType.getValue()).getBytes("UTF-8"));
		} catch (UnsupportedEncodingException ignore) {
			return "";
		}
	}

	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}
		if (null == object) {
			return false;
		}
		if (getClass() != object.getClass()) {
			return false;
		}

		Url other = (Url) object;
		// Equality compares url, urlType and ssoSite but not order, which is derived from url
		// anyway.
		if (url.equals(other.getUrl()) && urlType == other.getUrlType() && ssoSite.equals(other.getSsoSite())) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int compareTo(Url other) {
		if (order < other.getOrder()) {
			return -1;
		} else if (order > other.getOrder()) {
			return 1;
		} else {
			return 0;
		}
	}

}
