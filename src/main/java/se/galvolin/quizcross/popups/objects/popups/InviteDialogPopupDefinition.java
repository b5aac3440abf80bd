/*
 * Builds a type-3 popup definition from single title, body, OK and cancel resource ids, each id
 * wrapped in a one-element array, under a placeholder key with alwaysShow set.
 */
package se.galvolin.quizcross.popups.objects.popups;

public class InviteDialogPopupDefinition extends PopupDefinition
{
	public InviteDialogPopupDefinition(int popupId, int bodyResId, int titleResId, int okButtonResId, int cancelButtonResId)
	{
	    this.popupId = popupId;
	    this.preferencesKey = "NO_PREF_KEY_SUPPLIED";
	    this.titleResId = new int[1];
	    this.bodyResId = new int[1];
	    this.titleResId[0] = titleResId;
	    this.bodyResId[0] = bodyResId;
	    this.okButtonResId = okButtonResId;
	    this.cancelButtonResId = cancelButtonResId;
	
	    this.hasBeenRead = false;
	
	    this.shouldShow = true;
	    this.alwaysShow = true;
	
	    this.popupType = 3;
	}
}
