/*
 * Builds popup definitions by id and keeps their read state. PopupHandler calls loadShouldShow on
 * each popup before queuing it and setRead when the popup closes, and only those two calls touch
 * the stored flags. Because GetPopup returns a new object each time, the shouldShow flag set on
 * one instance does not carry over to the next. The only thing that outlasts an instance is the
 * preference written for a keyed popup.
 */
package se.galvolin.quizcross.popups;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import se.galvolin.quizcross.R;
import se.galvolin.quizcross.popups.objects.popups.AnimationPopupDefinition;
import se.galvolin.quizcross.popups.objects.popups.ChoiceDialogPopupDefinition;
import se.galvolin.quizcross.popups.objects.popups.HintDialogPopupDefinition;
import se.galvolin.quizcross.popups.objects.popups.InviteDialogPopupDefinition;
import se.galvolin.quizcross.popups.objects.popups.PopupDefinition;
import se.galvolin.quizcross.popups.objects.popups.RecruitFriendPopupDefinition;
import se.galvolin.quizcross.popups.objects.popups.ReportQuestionPopupDefinition;
import se.galvolin.quizcross.popups.objects.popups.StarPurchaseAvailablePopupDefinition;

/**
 * The definitions of all popups by id. Popups with a preferences key are shown once: once read,
 * the key is stored as true in the default SharedPreferences. They are shown to new installs only,
 * as marked by setIsNewInstallSetting; users coming from a version without hints never see them.
 */
public final class PopupHelper
{
    /**
     * The flag is read as false when absent, so keyed popups stay hidden until
     * setIsNewInstallSetting has run on this device.
     */
    private static final String NEW_INSTALL = "POPUP_NEW_INSTALL";
    /**
     * A definition whose key equals this string counts as having no key: nothing is stored for it,
     * and its display is not limited by preferences.
     */
    private static final String NO_KEY = "NO_PREF_KEY_SUPPLIED";

    private PopupHelper()
    {
    }

    /**
     * A new definition for the id, or null for an unknown id.
     */
    public static PopupDefinition GetPopup(int popupId)
    {
        // Each call returns a fresh object, so setShouldShow on an earlier instance has no effect
        // here.
        switch (popupId)
        {
            case 0:
                // Definitions given a key string, like this one, pass through the once-only check
                // in loadShouldShow.
                return new HintDialogPopupDefinition(0, "POPUP_PULL_TO_REFRESH", R.string.popup_ptr_body, R.string.popup_ptr_title, R.string.ok);
            case 1:
                return new HintDialogPopupDefinition(1, "POPUP_HINT_NEW_GAME", R.string.popup_new_game_body, R.string.popup_new_game_title, R.string.ok);
            case 2:
                return new AnimationPopupDefinition(2, "POPUP_HINT_SIDEBAR");
            case 5:
                return new HintDialogPopupDefinition(5, "POPUP_RESULT_LOST", R.string.popup_result_lost_body, R.string.you_lost, R.string.ok);
            case 6:
                return new HintDialogPopupDefinition(6, "POPUP_RESULT_WON", R.string.popup_result_won_body, R.string.you_won, R.string.ok);
            case 7:
                return new HintDialogPopupDefinition(7, "POPUP_RESULT_RESIGNED", R.string.popup_result_resigned_body, R.string.popup_result_resigned_title, R.string.ok);
            case 8:
                return new HintDialogPopupDefinition(8, "POPUP_RESULT_TIE", R.string.popup_result_tie_body, R.string.its_a_draw, R.string.ok);
            case 9:
                return new HintDialogPopupDefinition(9, "POPUP_HINT_RANKING", R.string.popup_ranking_body, R.string.ranking_title, R.string.ok);
            case 11:
                return new HintDialogPopupDefinition(11, "POPUP_HINT_ACHIEVEMENTS", R.string.popup_achievements_body, R.string.tab_achievements, R.string.ok);
            case 12:
                // Two body strings and two identical titles are passed instead of one of each.
                return new HintDialogPopupDefinition(12, "POPUP_HINT_BOARD",
                        new int[] {R.string.popup_board_body_player1, R.string.popup_board_body_player2},
                        new int[] {R.string.popup_board_title, R.string.popup_board_title}, R.string.ok);
            // The rematch answer is the second button
            case 13:
                return new ChoiceDialogPopupDefinition(13, R.string.popup_rematch_body, R.string.you_won, R.string.popup_no_thanks, R.string.sidebar_rematch);
            case 14:
                return new ChoiceDialogPopupDefinition(14, R.string.popup_rematch_body, R.string.you_lost, R.string.popup_no_thanks, R.string.sidebar_rematch);
            case 15:
                return new ChoiceDialogPopupDefinition(15, R.string.popup_rematch_body, R.string.its_a_draw, R.string.popup_no_thanks, R.string.sidebar_rematch);
            case 16:
                // Unlike 13 to 15, here the rematch label comes before the no-thanks label, and
                // the title is the rematch label itself.
                return new ChoiceDialogPopupDefinition(16, R.string.popup_list_rematch_body, R.string.sidebar_rematch, R.string.sidebar_rematch, R.string.popup_no_thanks);
            case 17:
                return new InviteDialogPopupDefinition(17, R.string.popup_invite_body, R.string.popup_invite_title, R.string.popup_accept, R.string.popup_decline);
            case 19:
                return new ReportQuestionPopupDefinition(19, R.string.popup_report_body, R.string.popup_report_title, R.string.popup_report_wrong_answer,
                        R.string.popup_report_spelling, R.string.popup_report_offensive, R.string.popup_report_other);
            case 20:
                return new ChoiceDialogPopupDefinition(20, R.string.popup_save_changes_body, R.string.popup_save_changes_title, R.string.save, R.string.popup_discard);
            case 21:
                // Validation messages like this one get no key string.
                return new HintDialogPopupDefinition(21, R.string.password_must_contain_at_least_5_characters, R.string.popup_password_short_title, R.string.ok);
            case 22:
                return new HintDialogPopupDefinition(22, R.string.popup_password_mismatch_body, R.string.popup_password_mismatch_title, R.string.ok);
            case 23:
                return new HintDialogPopupDefinition(23, R.string.popup_invalid_email_body, R.string.invalid_email, R.string.ok);
            case 24:
                return new ChoiceDialogPopupDefinition(24, R.string.popup_terms_body, R.string.popup_terms_title, R.string.popup_agree, R.string.popup_decline);
            case 25:
                return new ChoiceDialogPopupDefinition(25, R.string.popup_resign_body, R.string.popup_resign_title, R.string.sidebar_resign, R.string.cancel);
            case 26:
                return new HintDialogPopupDefinition(26, "POPUP_RESULT_OPPONENT_RESIGNED", R.string.popup_result_opponent_resigned_body,
                        R.string.popup_result_opponent_resigned_title, R.string.ok);
            case 27:
                return new HintDialogPopupDefinition(27, "POPUP_STARS_INFO", R.string.popup_stars_body, R.string.popup_stars_title, R.string.ok);
            case 28:
                return new HintDialogPopupDefinition(28, R.string.popup_purchase_failed_body, R.string.popup_purchase_failed_title, R.string.ok);
            case 29:
            {
                // No ok/cancel buttons: the two choices are buttons 3 and 4
                PopupDefinition popup = new RecruitFriendPopupDefinition(29, R.string.popup_not_enough_stars_body, R.string.popup_not_enough_stars_title);
                // The two choices are set after construction, because this constructor takes only
                // body and title. If the dialog reports button tags 3 and 4 while the ok and
                // cancel ids are 0, PopupHandler.getResultCode maps tag 3 to 0 and tag 4 to 1,
                // since only btn3 is non-zero before tag 4.
                popup.setBtn3ResId(R.string.popup_invite_facebook);
                popup.setBtn4ResId(R.string.popup_invite_twitter);
                return popup;
            }
            case 30:
                return new HintDialogPopupDefinition(30, R.string.popup_bought_stats_body, R.string.stars_statistics_title, R.string.ok);
            case 31:
                return new HintDialogPopupDefinition(31, R.string.popup_bought_opponent_stats_body, R.string.popup_bought_opponent_stats_title, R.string.ok);
            case 32:
                return new HintDialogPopupDefinition(32, R.string.popup_bought_avatars_body, R.string.stars_avatars_title, R.string.ok);
            case 33:
                return new StarPurchaseAvailablePopupDefinition(33);
            case 35:
                return new ChoiceDialogPopupDefinition(35, R.string.popup_delete_question_body, R.string.popup_delete_question_title, R.string.delete, R.string.cancel);
            case 36:
                return new HintDialogPopupDefinition(36, R.string.popup_offline_body, R.string.popup_offline_title, R.string.ok);
            case 37:
                return new HintDialogPopupDefinition(37, R.string.popup_billing_failed_body, R.string.popup_billing_failed_title, R.string.ok);
            default:
                // The ids without a case, such as 3, 4, 10, 18 and 34 or any id above 37, give
                // null, and callers must handle that.
                return null;
        }
    }

    public static void setIsNewInstallSetting(Context c)
    {
        // Written with commit, so the flag is stored before the method returns; from then on,
        // keyed popups are shown until read.
        prefs(c).edit().putBoolean(NEW_INSTALL, true).commit();
    }

    /**
     * Sets shouldShow of a popup with a key from what is stored: false once read, or when this is
     * not a new install.
     */
    static void loadShouldShow(Context c, PopupDefinition popup)
    {
        // A keyed popup is hidden when the install flag is missing or its own key is already true.
        // On a new install with the key unset, shouldShow is left untouched. This method only ever
        // sets false, never true.
        if (hasKey(popup) && (!prefs(c).getBoolean(NEW_INSTALL, false) || prefs(c).getBoolean(popup.getPrefKey(), false)))
            popup.setShouldShow(false);
    }

    /**
     * Marks a popup read; a popup with a key stays hidden from now on.
     */
    static void setRead(Context c, PopupDefinition popup)
    {
        // Even without a key, this instance stops passing addPopup's shouldShow check unless
        // forced.
        popup.setShouldShow(false);
        if (hasKey(popup))
            prefs(c).edit().putBoolean(popup.getPrefKey(), true).commit();
    }

    private static boolean hasKey(PopupDefinition popup)
    {
        // getPrefKey must not be null here; an empty key or NO_KEY both mean no key.
        return popup.getPrefKey().length() > 0 && !popup.getPrefKey().equals(NO_KEY);
    }

    private static SharedPreferences prefs(Context c)
    {
        return PreferenceManager.getDefaultSharedPreferences(c);
    }
}
