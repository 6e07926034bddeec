/*
 * Immutable wrapper of one boolean, set once at construction the same way by both constructors.
 */
package app.compat;

public final class FlagWrapper {
    public final boolean enabled;

    public FlagWrapper(boolean enabled) {
        this.enabled = enabled;
    }

    // The int argument is ignored.
    public FlagWrapper(boolean enabled, int ignored) {
        this.enabled = enabled;
    }
}
