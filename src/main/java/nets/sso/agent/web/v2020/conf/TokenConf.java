package nets.sso.agent.web.v2020.conf;

import nets.sso.agent.web.v2020.common.crypto.CryptEncType;
import nets.sso.agent.web.v2020.common.crypto.SSOCrypt;
import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.common.xml.Property;

/**
 * Represents the data for the site/token level of domain/site/tokenList in the policy XML.
 */
public class TokenConf implements Comparable
{
	private String name;
	private int generation;
	private CryptEncType encType;
	private String encKey;
	private boolean secure;
	private boolean httpOnly;
	private String charset;
	private String time;
	private boolean standard;

	/**
	 * Creates a new instance with the specified node information.
	 * @param property The node information.
	 * @throws AgentException Occurs when there is an error in the properties.
	 */
	protected TokenConf(Property property) throws AgentException
	{
		name = property.getString("name", "");
		// 0 is the missing-value marker, so an explicit generation of 0 is rejected below along
		// with an absent one. Negative values are not checked.
		generation = property.getInt("generation", 0);
		// An unknown or empty encType is expected to map to CryptEncType.INVALID, which is
		// rejected below.
		encType = SSOCrypt.getCryptEncType(property.getString("encType", ""));
		encKey = property.getString("encKey", "");
		// Defaults: Secure off, HttpOnly on, charset UTF-8, time "UTC".
		secure = property.getBoolean("secure", false);
		httpOnly = property.getBoolean("httpOnly", true);
		charset = property.getString("charset", "UTF-8");
		time = property.getString("time", "UTC");

		if (StrUtil.isNullOrEmpty(name))
		{
			throw new AgentException(AgentExceptionCode.InvalidConfigFileFormat, "The 'name' value is missing from the token-config.");
		}

		if (generation == 0)
		{
			throw new AgentException(AgentExceptionCode.InvalidConfigFileFormat, "The 'generation' value is missing from the token-config.");
		}

		if (encType == CryptEncType.INVALID)
		{
			throw new AgentException(AgentExceptionCode.InvalidConfigFileFormat, "The 'encType' value is missing from the token-config.");
		}

		if (StrUtil.isNullOrEmpty(encKey))
		{
			throw new AgentException(AgentExceptionCode.InvalidConfigFileFormat, "The 'encKey' value is missing from the token-config.");
		}
	}

	/**
	 * Returns the name of the cookie value for the token.
	 * @return The name of the cookie value for the token.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Returns the number of generations (generation) of the token settings.
	 * @return The number of generations of the settings.
	 */
	public int getGeneration()
	{
		return generation;
	}

	/**
	 * Returns the Secure flag of the cookie value for the token.
	 * @return The Secure flag of the cookie value for the token.
	 */
	public boolean getSecure()
	{
		return secure;
	}

	/**
	 * Returns the HttpOnly flag of the cookie value for the token.
	 * @return The HttpOnly flag of the cookie value for the token.
	 */
	public boolean getHttpOnly()
	{
		return httpOnly;
	}

	/**
	 * Returns the String encoding and decoding method.
	 * @return Encoding and decoding method string.
	 */
	public String getCharset()
	{
		return charset;
	}

	/**
	 * Returns the time setting of the token.
	 * @return The time value; 'UTC' if not set.
	 */
	public String getTime()
	{
		return time;
	}

	/**
	 * Returns the standard flag of the token settings.
	 * @return The standard flag.
	 */
	public boolean getStandard()
	{
		return standard;
	}

	/**
	 * standard is not read from the node. It stays false unless this setter is called.
	 */
	public void setStandard(boolean standard)
	{
		this.standard = standard;
	}

	/**
	 * Decrypts a string using the settings of this instance.
	 * @param value The string to be decrypted.
	 * @return The decrypted string.
	 * @throws AgentException Occurs if an exception occurs in the decryption module.
	 */
	public String decrypt(String value) throws AgentException
	{
		// Only encrypt passes the configured charset; decrypt is called without it.
		return SSOCrypt.getInstance().decrypt(encType, encKey, value);
	}

	/**
	 * Encrypts a string using the settings of this instance.
	 * @param value The string to be encrypted.
	 * @return The encrypted string.
	 * @throws AgentException Occurs if an exception occurs in the encryption module.
	 */
	public String encrypt(String value) throws AgentException
	{
		return SSOCrypt.getInstance().encrypt(encType, encKey, value, charset);
	}

	/**
	 * Compares the generation attribute values of TokenConf instances for sorting in descending order.
	 * @param tokenConf The instance for comparison.
	 * @return If greater than 0, it results in a descending order.
	 */
	public int compareTo(Object tokenConf)
	{
		// This gives a descending order. Example: this=3, other=5 gives 5-3=2 > 0, so generation 3
		// sorts after 5 and the highest generation comes first.
		return ((TokenConf)tokenConf).getGeneration() - this.getGeneration();
	}

	/**
	 * Returns the XML string of this instance and the nodes it has.
	 * @return The XML string.
	 */
	public String toXML()
	{
		StringBuilder sb = new StringBuilder();
		// encType and encKey are not included in the XML output.
		sb.append("<token_conf")
			.append(" name=\"").append(name).append("\"")
			.append(" generation=\"").append(generation).append("\"")
			.append(" secure=\"").append(secure).append("\"")
			.append(" httpOnly=\"").append(httpOnly).append("\"")
			.append(" charset=\"").append(charset).append("\"")
			.append(" time=\"").append(time).append("\"")
			.append("/>");

		return sb.toString();
	}
}
