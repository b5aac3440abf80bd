/*
 * Exposes one custom permission name as a compile-time string constant.
 */
package se.galvolin.ad;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="se.galvolin.quizcross.permission.C2D_MESSAGE";
    }
}
