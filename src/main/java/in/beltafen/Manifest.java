/*
 * Holds the app's custom C2D message permission name as a constant.
 */
package in.beltafen;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="in.beltafen.permission.C2D_MESSAGE";
    }
}
