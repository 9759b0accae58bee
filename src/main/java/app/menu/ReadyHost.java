package app.menu;

/**
 * An activity that tells whether it is ready for its fragments to build their content.
 */
public interface ReadyHost {
    /**
     * Fragments wait to build their content until this returns true.
     */
    boolean isReady();
}
