/*
 * Sends an unlock id to the "game/rumble/verifyUnlock" path in a request typed on UnlockItem. The
 * id is taken as given and can be replaced through the setter.
 */
package se.galvolin.davinci.connector.requests.ruzzle;

import se.galvolin.davinci.connector.DomainRequest;
import se.galvolin.davinci.connector.domains.UnlockItem;

public class RequestVerifyUnlock extends DomainRequest<UnlockItem>{
	private String unlockId;
	
	public RequestVerifyUnlock(String unlockId)
	{
		super(UnlockItem.class, "game/rumble/verifyUnlock");
		this.unlockId = unlockId;
	}
	
	public void setUnlockId (String set){ unlockId = set; }
	public String getUnlockId(){ return unlockId; }
}
