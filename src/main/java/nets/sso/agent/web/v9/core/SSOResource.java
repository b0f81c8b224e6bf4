/*
 * Looks up localized message text for numeric error codes, loaded from the /ssoPolicy/resources
 * configuration element. reload builds a fresh SSOResource and fills its map of SSOResourceData by
 * key. Only after loading does it publish the object as the shared instance that getInstance
 * returns. getResource takes a language directly or from the request's Accept-Language header and
 * reads that language's text. If there is none, it falls back to the configured default language
 * and finally to the raw key.
 */
package nets.sso.agent.web.v9.core;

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

import nets.sso.agent.web.common.SSOLogger;
import nets.sso.agent.web.common.exception.SSOException;
import nets.sso.agent.web.common.exception.SSOExceptionCode;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.common.xml.Property;
import nets.sso.agent.web.common.xml.XmlConf;

/**
 * 다국어를 지원합니다.
 * 메시지 코드 처리를 담당합니다.
 *
 */
public class SSOResource {
	/**
	 * Set only at the end of reload; volatile so readers see a fully loaded object. It is null
	 * before the first reload and after a failed one.
	 */
	private static volatile SSOResource 	instance	= null;

	public static SSOResource getInstance() { return instance; }

	/* Accept-Language */
	private static String headerName = "Accept-Language";
	/**
	 * Prepended to the numeric code to build the lookup key, e.g. code 200 becomes
	 * "errorcode.200".
	 */
	private static String prefix = "errorcode.";

	private String defaultLang;
	/**
	 * Keyed by each child's "key" attribute; a repeated key keeps the later entry.
	 */
	private final Map<String, SSOResourceData> resMap = new ConcurrentHashMap<String, SSOResourceData>();

	/* ============================================================================================= */

	protected static SSOResource reload(XmlConf xmlConf) throws SSOException{
		synchronized (SSOResource.class) {  //단일 쓰레드 보장
			SSOResource innerConfig = new SSOResource();	//다 읽은 뒤에 instance를 바꾼다 (그동안 getInstance는 이전 instance)
			try {
				innerConfig.load(xmlConf);
				instance = innerConfig;
			} catch(Throwable e){
				// Any failure, including one thrown while building an SSOResourceData, clears the
				// shared instance instead of keeping the previous one, so reload then returns
				// null.
				instance = null;
				SSOLogger.log(SSOLogger.LogLevel.ERROR, e.toString(), null);
			}
		}
		return instance;
	}
	/**
	 * Returns a LinkedHashMap that iterates by descending value; equal values keep their input
	 * iteration order because Collections.sort is stable.
	 */
	private static Map<String, Double> sortByValues(Map<String, Double> map) {
		List<Entry<String, Double>> list = new LinkedList<Entry<String, Double>>(map.entrySet());
		Collections.sort(list, new Comparator<Map.Entry<String, Double>>(){
			@Override
			public int compare(Entry<String, Double> o1, Entry<String, Double> o2) {
				return Double.compare(o2.getValue(), o1.getValue());
			}
		});

		HashMap<String, Double> sortedHashMap = new LinkedHashMap<String, Double>();
		for(Iterator<Entry<String, Double>> it = list.iterator(); it.hasNext();) {
			Entry<String, Double> entry = it.next();
			sortedHashMap.put(entry.getKey(), entry.getValue());
		}
		return sortedHashMap;
	}
	private void load(XmlConf xmlConfig) throws SSOException{
		Property property = xmlConfig.getProperty("/ssoPolicy/resources");
		if(property == null) {
			throw new SSOException(SSOExceptionCode.MissingConfig, "Missing element:/ssoPolicy/resources");
		}

		// Falls back to "ko" when the attribute is absent; getResource uses this language when the
		// requested one has no text.
		defaultLang = property.getString("default", "ko");

		Property[] properties = property.childProperties();
		// With no children the map stays empty and every lookup returns the bare key.
		if(properties == null || properties.length == 0) {return;}

		for(Property prop:properties) {
			SSOResourceData data = new SSOResourceData(prop);

			resMap.put(data.getKey(), data);
		}
	}

	/* ============================================================================================= */


	public String getResource(HttpServletRequest request, int errCode){
		return getResource(getCurrentLanguage(request), errCode);
	}

	/**
	 * Tries the text in languageCode, then in defaultLang, and returns the key itself when neither
	 * yields a non-empty string.
	 */
	public String getResource(String languageCode, int errCode){
		String key = prefix + errCode;

		try{
			SSOResourceData stringResource = resMap.get(key);
			if(stringResource == null) { return key; }

			String text = stringResource.getString(languageCode);
			if(StrUtil.isNullOrEmpty(text)) {
				text = stringResource.getString(defaultLang);
            }

			if(!StrUtil.isNullOrEmpty(text)) {
				return text;
			}else {
				return key;
			}

		} catch (NullPointerException e){
			//메시지 존재하지 않으면 예외 처리 (ex_errorcode.200)
			SSOLogger.log(SSOLogger.LogLevel.ERROR, "Can not find text to resourceID(" + key + ")", null);

			// resMap and the per-entry maps are ConcurrentHashMaps, which throw
			// NullPointerException on a null lookup key, so a null languageCode or defaultLang
			// lands here and yields the key.
			return key;
		}
	}

	private String getCurrentLanguage(HttpServletRequest request){
		if(request == null) {return defaultLang;}

		// An empty result (no header, or nothing usable in it) falls back to defaultLang.
		String languageCode = getAcceptLanguage(request.getHeader(headerName));
		if(StrUtil.isNotEmpty(languageCode)){
			return (languageCode);
		} else {
			return defaultLang;
		}
	}

	/**
	 * Example: "en-us,en;q=0.7,bo;q=0.3" gives {en=1.0, bo=0.3}, because en-us counts as "en" with
	 * the default q 1.0, beating 0.7. The result is "en".
	 */
	private String getAcceptLanguage (String headerValue) {			//Accept-Language 중 우선순위(q)가 가장 높은 언어를 반환한다
		//Accept-Language: en-us,en;q=0.7,bo;q=0.3
		if(StrUtil.isNullOrEmpty(headerValue)) {return "";}

		Map<String, Double> languages = new HashMap<String, Double>();
		String[] accepts = headerValue.split(",");
		for(String s : accepts){
			// Hyphens become underscores so "en-us" splits into language and country; parts after
			// ';' hold parameters such as q.
			String[] segments = s.trim().replace("-","_").split(";");
			Locale locale = null;
			String[] langParts = segments[0].split("_");
			switch(langParts.length){
				case 2:locale = new Locale(langParts[0], langParts[1]);
					break;
				case 3:	locale = new Locale(langParts[0], langParts[1], langParts[2]);
					break;
				// One part, or more than three, uses only the first part as the language.
				default:locale = new Locale(langParts[0]);
					break;
			}
			double q = 1.0;
			// Only the first q= parameter counts; an unparsable number leaves q at 1.0.
			for(String s0:segments){
				s0 = s0.trim();
				if(s0.startsWith("q=")){
					try {
						q = Double.parseDouble(s0.substring(2).trim());
					} catch (NumberFormatException e) {	//q 값이 숫자가 아니면 기본값(1.0)
					}
                    break;
                }
            }
			// Entries merge by base language, so "en-us" and "en" compete as "en" and the larger q
			// wins.
			if(!languages.containsKey(locale.getLanguage())){	//languages에 locale(ex_en)이 없으면
				languages.put(locale.getLanguage(),q);
			}else if(q > languages.get(locale.getLanguage())){	//languages에 locale(ex_en)이 있으면: q의 크기 비교
				languages.put(locale.getLanguage(), q);
			}
		}
		if(languages.isEmpty()){return "";}

		if(languages.size() == 1){
			for(String key : languages.keySet()){
				return key;
			}
		}
		String languageCode = "";
		// Ties on q are resolved by the HashMap's iteration order, since the sort keeps that order
		// for equal values.
		Map<String, Double> sortedMap = sortByValues(languages);
		for(String key:sortedMap.keySet()){
			languageCode = key;
			return languageCode;
		}
		return languageCode;
	}
}
