/*
 * Describes a popup request. The constructor looks up the PopupDefinition for a numeric ID through
 * PopupHelper and keeps the listener. forceShow starts false and id starts at -1 until their
 * setters change them.
 */
package se.galvolin.quizcross.popups.objects;

import se.galvolin.quizcross.popups.IPopupListener;
import se.galvolin.quizcross.popups.PopupHelper;
import se.galvolin.quizcross.popups.objects.popups.PopupDefinition;

public class PopupData
{
    public PopupDefinition popup;
    public IPopupListener listener;
    public boolean forceShow;
    public long id;

    public PopupData(int popupID, IPopupListener listener)
    {
        this.popup = PopupHelper.GetPopup(popupID);
        this.listener = listener;
        this.forceShow = false;
        // -1 is the id value until setId is called.
        this.id = -1;
    }



    public void setId(long id) {
        this.id = id;
    }

    public long getId()
    {
        return this.id;
    }

    public boolean isForceShow() {
        return forceShow;
    }

    public void setForceShow(boolean forceShow) {
        this.forceShow = forceShow;
    }
}
