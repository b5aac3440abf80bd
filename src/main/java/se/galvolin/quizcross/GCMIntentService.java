/*
 * Receives push messages from the GCM library and notifies a single static listener of each one
 * that carries a payload. While MainActivity is not visible, it turns that payload into a system
 * notification. The payload is matched in a fixed order: first two chat prefixes, which are
 * ignored while the chat screen is showing, then substring keys mapped to localized string
 * resources. Regular expressions cut out the user name or message text. All notifications share
 * one id, so a new one replaces the last and clearNotifications removes it.
 */
package se.galvolin.quizcross;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.android.gcm.GCMBaseIntentService;

import java.util.EventListener;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import se.galvolin.quizcross.core.DispatchActivity;
import se.galvolin.quizcross.core.MainActivity;
import se.galvolin.quizcross.core.statics.Statics;
import se.galvolin.quizcross.game.sidebar.ChatActivity;
import se.galvolin.quizcross.settings.shared.SharedSettings;
import se.galvolin.quizcross.util.Toolkit;

public class GCMIntentService extends GCMBaseIntentService
{
    private static final String tag = "GCMSTUFF";

    /**
     * Holds only one listener at a time. Setting a new one replaces the previous one, and null
     * turns the callback off.
     */
    private static OnPushReceivedListener listener = null;


    public static void setOnPushReceivedListener(OnPushReceivedListener receivedListener)
    {
        listener = receivedListener;
    }

    private void fireEvent()
    {
        if(listener != null)
        {
            listener.onPushReceived();
        }
    }

    /**
     * Event listener.
     */
    public static interface OnPushReceivedListener extends EventListener
    {
        /**
         * Fired when a push message was received
         */
        public void onPushReceived();
    }

    public GCMIntentService() {
        // Hands the sender id to the base class, which uses it for GCM registration.
        super(Statics.GCM_SENDER_ID);
    }

    @Override
    protected void onError(Context context, String errorId)
    {
        Toolkit.Loge(tag, "Error id: " + errorId);
    }

    @Override
    protected void onMessage(Context context, Intent intent)
    {
        Toolkit.Loge(tag, "Got a message!" + intent.getDataString());
        // Every extra is logged as a string. Extras stored as other types log as null, because
        // getStringExtra returns null for them.
        Set<String> set = intent.getExtras().keySet();

        for(String key : set)
        {
            Toolkit.Loge(tag, "Key: " + key);
            Toolkit.Loge(tag, "Value: " + intent.getStringExtra(key));
        }

        // Only the extra named payload drives the notification. A message without it is logged but
        // otherwise ignored.
        handleMessage(context, intent.getStringExtra("payload"));
    }

    @Override
    protected void onRegistered(Context context, String registrationId)
    {
        Toolkit.Loge(tag, "onRegistered!");
    }

    @Override
    protected void onUnregistered(Context context, String registrationId)
    {
        Toolkit.Loge(tag, "onUnregistered!");
    }
    private void handleMessage(Context context, String message)
    {
        if(message != null)
        {
            // The listener fires for every payload, even when MainActivity is visible and no
            // notification follows.
            fireEvent();
            Toolkit.Loge(tag, "---------------------GCM---------------->" + " " + message);
            if(MainActivity.isVisible == false)
            {
                Intent appintent = new Intent(context, DispatchActivity.class);
                // CLEAR_TOP combined with SINGLE_TOP brings an existing DispatchActivity forward
                // instead of stacking a new copy.
                appintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // The two chat branches come first and are skipped while the chat screen is
                // showing. Such a payload then falls through to the substring checks below.
                if (message.toLowerCase(Locale.getDefault()).startsWith("%@") && !ChatActivity.chatIsShowing) {
                    String splitMsg = "";
                    String splitUsername = "";
                    try
                    {
                        // The first group is greedy, so the split happens at the last @. Example:
                        // %@:see+you@anna gives the text see you and the name anna, and %@:a@b@c
                        // gives the text a@b and the name c. Without a match both stay empty, and
                        // the notification text is just ": ".
                        Pattern regex = Pattern.compile("%@:(.*)@(.*)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                        Matcher regexMatcher = regex.matcher(message);
                        if (regexMatcher.find())
                        {
                            splitMsg = regexMatcher.group(1);
                            splitUsername = regexMatcher.group(2);
                        }
                    }
                    catch (PatternSyntaxException ex)
                    {
                        ex.printStackTrace();
                    }
                    // Only + is turned into a space, and no other decoding is done.
                    splitMsg = splitMsg.replace("+", " ");
                    showNotification(context, splitUsername + ": " + splitMsg, appintent);
                }
                else if (message.toLowerCase(Locale.getDefault()).startsWith("rchat_message_") && !ChatActivity.chatIsShowing)
                {
                    String resultString = "";
                    try
                    {
                        Pattern regex = Pattern.compile("rchat_message_(.*)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                        Matcher regexMatcher = regex.matcher(message);
                        if (regexMatcher.find())
                        {
                            // Example: rchat_message_good+game becomes good game after the replace
                            // below.
                            resultString = regexMatcher.group(1);
                        }
                    }
                    catch (PatternSyntaxException ex)
                    {
                        ex.printStackTrace();
                    }
                    resultString = resultString.replace("+", " ");
                    showNotification(context, resultString, appintent);
                }
                else if (message.toLowerCase(Locale.getDefault()).contains("pending_games"))
                {
                    String notificationMessage = context.getResources().getString(R.string.notification_pending_games);
                    showNotification(context, notificationMessage, appintent);
                }
                else if (message.toLowerCase(Locale.getDefault()).contains("finished_game_format"))
                {
                    String username = getUserName(message);
                    String notificationMessage = context.getResources().getString(R.string.notification_finished_game_format, username);
                    showNotification(context, notificationMessage, appintent);
                }
                else if (message.toLowerCase(Locale.getDefault()).contains("game_invite_format"))
                {
                    String username = getUserName(message);
                    String notificationMessage = context.getResources().getString(R.string.notification_game_invite_format, username);
                    showNotification(context, notificationMessage, appintent);
                }
                else if (message.toLowerCase(Locale.getDefault()).contains("game_invite_accepted_format"))
                {
                    String username = getUserName(message);
                    String notificationMessage = context.getResources().getString(R.string.notification_game_invite_accepted_format, username);
                    showNotification(context, notificationMessage, appintent);
                }
                else if (message.toLowerCase(Locale.getDefault()).contains("opponent_must_upgrade"))
                {
                    String username = getUserName(message);
                    String notificationMessage = context.getResources().getString(R.string.notification_game_opponent_must_upgrade, username);
                    showNotification(context, notificationMessage, appintent);
                }
            }
        }
    }

    private void showNotification(Context context, String message, Intent intent)
    {
        Toolkit.Loge(tag, "***************************************************** Will show a notification for " + message);

        if(SharedSettings.isNotificationsEnabled(context) == true)
        {
            NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder notification = new NotificationCompat.Builder(context);
            // Auto-cancel removes the notification when the user taps it.
            notification.setAutoCancel(true);
            notification.setContentText(message);
            notification.setContentTitle(context.getResources().getString(R.string.app_name));
            // Opaque yellow light, on for 2000 ms and off for 5000 ms.
            notification.setLights(Color.argb(255, 255, 255, 0), 2000, 5000);
            notification.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
            notification.setSmallIcon(R.drawable.quizlogo_mini);
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so a
            // tap always uses this intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            if (SharedSettings.isNotificationSoundEnabled(context)) {
                notification.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/2131034112"));
            }
            if (SharedSettings.isNotificationVibrationEnabled(context)) {
                notification.setDefaults(android.app.Notification.DEFAULT_VIBRATE);
            }
            notification.setContentIntent(pendingIntent);
            // The fixed id 1 makes each new notification replace the one before it.
            nManager.notify(1, notification.getNotification());
        }
    }

    public static void clearNotifications(Context context)
    {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null)
        {
            // Cancels the same id that showNotification uses. The null check covers a missing
            // system service.
            nm.cancel(1);
        }
    }

    private String getUserName(String message)
    {
        String resultString = "";
        try
        {
            // Takes everything after the first @ up to the end of the line, then turns + into
            // spaces. Example: finished_game_format@john+doe gives john doe, and a payload without
            // @ gives an empty string.
            Pattern regex = Pattern.compile("@(.*)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            Matcher regexMatcher = regex.matcher(message);
            if (regexMatcher.find())
            {
                resultString = regexMatcher.group(1);
            }
        }
        catch (PatternSyntaxException ex)
        {
            ex.printStackTrace();
        }

        return resultString.replace("+", " ");
    }
}
