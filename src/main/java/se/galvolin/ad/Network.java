/*
 * Pairs a name with a NetworkInstance subclass type. Both fields are set once in the constructor
 * and are only read afterwards.
 */
package se.galvolin.ad;

public class Network
{

	private final String name;

	private final Class<? extends NetworkInstance> networkClass;

	public Network(String name, Class<? extends NetworkInstance> networkClass)
	{
		this.name = name;
		this.networkClass = networkClass;
	}

	public String getName()
	{
		return name;
	}

	public Class<? extends NetworkInstance> getNetworkClass()
	{
		return networkClass;
	}
	
}
