/*
 * Immutable holder of one boolean, fixed at construction; both constructors store only that flag.
 */
package app.compat;

public final class BooleanHolder {
    public final boolean enabled;

    public BooleanHolder(boolean enabled) {
        this.enabled = enabled;
    }

    // The int argument is ignored.
    public BooleanHolder(boolean enabled, int ignored) {
        this.enabled = enabled;
    }
}
