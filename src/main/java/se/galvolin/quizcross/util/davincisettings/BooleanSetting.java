/*
 * Keeps one boolean in the app's default SharedPreferences, under key, or under subkey followed by
 * key for per-subkey values. Each read and write looks the preferences up through a static
 * context, so setContext has to run before the first get or set.
 */
package se.galvolin.quizcross.util.davincisettings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import se.galvolin.davinci.connector.domains.User;
import se.galvolin.davinci.setting.AbstractBooleanSetting;

public class BooleanSetting extends AbstractBooleanSetting
{
    /**
     * Static, so one context serves every BooleanSetting instance, and a later setContext call
     * replaces it for all of them.
     */
    private static Context context;
    
    public static void setContext(final Context c)
    {
        context = c;
    }
    
    public BooleanSetting(final String key, final boolean def)
    {
        super(key, def);
        if (key == null)
        {
            throw new IllegalArgumentException();
        }
    }
    
    @Override
    public Boolean get()
    {
        final SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns def until a value has been stored under this key.
        return myPrefs.getBoolean(key, def);
    }
    
    @Override
    public void set(final Boolean set)
    {
        final SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously before returning. A null Boolean is unboxed here and throws
        // NullPointerException.
        myPrefs.edit().putBoolean(key, set).commit();
    }
    
    @Override
    public Boolean get(final String subkey)
    {
        final SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Keys are joined with no separator: subkey "42" and key "sound" become the stored key
        // "42sound".
        return myPrefs.getBoolean(subkey + key, def);
    }
    
    @Override
    public void set(final String subkey, final Boolean set)
    {
        final SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        myPrefs.edit().putBoolean(subkey + key, set).commit();
    }
    
    public Boolean get(final User user)
    {
        // The user's numeric id becomes the subkey, so each user gets a separate value but the
        // same default.
        return this.get(Long.toString(user.getUserId()));
    }
    
    public void set(final User user, final boolean set)
    {
        this.set(Long.toString(user.getUserId()), set);
    }
}
