package se.galvolin.quizcross.popups.objects.popups;

/**
 *  PopupDefinitions define the pop-ups that can be shown. PopupDefinitions
 *  compose a popupId, body- and title resource Ids (allows for dynamic
 *  pop-ups), a flag ‘shouldShow’ that signals if the pop-up should be shown
 *  right now, a string ‘preferencesKey’ that indicates what shared preferences
 *  key the pop-up should react to, a flag ‘alwaysShow’ that signals whether
 *  this popup should always be shown, regardless of previous behaviour, and a
 *  popup type.
 */
public class PopupDefinition
{
    /**
     * Each subclass constructor fills these fields and sets its own popupType value.
     */
    protected int popupId;
    protected int popupType;

    protected String preferencesKey;

    protected boolean shouldShow;
    protected boolean hasBeenRead;
    protected boolean alwaysShow;

    protected int[] bodyResId;
    protected int[] titleResId;

    /**
     * Button ids that a constructor never assigns stay 0.
     */
    protected int okButtonResId;
    protected int cancelButtonResId;
    protected int btn3ResId;
    protected int btn4ResId;

    public int getTitleResId()
    {
        // Index 0 is the default variant. The single-id constructors always fill it.
        return titleResId[0];
    }

    /**
     * variant must be below the array length, or ArrayIndexOutOfBoundsException is thrown.
     */
    public int getTitleResId(int variant)
    {
        return titleResId[variant];
    }

    public int getBodyResId()
    {
        return bodyResId[0];
    }

    public int getBodyResId(int variant)
    {
        return bodyResId[variant];
    }

    public int getOkButtonResId()
    {
        return okButtonResId;
    }

    public int getCancelButtonResId()
    {
        return cancelButtonResId;
    }

    public String getPrefKey()
    {
        return preferencesKey;
    }

    public int getPopupType()
    {
        return popupType;
    }

    public int getPopupId()
    {
        return popupId;
    }

    /**
     * alwaysShow overrides the flag, so for always-shown popups setShouldShow(false) changes
     * nothing here.
     */
    public boolean shouldShow()
    {
        return (alwaysShow || shouldShow);
    }

    /**
     * Any call, with true or false, marks the popup as read.
     */
    public void setShouldShow(boolean show)
    {
        shouldShow = show;

        hasBeenRead = true;
    }

    public boolean hasBeenRead()
    {
        return hasBeenRead;
    }

	public int getBtn3ResId()
	{
		return btn3ResId;
	}

	public void setBtn3ResId(int btn3ResId)
	{
		this.btn3ResId = btn3ResId;
	}

	public int getBtn4ResId()
	{
		return btn4ResId;
	}

	public void setBtn4ResId(int btn4ResId)
	{
		this.btn4ResId = btn4ResId;
	}
}
