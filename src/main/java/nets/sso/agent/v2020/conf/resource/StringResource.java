/*
 * Holds one localized text resource: a key plus one text per language, filled from the child nodes
 * of a resource node, each child supplying its lang value and its text.
 */
package nets.sso.agent.v2020.conf.resource;

import java.util.HashMap;
import java.util.Map;

import nets.sso.agent.web.common.xml.Property;

public class StringResource {

    private String                 key;
    private Map<String, String>    resourceMap = new HashMap<String, String>();

    public StringResource(Property ppResource) {

        this.key       = ppResource.getString("key");

        Property[] childProperties = ppResource.childProperties();
        // With no children the map stays empty, and getString returns null for every language.
        if( childProperties == null || childProperties.length == 0) return;

        for (Property pText : childProperties) {

            String lang = pText.getString("lang");
            String val  = pText.getValue("");

            // A repeated language overwrites the earlier text, and an unknown language later
            // yields null.
            resourceMap.put(lang, val);
        }
    }

    public String getKey() { return this.key; }

    public String getString(String language) {return resourceMap.get(language); }

}
