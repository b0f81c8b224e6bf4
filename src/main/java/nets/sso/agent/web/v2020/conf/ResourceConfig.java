/*
 * Supplies localized error texts loaded from the /ssoPolicy/resources node, one StringResource per
 * child keyed by its own key. reload builds a fresh object under the class lock and publishes it
 * through the volatile instance that getInstance returns, which is null before the first reload or
 * after a failed one. getResource looks up "errorcode." plus the number, takes the language from
 * the argument or the request's Accept-Language header, falls back to the default language and
 * finally returns the key itself.
 */
package nets.sso.agent.web.v2020.conf;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.web.v2020.common.logging.SsoLogger;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.common.xml.Property;
import nets.sso.agent.web.common.xml.XmlConf;
import nets.sso.agent.web.v2020.conf.resource.StringResource;

public class ResourceConfig {
	private volatile static ResourceConfig instance = null;
	private static String headerName = "Accept-Language";
	private static String prefix = "errorcode.";

	private String defaultLang;
	private final Map<String, StringResource> resMap = new ConcurrentHashMap<String, StringResource>();

	public static ResourceConfig getInstance() {
		return instance;
	}

	protected static ResourceConfig reload(XmlConf xmlConfig) throws AgentException {
		synchronized (ResourceConfig.class) {
			ResourceConfig innerConfig = new ResourceConfig();
			try {
				innerConfig.load(xmlConfig);
			} catch (Throwable e) {
				// Any failure, even an Error, is logged and publishes null, so a failed reload
				// discards the previously loaded texts instead of keeping them.
				innerConfig = null;
				SsoLogger.log(AgentConf.LogLevel.ERROR, e.toString(), null);
			}
			// 로드가 끝난 뒤에 공개
			instance = innerConfig;
		}

		return instance;
	}

	/**
	 * Orders entries by descending value into a LinkedHashMap whose iteration follows the sort;
	 * equal values keep the order the HashMap gave them, because Collections.sort is stable.
	 */
	private static Map<String, Double> sortByValues(Map<String, Double> map) {
		List<Entry<String, Double>> list = new LinkedList<Entry<String, Double>>(map.entrySet());
		Collections.sort(list, new Comparator<Entry<String, Double>>() {
			public int compare(Entry<String, Double> o1, Entry<String, Double> o2) {
				return Double.compare(o2.getValue(), o1.getValue());
			}
		});
		HashMap<String, Double> sortedHashMap = new LinkedHashMap<String, Double>();
		for (Iterator<Entry<String, Double>> it = list.iterator(); it.hasNext();) {
			Entry<String, Double> entry = it.next();
			sortedHashMap.put(entry.getKey(), entry.getValue());
		}
		return sortedHashMap;
	}

	private void load(XmlConf xmlConfig) throws AgentException {
		Property property = xmlConfig.getProperty("/ssoPolicy/resources");
		if (property == null) {
			throw new AgentException(AgentExceptionCode.MissingConfig, "Missing element:/ssoPolicy/resources");
		}

		// Without a default attribute the fallback language is "ko".
		this.defaultLang = property.getString("default", "ko");

		Property[] properties = property.childProperties();
		if (properties == null || properties.length == 0) {
			return ;
		}

		StringResource res;
		for (Property pResource : properties) {
			res = new StringResource(pResource);
			this.resMap.put(res.getKey(), res);
		}
	}

	public String getResource(HttpServletRequest request, int errCode) {
		// For errCode 1001 the key is "errorcode.1001", which is also what the caller gets when
		// neither the chosen language nor the default has text.
		String key = ResourceConfig.prefix + errCode;

		try {
			StringResource stringResource = this.resMap.get(key);
			if (stringResource == null) {
				return key;
			}

			String text = stringResource.getString(getCurrentLanguage(request));
			if (StrUtil.isNullOrEmpty(text)) {
				text = stringResource.getString(this.defaultLang);
			}

			if (!StrUtil.isNullOrEmpty(text)) {
				return text;
			}

			return key;
		} catch (NullPointerException e) {
		}
		return key;
	}

	public String getResource(String languageCode, int errCode) {
		String key = ResourceConfig.prefix + errCode;

		try {
			StringResource stringResource = this.resMap.get(key);
			if (stringResource == null) {
				return key;
			}

			String text = stringResource.getString(languageCode);
			if (StrUtil.isNullOrEmpty(text)) {
				text = stringResource.getString(this.defaultLang);
			}

			if (!StrUtil.isNullOrEmpty(text)) {
				return text;
			}

			return key;
		} catch (NullPointerException e) {
			SsoLogger.log(AgentConf.LogLevel.ERROR, "Can not find text to resourceID(" + key + ")", null);
		}
		return key;
	}

	/**
	 * A null request, a missing header or a header that yields no language all fall back to the
	 * default language.
	 */
	private String getCurrentLanguage(HttpServletRequest request) {
		if (request == null) {
			return this.defaultLang;
		}

		String languageCode = getAcceptLanguage(request.getHeader(ResourceConfig.headerName));
		if (StrUtil.isNotEmpty(languageCode)) {
			return languageCode;
		}
		return this.defaultLang;
	}

	private String getAcceptLanguage(String headerValue) {

		if (StrUtil.isNullOrEmpty(headerValue))
			return "";

		Map<String, Double> languages = new HashMap<String, Double>();
		for (String str : headerValue.split(",")) {
			// An entry such as "en-US;q=0.8" becomes ["en_US", "q=0.8"], and the first part is
			// split on "_" into language, country and variant.
			String[] arr = str.trim().replace("-", "_").split(";");

			Locale locale = null;
			String[] l = arr[0].split("_");

			switch (l.length) {
			case 2:
				locale = new Locale(l[0], l[1]);
				break;
			case 3:
				locale = new Locale(l[0], l[1], l[2]);
				break;
			default:
				locale = new Locale(l[0]);
				break;
			}

			// A missing or unparsable q counts as 1.0, and only the first q= part of an entry is
			// read.
			double q = 1.0;
			for (String s : arr) {
				s = s.trim();
				if (s.startsWith("q=")) {
					try {
						q = Double.parseDouble(s.substring(2).trim());
					} catch (NumberFormatException e) {
						// a quality value that is not a number keeps the default
					}
					break;
				}
			}

			// Entries merge by bare language and keep the highest q, so "en-US;q=0.5,en;q=0.7"
			// stores en at 0.7.
			if (!languages.containsKey(locale.getLanguage())) {
				languages.put(locale.getLanguage(), q);
			} else if (q > languages.get(locale.getLanguage())) {
				languages.put(locale.getLanguage(), q);
			}
		}

		if (languages.isEmpty())
			return "";

		if (languages.size() == 1) {
			Iterator<String> keys = languages.keySet().iterator();
			while (keys.hasNext()) {
				return keys.next();
			}
		}

		String languageCode = "";
		// The highest q wins: for "ko-KR,ko;q=0.9,en-US;q=0.8" the map holds ko=1.0 and en=0.8,
		// and "ko" is returned.
		Map<String, Double> sortedMap = ResourceConfig.sortByValues(languages);
		Iterator<String> keys = sortedMap.keySet().iterator();
		while (keys.hasNext()) {
			languageCode = keys.next();
			break;
		}

		return languageCode;
	}
}
