/*
 * Narrows Setting to String values and only forwards the key and default.
 */
package se.galvolin.davinci.setting;

public abstract class AbstractStringSetting extends Setting<String> {

    public AbstractStringSetting(String key, String def) {
        super(key, def);
    }

}
