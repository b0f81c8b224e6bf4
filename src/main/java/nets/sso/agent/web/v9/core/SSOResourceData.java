/*
 * Holds one message entry: its lookup key and its text per language code, read from a
 * configuration element and its children. SSOResource queries it by language.
 */
package nets.sso.agent.web.v9.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nets.sso.agent.web.common.xml.Property;

class SSOResourceData {

	private String key;
	private final Map<String, String> resourceMap = new ConcurrentHashMap<String, String>();

	////////////////////////////////////////////////////////////////////////////////////////////////

	SSOResourceData(Property property){
		key = property.getString("key");
		Property[] properties = property.childProperties();
		if( properties == null || properties.length == 0) {return;}

		for(Property pText:properties){
			// A repeated lang replaces the earlier text; a null lang or value makes the
			// ConcurrentHashMap put throw.
			resourceMap.put(pText.getString("lang"), pText.getValue(""));
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	String getKey(){return key;}

	String getString(String langCode) {
		return resourceMap.get(langCode);
	}

}
