/*
 * Builds type-2 popup definitions with title, body, OK and cancel resource ids. The ids come
 * either as single values or as arrays of variants, which getTitleResId(int) and getBodyResId(int)
 * read by index. Both forms store a fixed placeholder key and set alwaysShow, so shouldShow()
 * always returns true.
 */
package se.galvolin.quizcross.popups.objects.popups;

public class ChoiceDialogPopupDefinition extends PopupDefinition
{
    public ChoiceDialogPopupDefinition(int popupId, int bodyResId, int titleResId, int okButtonResId, int cancelButtonResId)
    {
        this.popupId = popupId;
        this.preferencesKey = "NO_PREF_KEY_SUPPLIED";
        // Single ids are wrapped in one-element arrays so that getTitleResId() and getBodyResId(),
        // which read index 0, work the same for both constructors.
        this.titleResId = new int[1];
        this.bodyResId = new int[1];
        this.titleResId[0] = titleResId;
        this.bodyResId[0] = bodyResId;
        this.okButtonResId = okButtonResId;
        this.cancelButtonResId = cancelButtonResId;

        this.hasBeenRead = false;

        this.shouldShow = true;
        this.alwaysShow = true;

        this.popupType = 2;
    }

    public ChoiceDialogPopupDefinition(int popupId, int bodyResId[], int titleResId[], int okButtonResId, int cancelButtonResId)
	{	
	    this.popupId = popupId;
	    this.preferencesKey = "NO_PREF_KEY_SUPPLIED";
	    // The caller's arrays are stored by reference, so later changes to them show through the
	    // getters.
	    this.titleResId = titleResId;
	    this.bodyResId = bodyResId;
	    this.okButtonResId = okButtonResId;
	    this.cancelButtonResId = cancelButtonResId;
	
	    this.hasBeenRead = false;
	
	    this.shouldShow = true;
        this.alwaysShow = true;
	    
	    this.popupType = 2;
	}
}
