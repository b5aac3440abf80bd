/*
 * Exposes the app's C2D_MESSAGE permission name as a constant string.
 */
package se.galvolin.quizcross;

public final class Manifest {

  public static final class permission {
    public static final java.lang.String C2D_MESSAGE = "se.galvolin.quizcross.permission.C2D_MESSAGE";
  }

}
