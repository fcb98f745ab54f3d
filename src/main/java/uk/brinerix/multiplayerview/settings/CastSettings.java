package uk.brinerix.multiplayerview.settings;

/**
 * Whether videos can be cast. Casting needs it both in the app's settings and in the view's.
 */
public interface CastSettings {

    boolean isCastEnabled();
}
