/*
 * Holds one localized text entry read from a configuration Property: the entry's key attribute,
 * plus one text per child property indexed by that child's lang attribute, so callers fetch the
 * text for a language through getString.
 */
package nets.sso.agent.web.v2020.conf.resource;

import java.util.HashMap;
import java.util.Map;

import nets.sso.agent.web.common.xml.Property;

public class StringResource {

    private String key;
    private Map<String, String> resourceMap;

    public StringResource(Property pProperty) {
        resourceMap = new HashMap<String, String>();
        key = pProperty.getString("key");
        Property[] mProperties = pProperty.childProperties();
        if (mProperties == null || mProperties.length == 0) {
            return;
        }
        // When two children share a lang value, the later child's text replaces the earlier one;
        // getString returns null for a language that no child supplied.
        for (Property pText : mProperties) {
            resourceMap.put(pText.getString("lang"), pText.getValue(""));
        }
    }

    public String getKey() {
        return key;
    }

    public String getString(String pLang) {
        return resourceMap.get(pLang);
    }
}
