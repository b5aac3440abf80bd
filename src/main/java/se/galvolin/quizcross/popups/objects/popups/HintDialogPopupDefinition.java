/*
 * Builds type-0 popup definitions with title, body and OK resource ids in three forms: single ids
 * with a key, variant arrays with a key, and single ids with no key. The forms differ in how the
 * key sets alwaysShow, which decides whether setShouldShow(false) can hide the popup.
 */
package se.galvolin.quizcross.popups.objects.popups;

public class HintDialogPopupDefinition extends PopupDefinition
{
    public HintDialogPopupDefinition(int popupId, String preferencesKey, int bodyResId, int titleResId, int okButtonResId)
    {
        this.popupId = popupId;
        this.preferencesKey = preferencesKey;
        this.titleResId = new int[1];
        this.bodyResId = new int[1];
        this.titleResId[0] = titleResId;
        this.bodyResId[0] = bodyResId;
        this.okButtonResId = okButtonResId;

        this.hasBeenRead = false;

        this.shouldShow = true;

        // A null or empty key is normalised to "" and sets alwaysShow, so shouldShow() stays true
        // whatever setShouldShow() is given.
        if(preferencesKey == null || preferencesKey.equals(""))
        {
            this.preferencesKey = "";
            this.alwaysShow = true;
        }
        else
            this.alwaysShow = false;

        this.popupType = 0;
    }

    public HintDialogPopupDefinition(int popupId, String preferencesKey, int bodyResId[], int titleResId[], int okButtonResId)
    {
        this.popupId = popupId;
        this.preferencesKey = preferencesKey;
        this.titleResId = titleResId;
        this.bodyResId = bodyResId;
        this.okButtonResId = okButtonResId;

        this.hasBeenRead = false;

        this.shouldShow = true;

        // The array form stores the key as given, even if it is null or empty, and always sets
        // alwaysShow to false, so visibility follows setShouldShow() alone.
        this.alwaysShow = false;

        this.popupType = 0;
    }
	
	public HintDialogPopupDefinition(int popupId, int bodyResId, int titleResId, int okButtonResId)
	{
	    this.popupId = popupId;
	    // With no key, a fixed placeholder is stored and alwaysShow is set, so the popup is
	    // reported as showable every time.
	    this.preferencesKey = "NO_PREF_KEY_SUPPLIED";
	    this.titleResId = new int[1];
	    this.bodyResId = new int[1];
	    this.titleResId[0] = titleResId;
	    this.bodyResId[0] = bodyResId;
	    this.okButtonResId = okButtonResId;
	
	    this.hasBeenRead = false;
	
	    this.shouldShow = true;
	    this.alwaysShow = true;
	
	    this.popupType = 0;
	}
}
