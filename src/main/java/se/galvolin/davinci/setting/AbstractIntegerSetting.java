/*
 * Narrows Setting to Integer values and only forwards the key and default.
 */
package se.galvolin.davinci.setting;

public abstract class AbstractIntegerSetting extends Setting<Integer> {

    public AbstractIntegerSetting(String key, Integer def) {
        super(key, def);
    }

}
