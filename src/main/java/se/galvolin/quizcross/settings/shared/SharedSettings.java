/*
 * Persists the app's per-device settings and small bits of game state in the default
 * SharedPreferences, each value under a fixed string key. Most methods are static get/set pairs
 * that fetch the default preferences from the given Context and write a single value with a
 * synchronous commit(). Values tied to a Facebook account, a product or a question build their key
 * by appending the id to a base key, so several accounts or products live side by side. Two
 * index-keyed groups act as small stores: the answers of one game round, and a stack of question
 * posts per account with a count key, pushed, peeked and popped in last-in-first-out order. init
 * must be handed a Context so the setting objects declared as public fields can reach storage.
 */
package se.galvolin.quizcross.settings.shared;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.LinkedList;
import java.util.Locale;

import se.galvolin.quizcross.R;
import se.galvolin.quizcross.questions.QuestionRepostData;
import se.galvolin.quizcross.settings.objects.Language;
import se.galvolin.quizcross.util.Toolkit;
import se.galvolin.quizcross.util.davincisettings.BooleanSetting;
import se.galvolin.quizcross.util.davincisettings.IntegerSetting;
import se.galvolin.quizcross.util.davincisettings.LongSetting;
import se.galvolin.quizcross.util.davincisettings.StringSetting;
import se.galvolin.quizcross.util.davincisettings.TokenSetting;

/**
 * Never instantiated in the shown code; every member is static and every method takes the Context
 * it needs, apart from the setting-object fields, which go through init.
 */
public class SharedSettings {

        /**
         * Base key strings; the FB* and FACEBOOKID keys get an account id appended, so account 7's
         * token is stored under "FBTOKEN7".
         */
        private static final String SERVER_TIME_DIF = "SERVER_TIME_DIF";
        private final static String FBTOKEN = "FBTOKEN";
        private final static String FBEXPIRES = "FBEXPIRES";
        private final static String FACEBOOKENABLED = "FACEBOOKENABLED";
        private final static String FACEBOOK_PUBLISH_ENABLED = "FACEBOOK_PUBLISH_ENABLED";
        private final static String FB_REPORT_CONNECTED_WITH_PROFILE = "FB_REPORT_CONNECTED_WITH_PROFILE";
        private final static String FACEBOOKID = "FACEBOOKID";
        private final static String PASSWORD = "PASSWORD";
        private final static String AUTOLOGIN = "AUTOLOGIN";
        private final static String USERNAME = "USERNAME";
        private static final String SHOWN_PTR_DEMO = "SHOWN_PTR_DEMO";
        private static final String HAS_ACTIVATED_PREMIUM = "HAS_ACTIVATED_PREMIUM";
        /**
         * -1 is the value returned when no profile has been stored.
         */
        public static final IntegerSetting userProfile = new IntegerSetting("USER_PROFILE", -1);
        public static final BooleanSetting soundEnabled = new BooleanSetting("SOUND_ENABLED", true);
        public static final BooleanSetting useFacebookImage = new BooleanSetting("USE_FACEBOOK_IMAGE", false);
        public static final BooleanSetting animationsEnabled = new BooleanSetting("ANIMATIONS_ENABLED", true);
        public static final LongSetting finishedGamesTimestamp = new LongSetting("FINISHED_GAME_TIMESTAMP", 0L);
        public static final StringSetting premiumSku = new StringSetting("PREMIUM_SKU", "");

        /**
         * Gives the same Context to the static setContext of each setting type used by the public
         * fields above; call it before reading or writing those fields.
         */
        public static void init(Context context){
                BooleanSetting.setContext(context);
                StringSetting.setContext(context);
                LongSetting.setContext(context);
                TokenSetting.setContext(context);
                IntegerSetting.setContext(context);
        }

        /**
         * Returns {username, password} only when a username key exists and the stored password is
         * non-null and non-empty; otherwise it returns null, so callers must null-check before
         * indexing.
         */
        public static String[] getUserCredentials(Context c) {
                String[] res = null;
                SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(c);
                if (myPrefs.contains(USERNAME)) {
                        // getPassword maps both a missing key and "" to null, so an empty saved
                        // password counts as no credentials.
                        if (getPassword(c) != null) {
                                String username = myPrefs.getString(USERNAME, null);
                                // Reads the preferences a second time; this gives the same value
                                // as the check above unless another writer commits in between.
                                String password = getPassword(c);
                                res = new String[]{username,password};
                        }
                }
                return res;
        }

        public static boolean getCanAutoLogin(Context c) {
                return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(AUTOLOGIN, false);
        }

        public static void setCanAutoLogin(Context c, boolean autologin) {
                SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(c);
                myPrefs.edit().putBoolean(AUTOLOGIN, autologin).commit();
        }

        private static String getPassword(Context c) {
                String password = PreferenceManager.getDefaultSharedPreferences(c).getString(PASSWORD, null);
                // equalsIgnoreCase("") matches only the empty string, because case makes no
                // difference to an empty value.
                return password == null || password.equalsIgnoreCase("")?null:password;
        }

        /**
         * Null arguments are skipped, so passing null for one field keeps its old stored value.
         * Each present field is written with its own commit, so the two writes are not one atomic
         * update.
         */
        public static void setUserCredentials(Context c, String user, String password) {
                SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(c);
                if (user != null) {
                        myPrefs.edit().putString(USERNAME, user).commit();
                }
                if (password != null) {
                        myPrefs.edit().putString(PASSWORD, password).commit();
                }
        }

        /**
         * A null gender is ignored and leaves the stored value unchanged.
         */
        public static void setGender(Context context, Toolkit.Gender gender) {
                if (gender != null) {
                        // The enum ordinal is stored, so reordering Toolkit.Gender constants
                        // changes how existing stored values are read back.
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("Gender", gender.ordinal()).commit();
                }
        }

        public static Toolkit.Gender getGender(Context context) {
                // With no stored value the default 0 picks the first Gender constant. A stored
                // ordinal outside the enum's range makes the array access throw
                // ArrayIndexOutOfBoundsException.
                Toolkit.Gender gender = Toolkit.Gender.values()[PreferenceManager.getDefaultSharedPreferences(context).getInt("Gender", 0)];
                return gender;
        }

        public static boolean isNotificationSoundEnabled(Context c) {
                // Notification sound defaults to off, while vibration and notifications themselves
                // default to on.
                return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("PUSHSOUND", false);
        }

        public static void setNotificationSoundEnabled(Context c, boolean sound) {
                SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(c);
                myPrefs.edit().putBoolean("PUSHSOUND", sound).commit();
        }

        public static boolean isNotificationVibrationEnabled(Context c) {
                return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("PUSHVIBRATE", true);
        }

        public static void setNotificationVibrationEnabled(Context c, boolean vibrate) {
                SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(c);
                myPrefs.edit().putBoolean("PUSHVIBRATE", vibrate).commit();
        }

        public static boolean isNotificationsEnabled(Context c) {
                return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("PUSH", true);
        }

        public static void setNotificationsEnabled(Context c, boolean push) {
                SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(c);
                myPrefs.edit().putBoolean("PUSH", push).commit();
        }

        /**
         * Looks up the id stored for this account under FACEBOOKID plus the account id, and
         * returns null if none was saved.
         */
        public static String getFacebookId(Context c, long accountid) {
                SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(c);
                return (String) myPrefs.getString(FACEBOOKID+accountid, null);
        }

        /**
         * A null fbid is ignored, so this cannot erase a stored id.
         */
        public static void setFacebookId(Context c, String fbid, long accountid) {
                SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(c);
                if(fbid != null){
                        myPrefs.edit().putString(FACEBOOKID+accountid, fbid).commit();
                }
        }
        public static String getFbToken(Context c, long accountid) {
                SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(c);
                // The key is FBTOKEN followed by the account id with no separator; the result is
                // null when absent.
                return (String) myPrefs.getString(FBTOKEN+accountid, null);
        }

        /**
         * A null token is ignored, so an existing token is kept.
         */
        public static void setFbToken(Context c, String fbToken, long accountid) {
                SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(c);
                if(fbToken != null){
                        myPrefs.edit().putString(FBTOKEN+accountid, fbToken).commit();
                }
        }

        /**
         * Defaults to 0 when no difference has been saved.
         */
        public static long getServerTimeDif(Context c) {
                return PreferenceManager.getDefaultSharedPreferences(c).getLong(SERVER_TIME_DIF, 0);
        }

        public static void setServerTimeDif(Context c, long timeDif) {
                SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(c);
                myPrefs.edit().putLong(SERVER_TIME_DIF, timeDif).commit();
        }

        /**
         * Returns 0 when no expiry has been stored for the account.
         */
        public static long getFbExpires(Context c, long accountid) {
                SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(c);
                return myPrefs.getLong(FBEXPIRES+accountid, 0);
        }

        public static void setFbExpires(Context c, long fbExpires, long accountid) {
                SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(c);
                myPrefs.edit().putLong(FBEXPIRES+accountid, fbExpires).commit();
        }

        /**
         * Stores the flag under the FACEBOOK_PUBLISH_ENABLED key, which isFacebookPublishCancelled
         * reads back with a default of false.
         */
        public static void setFacebookPublishCancelled(Context c, boolean fbPublish){
                SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(c);
                myPrefs.edit().putBoolean(FACEBOOK_PUBLISH_ENABLED, fbPublish).commit();
        }

        public static boolean isFacebookPublishCancelled(Context c) {
                return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(FACEBOOK_PUBLISH_ENABLED, false);
        }

        /**
         * Stores the flag under the FACEBOOKENABLED key, which isSharingOnSocialMedia reads back
         * with a default of false.
         */
        public static void setSharingOnSocialMedia(Context c, boolean facebookEnabled) {
                SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(c);
                myPrefs.edit().putBoolean(FACEBOOKENABLED, facebookEnabled).commit();
        }

        public static boolean isSharingOnSocialMedia(Context c) {
                return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(FACEBOOKENABLED, false);
        }

        /**
         * Stores the flag under FB_REPORT_CONNECTED_WITH_PROFILE; it is not scoped to an account,
         * so one value covers every account on the device.
         */
        public static void setHasReportedFacebookConnected(Context c, boolean facebookEnabled) {
                SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(c);
                myPrefs.edit().putBoolean(FB_REPORT_CONNECTED_WITH_PROFILE, facebookEnabled).commit();
        }

        public static boolean getHasReportedFacebookConnected(Context c) {
                return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(FB_REPORT_CONNECTED_WITH_PROFILE, false);
        }

        /**
         * If the pull to refresh demo has been shown
         * @param c
         * @param showedPtrDemo
         */
        public static void setShownPullToRefreshDemo(Context c, boolean showedPtrDemo) {
                SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(c);
                myPrefs.edit().putBoolean(SHOWN_PTR_DEMO, showedPtrDemo).commit();
        }

        /**
         * If the pull to refresh demo has been shown
         * @param c
         */
        public static boolean getHasShownPullToRefreshDemo(Context c) {
                return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(SHOWN_PTR_DEMO, false);
        }

        /**
         * Holds a language code string such as the one Language.getLangCode returns, not the enum
         * name.
         */
        private final static String LANGUAGE = "LANGUAGE";
        /**
         * Uses the saved code if one exists, otherwise the device locale's language code, and
         * falls back to ENGLISH when valueOfLangCode yields null for either. For example, with
         * nothing saved and a locale language of "sv", the result is whatever
         * valueOfLangCode("sv") returns, or ENGLISH if that is null.
         */
        public static Language getLanguage(Context context) {
                Language language;
                String langCode = PreferenceManager.getDefaultSharedPreferences(context)
                        .getString(LANGUAGE, null);
                if (langCode != null) {
                        language = Language.valueOfLangCode(langCode);
                } else {
                        language = Language.valueOfLangCode(Locale.getDefault().getLanguage());
                }
                return language == null ? Language.ENGLISH : language;
        }

        /**
         * langauge must be non-null, since getLangCode is called on it. The stored code is what
         * getLanguage later looks up.
         */
        public static void setLangauge(Context context, Language langauge) {
                PreferenceManager.getDefaultSharedPreferences(context)
                        .edit()
                        .putString(LANGUAGE, langauge.getLangCode())
                        .commit();
        }

        /**
         * Keys for one in-progress round: game and round ids, the count of correct answers, and
         * per-question answer, time and rating keys that have the question id appended.
         */
        private final static String GameQuestionGameId = "GameQuestionGameId";
        private final static String GameQuestionRoundId = "GameQuestionRoundId";
        private final static String GameQuestionCorrectAnswers = "GameQuestionCorrectAnswers";
        private final static String GameQuestionAnswer = "GameQuestionAnswer";
        private final static String GameQuestionTime = "GameQuestionTime";
        private final static String GameQuestionRating = "GameQuestionRating";
        /**
         * Writes game id and round id in one commit, so a reader never sees one updated without
         * the other.
         */
        public static void saveGameQuestion(Context context, long gameId, int roundId) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor edit = pref.edit();
                edit.putLong(GameQuestionGameId, gameId);
                edit.putInt(GameQuestionRoundId, roundId);
                edit.commit();
        }


        public static void saveGameQuestionCorrectAnswers(Context context, int correctAnswers) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                pref.edit().putInt(GameQuestionCorrectAnswers, correctAnswers).commit();
        }

        /**
         * The key is GameQuestionAnswer plus the id, so id 2 is stored under
         * "GameQuestionAnswer2"; getGameQuestionAnswer reads it back with -1 for a missing value.
         */
        public static void saveGameQuestionAnswer(Context context, int id, int answer) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                pref.edit().putInt(GameQuestionAnswer + id, answer).commit();
        }

        /**
         * Times are stored as floats; getGameQuestionTime returns 0f when none was saved.
         */
        public static void saveGameQuestionTime(Context context, int id, float time) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                pref.edit().putFloat(GameQuestionTime + id, time).commit();
        }

        public static void saveGameQuestionRating(Context context, int id, int rating) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                pref.edit().putInt(GameQuestionRating + id, rating).commit();
        }

        /**
         * Removes everything in one commit. The per-question keys are cleared only for ids 0, 1
         * and 2, matching the loop bound of 3.
         */
        public static void clearGameQuestion(Context context) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor edit = pref.edit();
                edit.remove(GameQuestionGameId);
                edit.remove(GameQuestionRoundId);
                edit.remove(GameQuestionCorrectAnswers);
                for (int i = 0; i < 3; ++i){
                        edit.remove(GameQuestionAnswer + i);
                        edit.remove(GameQuestionTime + i);
                        edit.remove(GameQuestionRating + i);
                }
                edit.commit();
        }

        public static long getGameQuestionGameId(Context context) {
                // -1 means no round is saved, which happens after clearGameQuestion or before any
                // saveGameQuestion.
                return PreferenceManager.getDefaultSharedPreferences(context).getLong(GameQuestionGameId, -1);
        }

        public static int getGameQuestionRoundId(Context context) {
                // Returns -1 when no round id has been saved.
                return PreferenceManager.getDefaultSharedPreferences(context).getInt(GameQuestionRoundId, -1);
        }

        public static int getGameQuestionCorrectAnswers(Context context) {
                // Unlike the ids, a missing count reads as 0.
                return PreferenceManager.getDefaultSharedPreferences(context).getInt(GameQuestionCorrectAnswers, 0);
        }

        public static int getGameQuestionAnswer(Context context, int id) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                // -1 marks a question with no stored answer.
                return pref.getInt(GameQuestionAnswer + id, -1);
        }

        public static float getGameQuestionTime(Context context, int id) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                return pref.getFloat(GameQuestionTime + id, 0f);
        }

        public static int getGameQuestionRating(Context context, int id) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                // -1 marks a question with no stored rating.
                return pref.getInt(GameQuestionRating + id, -1);
        }

        /**
         * Writes each id under HandledInvite plus its position, starting at 0, and commits once.
         * Keys at positions past the end of this list are not touched.
         */
        public static void setHandledInvites(Context context,
                                             LinkedList<Long> friendRequestIds) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor edit = pref.edit();

                int i = 0;
                for (Long x : friendRequestIds) {
                        // x is unboxed here, so a null element in the list throws
                        // NullPointerException.
                        edit.putLong(HandledInvite + i, x);
                        ++i;
                }
                edit.commit();
        }

        private final static String HandledInvite = "HandledInvite";
        /**
         * Appends to the caller's list instead of returning a new one. It reads indexes 0, 1, 2
         * and so on until the first key that is missing or holds -1, so with stored values at 0
         * and 1 it adds two ids and stops at index 2.
         */
        public static void getHandledInvites(Context context,
                                             LinkedList<Long> list) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

                int i = 0;
                while(true) {
                        // The -1 default is the end marker, so a stored id of -1 would also end
                        // the read early.
                        long x = pref.getLong(HandledInvite + i, -1);
                        if (x != -1) {
                                list.add(x);
                        } else {
                                break;
                        }
                        ++i;
                }

        }

        /**
         * This can only set the flag to true; nothing shown here clears it.
         */
        public static void setQuestionAgreementAccepted(Context context,
                                                        long accountId) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                // The key is AcceptedQuestionAgreement followed by the account id, so each account
                // accepts separately.
                pref.edit().putBoolean(AcceptedQuestionAgreement + accountId, true).commit();
        }

        private final static String AcceptedQuestionAgreement = "AcceptedQuestionAgreement";
        /**
         * Returns false for an account that has never accepted.
         */
        public static boolean getQuestionAgreementAccepted(Context context,
                                                           long accountId) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                return pref.getBoolean(AcceptedQuestionAgreement + accountId, false);
        }

        /**
         * The trailing underscore separates the base key from the product id, as in "MarketPrice_"
         * plus the id.
         */
        private final static String MarketPrice = "MarketPrice_";
        public static void setMarketPlacePrice(Context context, String productId, String price) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                pref.edit().putString(MarketPrice + productId, price).commit();
        }

        /**
         * When no price has been cached for the product, it returns the localized
         * R.string.purchase text instead, so callers get displayable text either way.
         */
        public static String getMarketPlacePrice(Context context, String productId) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                return pref.getString(MarketPrice + productId, context.getResources().getString(R.string.purchase));
        }

        private final static String FeatureUnlockReached = "FeatureUnlockReached_";
        /**
         * This can only set the flag to true; getFeatureUnlockReached reads false until it has
         * been called for that product.
         */
        public static void setFeatureUnlockReached(Context context, String productId) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                pref.edit().putBoolean(FeatureUnlockReached + productId, true).commit();
        }

        public static boolean getFeatureUnlockReached(Context context, String productId) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                return pref.getBoolean(FeatureUnlockReached + productId, false);
        }

        private final static String FeatureBought = "FeatureBought_";
        /**
         * Marks the product as owned; the three-argument overload below can also store false.
         */
        public static void setFeatureBought(Context context, String productId) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                pref.edit().putBoolean(FeatureBought + productId, true).commit();
        }

        /**
         * Writes the given ownership value, so it can clear a purchase flag that the two-argument
         * overload set.
         */
        public static void setFeatureBought(Context context, String productId, boolean owned) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                pref.edit().putBoolean(FeatureBought + productId, owned).commit();
        }

        /**
         * Returns false for any product with no stored flag.
         */
        public static boolean getFeatureBought(Context context, String productId) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                return pref.getBoolean(FeatureBought + productId, false);
        }

        /**
         * Each field of a queued question post is stored under its base key plus the account id,
         * "_" and the stack index, for example "QUESTION_POST_STACK_QUESTION42_0". The COUNT key,
         * with only the account id appended, holds how many entries the stack has.
         */
        private final static String QUESTION_POST_STACK_QUESTION = "QUESTION_POST_STACK_QUESTION";
        private final static String QUESTION_POST_STACK_RIGHT = "QUESTION_POST_STACK_RIGHT";
        private final static String QUESTION_POST_STACK_WRONG1 = "QUESTION_POST_STACK_WRONG1";
        private final static String QUESTION_POST_STACK_WRONG2 = "QUESTION_POST_STACK_WRONG2";
        private final static String QUESTION_POST_STACK_WRONG3 = "QUESTION_POST_STACK_WRONG3";
        private final static String QUESTION_POST_STACK_CATEGORY_ID = "QUESTION_POST_STACK_CATEGORY_ID";
        private final static String QUESTION_POST_STACK_LANG_CODE = "QUESTION_POST_STACK_LANG_CODE";
        private final static String QUESTION_POST_STACK_COUNTRY_CODE = "QUESTION_POST_STACK_COUNTRY_CODE";
        private final static String QUESTION_POST_STACK_COUNT = "QUESTION_POST_STACK_COUNT";

        /**
         * Pushes onto the top of the account's stack: the new entry goes at index count and the
         * count becomes count+1. With 2 stored posts, the fields go under index 2 and the count
         * becomes 3.
         */
        public static void addToQuestionPostStack(final Context c, QuestionRepostData data, long accountId) {
                SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(c);
                // The count is read before the editor opens, so two pushes that run at the same
                // time could both read the same count and write to the same index.
                int numQuestionsStored = getNumQuestionPosts(c, accountId);

                SharedPreferences.Editor editor = myPrefs.edit();
                // A null field from data stores a null string; peekQuestionPost then reads it back
                // as "" because of its default.
                editor.putString(QUESTION_POST_STACK_QUESTION + accountId + "_" + numQuestionsStored, data.getQuestion());
                editor.putString(QUESTION_POST_STACK_RIGHT + accountId + "_" + numQuestionsStored, data.getRight());
                editor.putString(QUESTION_POST_STACK_WRONG1 + accountId + "_" + numQuestionsStored, data.getWrong1());
                editor.putString(QUESTION_POST_STACK_WRONG2 + accountId + "_" + numQuestionsStored, data.getWrong2());
                editor.putString(QUESTION_POST_STACK_WRONG3 + accountId + "_" + numQuestionsStored, data.getWrong3());
                editor.putInt(QUESTION_POST_STACK_CATEGORY_ID + accountId + "_" + numQuestionsStored, data.getCategoryID());
                editor.putString(QUESTION_POST_STACK_LANG_CODE + accountId + "_" + numQuestionsStored, data.getLangCode());
                editor.putString(QUESTION_POST_STACK_COUNTRY_CODE + accountId + "_" + numQuestionsStored, data.getCountryCode());

                editor.putInt(QUESTION_POST_STACK_COUNT + accountId, numQuestionsStored + 1);
                // One commit writes all eight fields and the new count together, so readers never
                // see the count raised without the entry's fields.
                editor.commit();
        }

        /**
         * Returns 0 for an account that has no stack yet.
         */
        public static int getNumQuestionPosts(final Context c, long accountId) {
                SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(c);
                return myPrefs.getInt(QUESTION_POST_STACK_COUNT + accountId, 0);
        }

        /**
         * Reads the entry at index i without removing it and returns null when i is not below the
         * stored count. A negative i passes that check and yields an object filled with the
         * defaults "" and 0.
         */
        public static QuestionRepostData peekQuestionPost(final Context c, long accountId,
                                                          int i) {
                SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(c);
                QuestionRepostData retval = null;
                int numQuestionsStored = getNumQuestionPosts(c, accountId);
                if (i < numQuestionsStored) {
                        retval = new QuestionRepostData();
                        retval.setQuestion(myPrefs.getString(QUESTION_POST_STACK_QUESTION + accountId + "_" + i, ""));
                        retval.setRight(myPrefs.getString(QUESTION_POST_STACK_RIGHT + accountId + "_" + i, ""));
                        retval.setWrong1(myPrefs.getString(QUESTION_POST_STACK_WRONG1 + accountId + "_" + i, ""));
                        retval.setWrong2(myPrefs.getString(QUESTION_POST_STACK_WRONG2 + accountId + "_" + i, ""));
                        retval.setWrong3(myPrefs.getString(QUESTION_POST_STACK_WRONG3 + accountId + "_" + i, ""));
                        retval.setCategoryID(myPrefs.getInt(QUESTION_POST_STACK_CATEGORY_ID + accountId + "_" + i, 0));
                        retval.setLangCode(myPrefs.getString(QUESTION_POST_STACK_LANG_CODE + accountId + "_" + i, ""));
                        retval.setCountryCode(myPrefs.getString(QUESTION_POST_STACK_COUNTRY_CODE + accountId + "_" + i, ""));
                }
                return retval;
        }

        /**
         * Drops only the top entry, at index count-1, and lowers the count by one in the same
         * commit. With a count of 3 it removes the keys ending "_2" and stores 2. Calling it on an
         * empty stack does nothing.
         */
        public static void popQuestionPost(final Context c, long accountId) {
                SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(c);
                int numQuestionsStored = getNumQuestionPosts(c, accountId);
                if (numQuestionsStored != 0) {
                        SharedPreferences.Editor editor = myPrefs.edit();
                        // Decrementing first turns the count into the index of the top entry and
                        // also into the count stored below.
                        numQuestionsStored--;
                        editor.remove(QUESTION_POST_STACK_QUESTION + accountId + "_" + numQuestionsStored);
                        editor.remove(QUESTION_POST_STACK_RIGHT + accountId + "_" + numQuestionsStored);
                        editor.remove(QUESTION_POST_STACK_WRONG1 + accountId + "_" + numQuestionsStored);
                        editor.remove(QUESTION_POST_STACK_WRONG2 + accountId + "_" + numQuestionsStored);
                        editor.remove(QUESTION_POST_STACK_WRONG3 + accountId + "_" + numQuestionsStored);
                        editor.remove(QUESTION_POST_STACK_CATEGORY_ID + accountId + "_" + numQuestionsStored);
                        editor.remove(QUESTION_POST_STACK_LANG_CODE + accountId + "_" + numQuestionsStored);
                        editor.remove(QUESTION_POST_STACK_COUNTRY_CODE + accountId + "_" + numQuestionsStored);

                        editor.putInt(QUESTION_POST_STACK_COUNT + accountId, numQuestionsStored);
                        editor.commit();
                }
        }
}
