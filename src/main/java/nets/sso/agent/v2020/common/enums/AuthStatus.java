/*
 * Fixed set of authentication results, each holding an int code. The private constructor means
 * only these five instances exist, so they can be compared by reference.
 */
package nets.sso.agent.v2020.common.enums;

public class AuthStatus {
	public static final AuthStatus SSOSuccess		    		= new AuthStatus(0);
	public static final AuthStatus SSOFirstAccess		    	= new AuthStatus(-1);
	public static final AuthStatus SSOFail		        		= new AuthStatus(-2);
	public static final AuthStatus SSOUnAvailable		    	= new AuthStatus(-3);
	public static final AuthStatus SSOAccessDenied				= new AuthStatus(-4);
	
	private final int status;
	private AuthStatus(int status) {
	    this.status = status;
	}

	/**
	 * Gives the code as text, e.g. SSOFail prints "-2".
	 */
	public String toString() {
	    return String.valueOf(status);
	}
	
	public int getValue() {
		return status;
	}
}
