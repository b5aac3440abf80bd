/*
 * Keeps one int in the app's default SharedPreferences, under key, or under subkey followed by
 * key, with def returned when nothing is stored. All instances share a static context that
 * setContext has to supply before any get or set.
 */
package se.galvolin.quizcross.util.davincisettings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import se.galvolin.davinci.connector.domains.User;
import se.galvolin.davinci.setting.AbstractIntegerSetting;

public class IntegerSetting extends AbstractIntegerSetting
{
    private static Context context;
    
    public static void setContext(final Context c)
    {
        context = c;
    }
    
    public IntegerSetting(final String key, final int def)
    {
        super(key, def);
        // The check runs after the super constructor, so the base class has already received the
        // null key when this throws.
        if (key == null)
        {
            throw new IllegalArgumentException();
        }
    }
    
    @Override
    public Integer get()
    {
        final SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return myPrefs.getInt(key, def);
    }
    
    @Override
    public void set(final Integer set)
    {
        final SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Unboxing a null Integer throws here; otherwise commit stores the value before returning.
        myPrefs.edit().putInt(key, set).commit();
    }
    
    @Override
    public Integer get(final String subkey)
    {
        final SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Subkey "7" with key "score" reads the stored key "7score", falling back to def.
        return myPrefs.getInt(subkey + key, def);
    }
    
    @Override
    public void set(final String subkey, final Integer set)
    {
        final SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        myPrefs.edit().putInt(subkey + key, set).commit();
    }
    
    public Integer get(final User user)
    {
        // A user with id 1007 reads the key "1007" followed by key.
        return this.get(Long.toString(user.getUserId()));
    }
    
    public void set(final User user, final Integer set)
    {
        this.set(Long.toString(user.getUserId()), set);
    }
}
