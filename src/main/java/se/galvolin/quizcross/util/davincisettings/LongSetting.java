/*
 * Keeps one long in the app's default SharedPreferences, under key, or under subkey followed by
 * key, falling back to def. Every get and set resolves the preferences through a context shared by
 * all instances, which setContext must provide first.
 */
package se.galvolin.quizcross.util.davincisettings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import se.galvolin.davinci.connector.domains.User;
import se.galvolin.davinci.setting.AbstractLongSetting;

public class LongSetting extends AbstractLongSetting
{
    /**
     * Shared by every LongSetting instance; the last setContext call wins.
     */
    private static Context context;
    
    public static void setContext(final Context c)
    {
        context = c;
    }
    
    public LongSetting(final String key, final long def)
    {
        super(key, def);
        if (key == null)
        {
            throw new IllegalArgumentException();
        }
    }
    
    @Override
    public Long get()
    {
        final SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return myPrefs.getLong(key, def);
    }
    
    @Override
    public void set(final Long set)
    {
        final SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A null Long fails when it is unboxed; otherwise the write is committed synchronously.
        myPrefs.edit().putLong(key, set).commit();
    }
    
    @Override
    public Long get(final String subkey)
    {
        final SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The subkey is prefixed directly, so subkey "3" and key "time" become the stored key
        // "3time".
        return myPrefs.getLong(subkey + key, def);
    }
    
    @Override
    public void set(final String subkey, final Long set)
    {
        final SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        myPrefs.edit().putLong(subkey + key, set).commit();
    }
    
    public Long get(final User user)
    {
        return this.get(Long.toString(user.getUserId()));
    }
    
    public void set(final User user, final Long set)
    {
        // Stores the value under the user's id as a decimal string, giving one value per user.
        this.set(Long.toString(user.getUserId()), set);
    }
}
