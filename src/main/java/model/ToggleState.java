/*
 * Mutable flag, set in the constructor and then written directly through the public field.
 */
package model;

public final class ToggleState {
    public boolean enabled;

    public ToggleState(boolean enabled) {
        this.enabled = enabled;
    }
}
