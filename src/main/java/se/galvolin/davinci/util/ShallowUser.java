/*
 * A serializable user that has an avatar and exposes only an id and a username.
 */
package se.galvolin.davinci.util;

import java.io.Serializable;

public interface ShallowUser extends Serializable, Avatarable {

    public long getUserId();

    public String getUsername();

}
