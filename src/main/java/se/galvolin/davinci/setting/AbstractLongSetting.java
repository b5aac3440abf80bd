/*
 * Narrows Setting to Long values and only forwards the key and default.
 */
package se.galvolin.davinci.setting;

public abstract class AbstractLongSetting extends Setting<Long> {

    public AbstractLongSetting(String key, Long def) {
        super(key, def);
    }

}
