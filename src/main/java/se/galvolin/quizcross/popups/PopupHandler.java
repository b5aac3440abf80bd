package se.galvolin.quizcross.popups;

import android.support.v4.app.FragmentManager;

import java.util.LinkedList;

import se.galvolin.quizcross.core.BaseFragmentActivity;
import se.galvolin.quizcross.popups.dialogs.PopupStarPurchaseAvailableDialog;
import se.galvolin.quizcross.popups.dialogs.PopupVerticalButtons;
import se.galvolin.quizcross.popups.objects.PopupData;
import se.galvolin.quizcross.popups.objects.PopupDialogData;
import se.galvolin.quizcross.popups.objects.popups.PopupDefinition;

/**
 * The popup queue of one activity. Popups are shown in the order they were added, one at a time
 * and only while the activity is resumed. A popup whose id and data id are already waiting or
 * showing is not added again, nor one that is not to be shown (read already) unless forced.
 */
public class PopupHandler
{
    private static final String DIALOG_TAG = "popup";

    private final BaseFragmentActivity activity;
    private final FragmentManager fragmentManager;

    private final LinkedList<PopupData> queue = new LinkedList<PopupData>();
    /** The popup showing now, null if none. */
    private PopupData current;
    private boolean resumed;

    public PopupHandler(BaseFragmentActivity activity, FragmentManager fm)
    {
        this.activity = activity;
        this.fragmentManager = fm;
    }

    public void addPopup(PopupData data)
    {
        PopupHelper.loadShouldShow(activity, data.popup);
        if (!data.isForceShow() && !data.popup.shouldShow())
            return;
        if (isSame(current, data))
            return;
        for (PopupData queued : queue)
        {
            if (isSame(queued, data))
                return;
        }
        queue.add(data);
        showNext();
    }

    public void onPause()
    {
        resumed = false;
    }

    public void onResume()
    {
        resumed = true;
        showNext();
    }

    /**
     * Called by the dialogs when they close, with the tag of the pressed button (or the star
     * dialog's choice), -1 if none.
     */
    public void popupDialogDone(PopupDialogData data, int result)
    {
        if (data != null)
        {
            PopupHelper.setRead(activity, data.popup);
            if (data.listener != null)
                data.listener.onDialogResult(data.popup.getPopupId(), getResultCode(data.popup, result), data.getData());
        }
        if (current == data)
            current = null;
        showNext();
    }

    public void popupAnimationDone()
    {
        if (current != null)
            PopupHelper.setRead(activity, current.popup);
        current = null;
        showNext();
    }

    public BaseFragmentActivity GetActivity()
    {
        return activity;
    }

    private static boolean isSame(PopupData a, PopupData b)
    {
        return a != null && a.popup.getPopupId() == b.popup.getPopupId() && a.getId() == b.getId();
    }

    private void showNext()
    {
        while (resumed && current == null && !queue.isEmpty())
        {
            current = queue.removeFirst();
            switch (current.popup.getPopupType())
            {
                case 1:
                    // Nothing started: dropped unread, the screen queues it again next time
                    if (current.listener == null || !current.listener.runAnimation(current.popup.getPopupId()))
                        current = null;
                    break;
                case 9:
                {
                    PopupStarPurchaseAvailableDialog dialog = new PopupStarPurchaseAvailableDialog();
                    dialog.setDialogData(this, (PopupDialogData) current);
                    dialog.show(fragmentManager, DIALOG_TAG);
                    break;
                }
                default:
                {
                    PopupVerticalButtons dialog = new PopupVerticalButtons();
                    dialog.setDialogData(this, (PopupDialogData) current);
                    dialog.show(fragmentManager, DIALOG_TAG);
                    break;
                }
            }
        }
    }

    /**
     * The listeners read the first button the popup shows as 0, the next as 1 and so on. The
     * report popup keeps the button number 1..4 as the answer's feedback code (0 there means no
     * feedback), and the star dialog already reports 0..2.
     */
    private static int getResultCode(PopupDefinition popup, int result)
    {
        if (result < 1 || popup.getPopupType() == 4 || popup.getPopupType() == 9)
            return result;
        int[] buttons = {popup.getOkButtonResId(), popup.getCancelButtonResId(), popup.getBtn3ResId(), popup.getBtn4ResId()};
        int index = 0;
        for (int i = 0; i < result - 1; i++)
        {
            if (buttons[i] != 0)
                index++;
        }
        return index;
    }
}
