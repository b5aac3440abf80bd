/*
 * Keeps one string in the app's default SharedPreferences, under key, or under subkey followed by
 * key, returning def when nothing is stored. The preferences come from a static context shared by
 * all instances, so setContext has to run before any access.
 */
package se.galvolin.quizcross.util.davincisettings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import se.galvolin.davinci.connector.domains.User;
import se.galvolin.davinci.setting.AbstractStringSetting;

public class StringSetting extends AbstractStringSetting
{
    /**
     * One context for every StringSetting; replacing it affects all instances.
     */
    private static Context context;
    
    public static void setContext(final Context c)
    {
        context = c;
    }
    
    public StringSetting(final String key, final String def)
    {
        super(key, def);
        if (key == null)
        {
            throw new IllegalArgumentException();
        }
    }
    
    @Override
    public String get()
    {
        final SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return myPrefs.getString(key, def);
    }
    
    @Override
    public void set(final String set)
    {
        final SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Android treats putString with null as a removal, so after set(null) a later get()
        // returns def again.
        myPrefs.edit().putString(key, set).commit();
    }
    
    @Override
    public String get(final String subkey)
    {
        final SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Subkey "12" and key "name" give the stored key "12name"; nothing separates the two
        // parts.
        return myPrefs.getString(subkey + key, def);
    }
    
    @Override
    public void set(final String subkey, final String set)
    {
        final SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        myPrefs.edit().putString(subkey + key, set).commit();
    }
    
    public String get(final User user)
    {
        // The user's id becomes the subkey, so users do not share stored strings.
        return this.get(Long.toString(user.getUserId()));
    }
    
    public void set(final User user, final String set)
    {
        this.set(Long.toString(user.getUserId()), set);
    }
}
