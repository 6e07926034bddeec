/*
 * Base type for items that carry a fixed display label.
 */
package app.ui2;

public abstract class NamedItem {
    public final String label;

    public NamedItem(String label) {
        this.label = label;
    }
}
