/*
 * Port kinds keyed by the string codes "0", "1" and "2", with lookups from constant to name and
 * from code to constant.
 */
package nets.sso.agent.v2020.common.enums;

import nets.sso.agent.v2020.common.util.Utility;

public enum PortType {
	HTTP("0"), HTTPS("1"), BOTH("2");

	private final String value;
	private PortType(String value) {
	    this.value = value;
	}
	
	/**
	 * Scans for the constant with this code; the codes are distinct, so it yields this constant's
	 * own name, e.g. "HTTPS".
	 */
	public String getName() {
		PortType[] portTypes = values();
		for( PortType type : portTypes )
			if( type.getValue().equals(this.value) )
				return type.name();
		
		return Utility.EMPTY_STRING;
	}

	public String getValue() {
		return value;
	}
	
	public String toString() {
		return value;
	}
	
	public static PortType get(String value) {
        return get(value, null);
    }

	/**
	 * Exact, case-sensitive match on the code. No match, or a null value, gives defaultValue, so
	 * get("3") returns null.
	 */
	public static PortType get(String value, PortType defaultValue) {
        for (PortType v : values()) {
            if (v.getValue().equals(value)) {
                return v;
            }
        }

        return defaultValue;
    }	
}
