package se.galvolin.quizcross.popups;

/**
 * Gets the answers of the popups it was queued with (PopupData.listener).
 */
public interface IPopupListener
{
    /**
     * resultCode: the index of the pressed button among the buttons the popup shows (0 = first),
     * -1 when it was closed without a button. The report-question popup gives its reason 1..4 and
     * the star-purchase popup its choice 0..2. data is PopupDialogData.getData().
     */
    void onDialogResult(int popupId, int resultCode, Object data);

    /**
     * Runs the animation of an animation popup. Returns true if it started; the listener then
     * calls PopupHandler.popupAnimationDone when it ends.
     */
    boolean runAnimation(int popupId);
}
