package se.galvolin.davinci.connector.domains;

/**
 * A campaign picked by name; foreignKey is a comma-separated list (application names or ids).
 */
public class BannerCampaign {

	private String name;
	private String foreignKey;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getForeignKey() { return foreignKey; }
	public void setForeignKey(String foreignKey) { this.foreignKey = foreignKey; }
}
