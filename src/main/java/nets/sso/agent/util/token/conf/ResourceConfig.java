/*
 * Holds localized error texts loaded from the /ssoPolicy/resources element of an XmlConfig and
 * looks them up by error code. loadResource fills resMap with one ResourceString per child element
 * and sets the default language. Until it runs, resMap is empty and every lookup returns its key.
 * getResource builds the key "errorcode." plus the code, as in errorcode.123, and tries the
 * requested language, then the default language, and otherwise returns the key itself. The request
 * variant takes its language from the Accept-Language header, choosing the language with the
 * highest weight.
 */
package nets.sso.agent.util.token.conf;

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

import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.web.v2020.common.util.StrUtil;
import nets.sso.agent.web.v2020.common.xml.Property;
import nets.sso.agent.web.v2020.common.xml.XmlConfig;

class ResourceConfig
{
    private static String headerName = "Accept-Language";
    private static String prefix = "errorcode.";
    private String defaultLang;
    /**
     * Keyed by each resource's key attribute; a later resource with the same key replaces an
     * earlier one.
     */
    private Map<String, ResourceString> resMap = new HashMap<String, ResourceString>();
    
    /**
     * To load resource object from resource template. 
     * 
     * @param xmlConfig XmlConfig
     * @throws AgentException On loading fails.
     */
    protected void loadResource(XmlConfig xmlConfig ) throws AgentException
    {
        // A missing resources element is a configuration error, unlike an element with no
        // children, which just leaves the map empty.
        Property property = xmlConfig.getProperty("/ssoPolicy/resources");
        if ( property == null ) {
            throw new AgentException(AgentExceptionCode.MissingConfig, "Missing element:/ssoPolicy/resources");
        }
        // ko is used when the default attribute is absent.
        defaultLang = property.getString("default", "ko");

        Property[] properties = property.childProperties();

        if ( (properties == null) || (properties.length == 0) ) {
            return;
        }
        
        for ( Property pResource : properties )
        {
            ResourceString res = new ResourceString(pResource);
            resMap.put(res.getKey(), res);
        }

    }

    
    /**
     * To get and return resource display text.
     * 
     * @param request HttpServletRequest
     * @param errCode Error code
     * @return String resource display text
     */
    protected String getResource(HttpServletRequest request, int errCode) 
    {   
        String key = prefix + errCode;
        
        try
        {
            ResourceString stringResource = resMap.get(key);
            // An unknown code returns the key itself, so callers always get a non-empty text.
            if ( stringResource == null ) {
                return key;
            }
            
            String text = stringResource.getString(getCurrentLanguage(request));          
            // A language with no text, or an empty one, falls back to the default language; if
            // that is empty too, the key is returned below.
            if ( StrUtil.isNullOrEmpty(text) ) {
                text = stringResource.getString(defaultLang);
            }
            
            if ( !StrUtil.isNullOrEmpty(text) )
                return text;
        } catch ( NullPointerException e ) {
        }
        
        return key;
    }
    
    
    /**
     * To get and return resource display text.
     * 
     * @param languageCode String Language code
     * @param errCode Error code
     * @return String resource display text
     */
    protected String getResource(String languageCode, int errCode) 
    {
        String key = prefix + errCode;
        
        try
        {
            ResourceString stringResource = resMap.get(key);
            if ( stringResource == null ) {
                return key;
            }
            
            String text = stringResource.getString(languageCode);          
            if ( StrUtil.isNullOrEmpty(text) ) {
                text = stringResource.getString(defaultLang);
            }
            
            if ( !StrUtil.isNullOrEmpty(text) )
                return text;
            
        } catch ( NullPointerException e ) {
            // Only this variant reports the failed lookup; the request variant returns the key
            // silently.
            System.out.println("Can not find text to resourceID(" + key + ")");
        }
                
        return key;
    }
    
    
    /**
     * A null request, a missing header or a header yielding no language all fall back to
     * defaultLang.
     */
    private String getCurrentLanguage(HttpServletRequest request)
    {
        if ( request == null )
            return defaultLang;
        
        String languageCode = getAcceptLanguage(request.getHeader(headerName));
        if ( StrUtil.isNotEmpty(languageCode) )
            return languageCode;
        else
            return defaultLang;
    }
        
    
    /**
     * Example: "en-US;q=0.8, ko;q=0.9, en" yields en with 0.8, then ko with 0.9, then en again
     * with 1.0. en keeps the higher 1.0, so "en" is returned. Only the language part of each
     * locale is kept, so regions never reach the lookup.
     */
    private String getAcceptLanguage(String headerValue)
    {
        if ( StrUtil.isNullOrEmpty(headerValue) ) {
            return "";
        }

        Map<String, Double> languages = new HashMap<String, Double>();
        for ( String str : headerValue.split(",") )
        {
            // Hyphens become underscores so that "en-US" splits into language and country parts.
            String[] arr = str.trim().replace("-", "_").split(";");

            Locale locale = null;
            String[] localeParts = arr[0].split("_");
            switch (localeParts.length) {
                case 2: locale = new Locale(localeParts[0], localeParts[1]); break;
                case 3: locale = new Locale(localeParts[0], localeParts[1], localeParts[2]); break;
                default: locale = new Locale(localeParts[0]); break;
            }

            // An entry without q, or with an unparsable q, weighs 1.0; only the first q= part is
            // read.
            double q = 1.0D;
            for ( String s : arr )
            {
                s = s.trim();
                if(s.startsWith("q=")) {
                    try {
                        q = Double.parseDouble(s.substring(2).trim());
                    } catch ( NumberFormatException e ) {
                    }
                    break;
                }
            }

            // A language listed more than once keeps its highest weight.
            if ( !languages.containsKey(locale.getLanguage()) ) {
                languages.put(locale.getLanguage(), q);
            } else if ( q > languages.get(locale.getLanguage()) ) {
                languages.put(locale.getLanguage(), q);
            }
        }

        if ( languages.isEmpty() ) {
            return "";
        }

        if ( languages.size() == 1 ) {
            Iterator<String> keys = languages.keySet().iterator();
            if ( keys.hasNext() ) {
                return keys.next();
            }
        }

        String languageCode = "";
        // Equal weights keep the HashMap's iteration order, since the sort below is stable.
        Map<String, Double> sortedMap = sortByValues(languages);
        Iterator<String> keys = sortedMap.keySet().iterator();
        if ( keys.hasNext() ) {
            languageCode = keys.next();
            return languageCode;
        }

        return languageCode;
    }


     // Orders entries by value, highest first
     private static Map sortByValues(Map map)
     {
         List list = new LinkedList(map.entrySet());
         Collections.sort(list, new Comparator()
         {
             public int compare(Object o1, Object o2) {

                 // Comparing o2 with o1 reverses the natural order, so 1.0 sorts before 0.9.
                 return((Comparable)((Map.Entry)(o2)).getValue()).compareTo(((Map.Entry)(o1)).getValue()); }
         });
         // A LinkedHashMap keeps the sorted order when the caller iterates its keys.
         Map sortedHashMap = new LinkedHashMap();
         for ( Iterator it = list.iterator(); it.hasNext(); ) {
             Map.Entry entry = (Map.Entry)it.next();
             sortedHashMap.put(entry.getKey(), entry.getValue());
         }
         return sortedHashMap;
     }
	
}
