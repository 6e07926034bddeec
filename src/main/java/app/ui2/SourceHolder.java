package app.ui2;

/**
 * Holds one LinkTextView, fixed at construction. Null is not checked.
 */
public final class SourceHolder {
    public final LinkTextView owner;

    public SourceHolder(LinkTextView source) {
        this.owner = source;
    }
}
