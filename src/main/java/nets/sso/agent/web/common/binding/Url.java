/*
 * One target URL with its SSO app code, its purpose (UrlType) and its binding method. It turns
 * into and back from the hex of UTF-8 "url|appCode|typeCode|methodCode". order is 1 for URLs
 * starting with "https" in any case and 0 otherwise. compareTo compares only order, so a sort puts
 * http entries ahead of https.
 */
package nets.sso.agent.web.common.binding;

import java.io.UnsupportedEncodingException;

import nets.sso.agent.web.common.exception.SSOException;
import nets.sso.agent.web.common.exception.SSOExceptionCode;
import nets.sso.agent.web.common.util.Decode;
import nets.sso.agent.web.common.util.Encode;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.v9.core.BindingMethod;

public class Url implements Comparable<Url> {
	/** URL 타입 */
	public static enum UrlType {
		/**
		 * These codes are what encode writes and what the decoding constructor reads back.
		 */
		NA_CLEAR("1"), LOGOUT("5");

		private final String value;

		// ----------------------------------------------------------------------------
		// Constructors
		// ----------------------------------------------------------------------------
		private UrlType(String value) {
			this.value = value;
		}

		// ----------------------------------------------------------------------------
		// Getters & Setters
		// ----------------------------------------------------------------------------
		public String getValue() {
			return value;
		}
		
		@Override
		public String toString() {
			return value;
		}

		/** get(value, null) */		
		public static UrlType get(String value) {
			// The null default lets an unknown code make the decoding constructor reject the
			// entry.
			return get(value, null);
		}

		/** 용도에 따라 value 값을 UrlType으로 반환 */
		public static UrlType get(String value, UrlType defaultType) {
			for (UrlType type : UrlType.values()) {
				if (type.getValue().equals(value) || type.name().equalsIgnoreCase(value)) {
					return type;
				}
			}

			return defaultType;
		}
	}
	
	private UrlType urlType;
	private String url;
	private String ssoAppCode;
	private BindingMethod method;
	
	private int order = 0;
	
	Url(String url, String ssoAppCode, UrlType urlType, BindingMethod method) {
		this.url = url;
		this.ssoAppCode = ssoAppCode;
		if (url.toLowerCase().startsWith("https")) order = 1;
		this.urlType = urlType;
		this.method = method;
	}
	
	Url(String encoded) throws SSOException {
		try {
			// Hex is decoded to UTF-8 and split on '|'. Fewer than two parts or an unknown type
			// raises an exception, which becomes InvalidParam; a missing method means GET.
			// "/a|APP|5" gives LOGOUT and GET.
			String decoded = new String(Decode.hex(encoded), "UTF-8");
			String arr[] = StrUtil.split(decoded, "|");
			url = arr[0];
			if (url.toLowerCase().startsWith("https")) order = 1;
			ssoAppCode = arr[1];
			urlType = arr.length > 2 ? UrlType.get(arr[2]) : null;
			if (urlType == null) throw new IllegalArgumentException("urlType");
			method = arr.length > 3 ? BindingMethod.get(arr[3]) : BindingMethod.GET;
		} catch (Exception e) {
			throw new SSOException(SSOExceptionCode.InvalidParam, "The 'Urls' param value is invalid.");
		}
	}

	public String getUrl() {
		return url;
	}

	public String getSsoAppCode() {
		return ssoAppCode;
	}

	private int getOrder() {
		return order;
	}

	public UrlType getUrlType() {
		return urlType;
	}
	
	private void setUrlType(String urlType) {
		for (UrlType type : UrlType.values()) {
			if (type.toString().equals(urlType) || type.name().equalsIgnoreCase(urlType)) {
				this.urlType = type;
				break;
			}
		}
	}
	
	public String getMethod() {
		// Any method other than GET is reported as "POST".
		return method.equals(BindingMethod.GET) ? "GET" : "POST"; 
	}
	
	String encode() {
		try {
			return Encode.hex((url + "|" + ssoAppCode + "|" 
					+ urlType.getValue() + "|" + method.getValue()).getBytes("UTF-8"));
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

		// The binding method is not part of equality.
		return url.equals(other.getUrl()) && urlType == other.getUrlType() && ssoAppCode.equals(other.getSsoAppCode());
	}

	@Override
	public int compareTo(Url other) {

		// 0 only means the same scheme group, not equal entries.
		if (order < other.getOrder()) {
			return -1;
		} else if (order > other.getOrder()) {
			return 1;
		} else {
			return 0;
		}
	}
}
