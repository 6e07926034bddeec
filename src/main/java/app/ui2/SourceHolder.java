package app.ui2;

/**
 * Holds one SelectableTextView, fixed at construction. Null is not checked.
 */
public final class SourceHolder {
    public final SelectableTextView owner;

    public SourceHolder(SelectableTextView source) {
        this.owner = source;
    }
}
