package app.ui2;

/**
 * Holds one LinkTextView, fixed at construction. Null is not checked.
 */
public final class SourceHolder {
    public final LinkTextView source;

    public SourceHolder(LinkTextView source) {
        this.source = source;
    }
}
