/*
 * Records tokens only by whether they are present in the app's default SharedPreferences, with one
 * boolean entry for each combination of key, identifiable class, identifiable id and token.
 * putToken marks an entry, hasToken tests it, and pullToken tests it and clears it, so it returns
 * true once per put.
 */
package se.galvolin.quizcross.util.davincisettings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import se.galvolin.davinci.setting.AbstractTokenSetting;
import se.galvolin.davinci.util.Identifiable;

public class TokenSetting extends AbstractTokenSetting
{
    /**
     * Static and shared by all instances; setContext has to be called before any token method.
     */
    private static Context context;
    
    public static void setContext(final Context c)
    {
        context = c;
    }
    
    public TokenSetting(final String key)
    {
        super(key);
        if (key == null)
        {
            throw new IllegalArgumentException();
        }
    }
    
    private String buildKey(final Identifiable identifiable, final String token)
    {
        // Parts are joined with no separators: key "seen", a Game with universal id 7 and token
        // "x" give "seenGame7x".
        return key
                + identifiable.getClass().getSimpleName()
                + identifiable.getUniversalId() + token;
    }
    
    @Override
    public boolean pullToken(final Identifiable identifiable,
            final String token)
    {
        final String key = this.buildKey(identifiable, token);
        final SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean removed = false;
        // Removes only an entry that exists, so a second pull after one put returns false.
        if (myPrefs.contains(key))
        {
            myPrefs.edit().remove(key).commit();
            removed = true;
        }
        return removed;
    }
    
    @Override
    public void putToken(final Identifiable identifiable, final String token)
    {
        final SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The stored value is always true, because only the entry's presence is ever checked.
        myPrefs.edit().putBoolean(this.buildKey(identifiable, token), true).commit();
    }
    
    @Override
    public boolean hasToken(final Identifiable identifiable,
            final String token)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).contains(this.buildKey(identifiable, token));
    }
}
