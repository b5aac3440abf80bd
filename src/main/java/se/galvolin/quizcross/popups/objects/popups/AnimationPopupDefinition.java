/*
 * Builds an animation popup definition that holds only an id, a preferences key, flags and type
 * code 1. It sets no title or body resource ids.
 */
package se.galvolin.quizcross.popups.objects.popups;

public class AnimationPopupDefinition extends PopupDefinition
{
    public AnimationPopupDefinition(int popupId, String preferencesKey)
    {
        this.popupId = popupId;
        this.preferencesKey = preferencesKey;

        this.hasBeenRead = false;

        this.shouldShow = true;

        // A null or empty key is stored as "" and sets alwaysShow, so shouldShow() stays true even
        // after setShouldShow(false).
        if(preferencesKey == null || preferencesKey.equals(""))
        {
            this.preferencesKey = "";
            this.alwaysShow = true;
        }
        else
            this.alwaysShow = false;

        this.popupType = 1;
    }
}
