/*
 * Narrows Setting to Boolean values and only forwards the key and default.
 */
package se.galvolin.davinci.setting;

public abstract class AbstractBooleanSetting extends Setting<Boolean> {

    public AbstractBooleanSetting(String key, Boolean def) {
        super(key, def);
    }

}
