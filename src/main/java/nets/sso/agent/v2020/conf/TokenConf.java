/*
 * Holds one token's cookie and cipher settings read from a policy property, validates that name,
 * generation, encType and encKey are present, and wraps SSOCrypt for encryption and decryption.
 * Ordering by generation lets the owning site pick the newest token as standard.
 */
package nets.sso.agent.v2020.conf;

import nets.sso.agent.v2020.common.crypto.CryptEncType;
import nets.sso.agent.v2020.common.crypto.SSOCrypt;
import nets.sso.agent.v2020.common.exception.AgentException;
import nets.sso.agent.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.common.xml.Property;

/**
 * Orders by descending generation, so sorting places the newest generation first.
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

	/**
	 * Not read from the property; the owning site sets it after sorting.
	 */
	private boolean standard;

	/**
	 * Defaults: secure false, httpOnly true, charset UTF-8, time UTC; the four required values are
	 * checked in order and the first missing one throws InvalidConfigFileFormat.
	 */
	protected TokenConf(Property property) throws AgentException
	{
		this.name = property.getString("name", "");
		this.generation = property.getInt("generation", 0);
		this.encType = SSOCrypt.getCryptEncType(property.getString("encType", ""));
		this.encKey = property.getString("encKey", "");
		this.secure = property.getBoolean("secure", false);
		this.httpOnly = property.getBoolean("httpOnly", true);
		this.charset = property.getString("charset", "UTF-8");
		this.time = property.getString("time", "UTC");

		if(StrUtil.isNullOrEmpty(this.name))
		{
			throw new AgentException(
					AgentExceptionCode.InvalidConfigFileFormat, 
					"The 'name' value is missing from the token-config."
					);
		}

		// A missing generation reads as 0, so an explicit 0 is rejected the same way.
		if(this.generation == 0)
		{
			throw new AgentException(
					AgentExceptionCode.InvalidConfigFileFormat, 
					"The 'generation' value is missing from the token-config."
					);
		}

		if(this.encType == CryptEncType.INVALID)
		{
			throw new AgentException(
					AgentExceptionCode.InvalidConfigFileFormat, 
					"The 'encType' value is missing from the token-config."
					);
		}

		if(StrUtil.isNullOrEmpty(this.encKey))
		{
			throw new AgentException(
					AgentExceptionCode.InvalidConfigFileFormat, 
					"The 'encKey' value is missing from the token-config."
					);
		}
	}


	public String getName() 
	{ 
		return this.name;
	}

	public int getGeneration() 
	{ 
		return this.generation;
	}

	public boolean getSecure() 
	{ 
		return this.secure;
	}

	public boolean getHttpOnly() 
	{ 
		return this.httpOnly;
	}

	public String getCharset() 
	{ 
		return this.charset; 
	}

	public String getTime()
	{
		return this.time;
	}
	public boolean getStandard() 
	{
		return this.standard; 
	}
	public void setStandard(boolean standard) 
	{
		this.standard= standard; 
	}


	public String decrypt(String value) throws AgentException
	{
		return SSOCrypt.getInstance().decrypt(encType, encKey, value);
	}

	public String encrypt(String value) throws AgentException
	{
		// For generations below 6 with an AES type, a value whose length is a multiple of 16 gets
		// "|" appended, e.g. 16 characters become 17; other values pass unchanged.
		if(generation < 6 && 
				( encType == CryptEncType.AES128 || 
				encType == CryptEncType.AES192 || 
				encType == CryptEncType.AES256) && 
				value.length() % 16 == 0)
		{
			value = value + "|";
		}

		return SSOCrypt.getInstance().encrypt(encType, encKey, value, charset);
	}

	@Override
	public int compareTo(Object tokenConf) 
	{
		// Subtracts this generation from the other's, e.g. this 5 vs other 6 gives 1, placing 6
		// before 5.
		return ((TokenConf)tokenConf).getGeneration() - this.getGeneration();
	}


}
