/*
 * Loads localized error texts from /ssoPolicy/resources into a map keyed by resource key and holds
 * the result as a static instance that reload replaces. getResource builds the key "errorcode."
 * plus the code and picks a language, either from the Accept-Language header or from a given code.
 * It falls back first to the default language and then to the key itself.
 */
package nets.sso.agent.v2020.conf;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import nets.sso.agent.v2020.common.exception.AgentException;
import nets.sso.agent.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.v2020.common.logging.SsoLogger;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.common.xml.Property;
import nets.sso.agent.web.common.xml.XmlConf;
import nets.sso.agent.v2020.conf.resource.StringResource;

public class ResourceConfig {

    /**
     * volatile so that threads calling getInstance see the instance that reload most recently
     * published.
     */
    private static volatile ResourceConfig instance = null;
    private static String headerName = "Accept-Language";
    private static String prefix = "errorcode.";

    private String defaultLang;
    private Map<String, StringResource> resMap = new HashMap<String, StringResource>();

    public static ResourceConfig getInstance() {
        return instance;
    }

    /**
     * Holding the class lock makes concurrent reloads run one after another. Any Throwable is
     * logged and leaves the instance null, so getInstance returns null until a later reload
     * succeeds.
     */
    protected static ResourceConfig reload(XmlConf xmlConfig) throws AgentException {
    	synchronized (ResourceConfig.class) {
	        ResourceConfig innerConfig = new ResourceConfig();
		   	        try {
			            innerConfig.load(xmlConfig);
			            instance = innerConfig; // published once loaded: readers keep the previous one meanwhile
			   	    } catch (Throwable e) {
			   	    	instance = null;
			   	    	SsoLogger.log(AgentConf.LogLevel.ERROR, e.toString(), null);
			   	    }
    	}
    	return instance;
    }

    private void load(XmlConf xmlConfig) throws AgentException {
    	Property property = xmlConfig.getProperty("/ssoPolicy/resources");
   		if (property == null) {
   			throw new AgentException(AgentExceptionCode.MissingConfig, "Missing element:/ssoPolicy/resources");
    	}
    	// The default language is "ko" when the resources node has no default attribute.
    	defaultLang = property.getString("default", "ko");
    	Property[] properties = property.childProperties();
    	if (properties == null || properties.length == 0)
    		return ;
    	for (Property pResource : properties) {
		    StringResource res = new StringResource(pResource);
		    // Entries that share a key overwrite one another, so the last one wins.
		    resMap.put(res.getKey(), res);
		}
    }

    /**
     * For errCode 101 the key is "errorcode.101". An unknown key, or a NullPointerException during
     * lookup, returns the key itself.
     */
    public String getResource(HttpServletRequest request, int errCode) {
        String key = prefix + errCode;
        try {
			StringResource stringResource = resMap.get(key);
	        if(stringResource == null)
	        	return key;
	        // An empty text for the request's language moves on to the default language and then
	        // to the key.
	        String text = stringResource.getString(getCurrentLanguage(request));
	        if (StrUtil.isNullOrEmpty(text)) {
	            text = stringResource.getString(defaultLang);
	        }
	        if (StrUtil.isNullOrEmpty(text)) {
	            text = key;
	        }
	        return text;
        } catch (java.lang.NullPointerException e) {
            return key;
        }
    }

    public String getResource(String languageCode, int errCode) {
        String key = prefix + errCode;
        try {
			StringResource stringResource = resMap.get(key);
	        if(stringResource == null)
	        	return key;
	        String text = stringResource.getString(languageCode);
	        if (StrUtil.isNullOrEmpty(text)) {
	            text = stringResource.getString(defaultLang);
	        }
	        if (StrUtil.isNullOrEmpty(text)) {
	            text = key;
	        }
	        return text;
        } catch (java.lang.NullPointerException e) {
        	SsoLogger.log(AgentConf.LogLevel.ERROR, "Can not find text to resourceID(" + key + ")" , null);
            return key;
        }
    }

    /**
     * A null request, or a header that yields no language, gives defaultLang.
     */
    private String getCurrentLanguage(HttpServletRequest request) {
		if (request == null) {
            return defaultLang;
        }
		String languageCode = getAcceptLanguage(request.getHeader(headerName));
		if (StrUtil.isNotEmpty(languageCode)) {
			return languageCode;
		}
		return defaultLang;
	}

	/**
	 * Returns the language part of the highest-weighted tag. "en-US;q=0.8, ko;q=0.9" yields en 0.8
	 * and ko 0.9, so the result is "ko". A tag without q counts as 1.0.
	 */
	private String getAcceptLanguage(String headerValue) {

        if (StrUtil.isNullOrEmpty(headerValue)) {
        	return "";
        }

        Map<String, Double> languages = new HashMap<String, Double>();

		for (String str : headerValue.split(",")) {
			// Hyphens become underscores so that "en-US" splits into language and country. Only
			// the language part is kept, so en-US and en-GB both count as "en".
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

			double q = 1.0;
			// The first q= parameter wins. Any further parameters are ignored.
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
			// When a language repeats, its highest quality value is kept.
			if (!languages.containsKey(locale.getLanguage())) {
				languages.put(locale.getLanguage(), q);
			} else {
				if (q > languages.get(locale.getLanguage())) {
					languages.put(locale.getLanguage(), q);
				}
			}
		}

		if (languages.isEmpty())
			return "";

		// A single language is returned at once, without sorting.
		if (languages.size() == 1) {
			Iterator<String> keys = languages.keySet().iterator();
			if (keys.hasNext()) {
				return keys.next();
			}
		}

		String languageCode = "";

		// highest quality value first
		Map sortedMap = sortByValues(languages);

		Iterator<String>keys = sortedMap.keySet().iterator();

		// The first key of the sorted map carries the highest weight. Ties keep the HashMap's
		// iteration order, because the sort is stable.
		if (keys.hasNext()) {
			languageCode = keys.next();
		} else {
			return languageCode;
		}

		return languageCode;
	}

	// sorts entries by value in descending order
	private static Map sortByValues(Map map) {
        List list = new LinkedList(map.entrySet());

        Collections.sort(list, new Comparator() {
             public int compare(Object o1, Object o2) {
                return ((Comparable) ((Map.Entry) (o2)).getValue())
                  .compareTo(((Map.Entry) (o1)).getValue());
             }
        });

        // A LinkedHashMap keeps the sorted order when its keys are iterated.
        HashMap sortedHashMap = new LinkedHashMap();
        for (Iterator it = list.iterator(); it.hasNext();) {
               Map.Entry entry = (Map.Entry) it.next();
               sortedHashMap.put(entry.getKey(), entry.getValue());
        }
        return sortedHashMap;
	}
}
