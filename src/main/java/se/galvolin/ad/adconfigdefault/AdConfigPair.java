/*
 * Immutable pair of a name and an id. toString yields only the name, so an adapter that prints
 * items shows the label and hides the id.
 */
package se.galvolin.ad.adconfigdefault;

public class AdConfigPair {
	
	private String name;
	private String configId;
	
	public AdConfigPair(String name, String configId) {
		this.name = name;
		this.configId = configId;
	}
	
	public String getName() {
		return name;
	}
	
	public String getConfigId() {
		return configId;
	}
	
	@Override
	public String toString() {

		return name;
	}


}
