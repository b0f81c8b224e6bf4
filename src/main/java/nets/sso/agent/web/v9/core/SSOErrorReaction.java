/*
 * Maps reaction names from a provider's configuration to sets of integer error codes. It answers
 * whether a given behavior handles a given code, and toXML writes the mapping back out.
 */
package nets.sso.agent.web.v9.core;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.common.xml.Property;

public class SSOErrorReaction {
	// reaction과 처리되는 error code 컬렉션
	private Map<String, Set<Integer>> errorReaction = new HashMap<String, Set<Integer>>();
	
	/**
	 * A child node is skipped if its name is empty or it has no code children. If two nodes share
	 * a name, the later one replaces the earlier one.
	 */
	SSOErrorReaction(SSOProvider ssoProvider, Property property) {
		// agentConfig/ssoProvider 아래의 reaction노드 정보를 읽어 들입니다.
		Property[] properties = property.childProperties();
		if(properties == null || properties.length <= 0) {
			return;
		}
		
		for(Property pReaction : properties) {
			String key = pReaction.getString("name", "");
			if(StrUtil.isNullOrEmpty(key)) {
				continue;
			}
	
			Property[] codeProps = pReaction.childProperties();
			if(codeProps == null || codeProps.length == 0) {
				continue;
			}
	
			Set<Integer> codeSet = new HashSet<Integer>();
			for(Property codeP : codeProps) {
				// A code that cannot be read as an int is stored as -1 through the default.
				codeSet.add(codeP.getValueAsInt(-1));
			}
	
			errorReaction.put(key, codeSet);
		}
	}
	
	/**
	 * behavior.getValue() must match a configured name exactly. Example: name "x" with codes 100
	 * and 200 makes code 200 true and code 300 false.
	 */
	public boolean isExist(ErrorBehavior behavior, int errorCode) {
		if(this.errorReaction == null) {
			return false;
		}
		
		if(!this.errorReaction.containsKey(behavior.getValue())) {
			return false;
		}
		
		Set<Integer> codeSet = this.errorReaction.get(behavior.getValue());
		if(codeSet == null || codeSet.isEmpty()) {
			return false;
		}
		
		return codeSet.contains(errorCode);
	}
	
	String toXML() {
		if(this.errorReaction == null || this.errorReaction.isEmpty()) {
			return "";
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append("<reaction_list>");
		
		Iterator<String> keys = this.errorReaction.keySet().iterator();
		while(keys.hasNext()) {
			String key = keys.next();
			
			// Writes one element per name, e.g. <reaction name="x" errors="100,200" />. The order
			// of names and codes follows the HashMap and HashSet iteration order.
			sb
				.append("<reaction name=\"").append(key).append("\"")
				.append(" errors=\"").append(StrUtil.join(this.errorReaction.get(key), ",")).append("\"")
				.append(" />")
			;
		}
		
		sb.append("</reaction_list>");
		
		return sb.toString();
	}
}
