/*
 * Map used as a JSON object, keeping its keys either sorted or in insertion order, as chosen at
 * construction. put and entrySet delegate to the inner map, so AbstractMap's other operations read
 * and remove through it.
 */
package nets.sso.agent.web.common.util.json;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** JSON object: 키 순서(sorted) 또는 입력 순서의 Map. */
public class ObjectMap extends AbstractMap<String, Object> {
	private final Map<String, Object> map;

	public ObjectMap(boolean sorted) {
		this.map = sorted ? new TreeMap<String, Object>() : new LinkedHashMap<String, Object>();
	}

	@Override
	public Object put(String key, Object value) {
		return map.put(key, value);
	}

	@Override
	public Set<Map.Entry<String, Object>> entrySet() {
		return map.entrySet();
	}

	/** 각 값(배열 또는 단일 값)을 문자열 Set 으로 변환. */
	public Map<String, Set<String>> toStringSetMap() {
		// Each value becomes a set of strings: a collection gives one entry per non-null element,
		// a single value gives one entry, and null gives an empty set. Duplicates collapse, and
		// the outer HashMap does not keep key order.
		Map<String, Set<String>> result = new HashMap<String, Set<String>>();
		for (Map.Entry<String, Object> e : map.entrySet()) {
			Set<String> set = new LinkedHashSet<String>();
			Object value = e.getValue();
			if (value instanceof Collection) {
				for (Object o : (Collection<?>) value)
					if (o != null)
						set.add(String.valueOf(o));
			} else if (value != null) {
				set.add(String.valueOf(value));
			}
			result.put(e.getKey(), set);
		}
		return result;
	}
}
