/*
 * Extends a popup request with what the dialogs read when rendering. variant selects the title and
 * body strings, textArgs supplies format arguments for those strings, and data holds an arbitrary
 * extra object. The constructor overloads set only the fields they take, so variant otherwise
 * stays 0, and textArgs and listener may stay null.
 */
package se.galvolin.quizcross.popups.objects;

import se.galvolin.quizcross.popups.IPopupListener;

public class PopupDialogData extends PopupData
{
    public int variant;
    public String[] textArgs;
    /**
     * Untyped, so code that reads it with getData must know what was stored and cast it back.
     */
    private Object data;

    public PopupDialogData(int popupID) {
        super(popupID, null);
    }

    public PopupDialogData(int popupID, IPopupListener listener)
    {
        super(popupID, listener);
    }

    public PopupDialogData(int popupID, IPopupListener listener, int variant)
    {
        super(popupID, listener);
        this.variant = variant;
    }

    public PopupDialogData(int popupID, IPopupListener listener, String[] textArgs)
    {
        super(popupID, listener);
        this.textArgs = textArgs;
    }

    public PopupDialogData(int popupID, IPopupListener listener, int variant, String[] textArgs)
    {
        super(popupID, listener);
        this.variant = variant;
        this.textArgs = textArgs;
    }

    public void setData(Object data)
    {
        this.data = data;
    }

    public Object getData()
    {
        return this.data;
    }
}
