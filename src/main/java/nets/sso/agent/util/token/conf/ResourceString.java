package nets.sso.agent.util.token.conf;

import java.util.HashMap;
import java.util.Map;

import nets.sso.agent.web.v2020.common.xml.Property;

/**
 * Texts for one resource key, one per language code taken from each child's "lang" attribute.
 */
class ResourceString
{
  private String key;
  private Map<String, String> resourceMap;
  
  /**
   * ResrouceString Constructor
   * 
   * @param property Property
   */
  public ResourceString(Property property)
  {
    resourceMap = new HashMap<String, String>();
    key = property.getString("key");
    Property[] properties = property.childProperties();

    if ( (properties == null) || (properties.length == 0) ) {
        return;
    }
    
    for ( Property pText : properties ) {
      // A repeated lang replaces the earlier text.
      resourceMap.put(pText.getString("lang"), pText.getValue(""));
    }
  }

  /**
   * To get key of ResourceString.
   * 
   * @return key
   */
  public String getKey() {
    return key;
  }

  /**
   * To get the text for a language.
   * 
   * @param lang The language code
   * @return Text
   */
  public String getString(String lang) {
      // Returns null for a language that is not configured; callers treat that like empty text.
      return resourceMap.get(lang);
  }
}
