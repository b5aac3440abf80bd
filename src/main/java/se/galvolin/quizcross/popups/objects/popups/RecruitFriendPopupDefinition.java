/*
 * Builds a type-7 popup definition from one title and one body resource id, with an empty key and
 * alwaysShow set so shouldShow() is always true; no button ids are set.
 */
package se.galvolin.quizcross.popups.objects.popups;

public class RecruitFriendPopupDefinition extends PopupDefinition
{
    public RecruitFriendPopupDefinition(int popupId, int bodyResId, int titleResId)
    {
        this.popupId = popupId;
        this.preferencesKey = "";
        this.titleResId = new int[1];
        this.bodyResId = new int[1];
        this.titleResId[0] = titleResId;
        this.bodyResId[0] = bodyResId;

        this.hasBeenRead = false;

        this.shouldShow = true;
        this.alwaysShow = true;

        this.popupType = 7;
    }
}
