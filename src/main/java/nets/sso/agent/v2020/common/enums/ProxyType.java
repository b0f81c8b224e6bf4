/*
 * Proxy kinds keyed by the codes "1" and "2". getName maps a constant back to its name by scanning
 * for its code, so OUTER gives "OUTER".
 */
package nets.sso.agent.v2020.common.enums;

import nets.sso.agent.v2020.common.util.Utility;

/**
 * 리버스 프록시 타입
 *
 */
public enum ProxyType {
	INNER("1"), OUTER("2");
	
	private final String value;
	private ProxyType(String value) {
	    this.value = value;
	}
	
	public String getName() {
		ProxyType[] proxyTypes = ProxyType.values();
		for( ProxyType type : proxyTypes )
			if( type.getValue().equals(this.value) )
				return type.name();
		
		return Utility.EMPTY_STRING;
	}

	public String getValue() {
		return value;
	}
}
