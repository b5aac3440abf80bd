/*
 * An unlockable item with a set of feature names and a duration. activate records the start time
 * and computes the end from the duration, and hasFunction checks whether a given feature name is
 * included.
 */
package se.galvolin.davinci.connector.domains;

import java.io.Serializable;

import se.galvolin.davinci.connector.Domain;

public class UnlockItem extends Domain implements Serializable {

    private static final long serialVersionUID = 1L;
    public String unlockId;
    public String configId;
    public String[] features;
    public long duration = 0;
    public long start;
    public long end;

    public void setUnlockId(final String value) {
        unlockId = value;
    }

    public String getUnlockId() {
        return unlockId;
    }

    public void setConfigId(final String value) {
        configId = value;
    }

    public String getConfigId() {
        return configId;
    }

    public void setFeatures(final String[] value) {
        features = value;
    }

    public String[] getFeatures() {
        return features;
    }

    public void setDuration(final long value) {
        duration = value;
    }

    public long getDuration() {
        return duration;
    }

    // duration is given in hours
    public void activate() {
        start = System.currentTimeMillis();
        // Converts hours to milliseconds: a duration of 24 gives end = start + 86,400,000, and the
        // default 0 makes end equal start.
        end = start + duration * 3600 * 1000;
    }

    public boolean hasFunction(final String identifyer) {
        // features must be set, and no entry before a match may be null. The comparison is exact
        // and case-sensitive.
        for (int i = 0; i < features.length; i++) {
            if (features[i].equals(identifyer)) return true;
        }

        return false;
    }

}
