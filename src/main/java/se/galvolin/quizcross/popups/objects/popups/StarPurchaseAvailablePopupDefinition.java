/*
 * Builds a type-9 popup definition that carries only its id. Its title and body ids are stored as
 * 0, and it always shows under a placeholder key.
 */
package se.galvolin.quizcross.popups.objects.popups;

public class StarPurchaseAvailablePopupDefinition extends PopupDefinition
{
	public StarPurchaseAvailablePopupDefinition(int popupId)
	{
	    this.popupId = popupId;
	    this.preferencesKey = "NO_PREF_KEY_SUPPLIED";
	    this.titleResId = new int[1];
	    this.bodyResId = new int[1];
	    this.titleResId[0] = 0;
	    this.bodyResId[0] = 0;
	
	    this.hasBeenRead = false;
	
	    this.shouldShow = true;
	    this.alwaysShow = true;
	
	    this.popupType = 9;
	}
}
