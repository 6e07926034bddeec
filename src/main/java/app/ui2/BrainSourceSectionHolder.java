/*
 * Immutable value object whose identity comes from both fields, so two holders built from the same
 * card and action compare equal and can share a slot in a hash-based set or map.
 */
package app.ui2;

import android.widget.LinearLayout;

// Pairs a section card with its sync action; equality covers both.
public final class BrainSourceSectionHolder {
    public final LinearLayout card;
    public final ModelRefreshAction syncFromServerIfUntouched;

    public BrainSourceSectionHolder(LinearLayout card, ModelRefreshAction syncFromServerIfUntouched) {
        this.card = card;
        this.syncFromServerIfUntouched = syncFromServerIfUntouched;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof BrainSourceSectionHolder other)) return false;
        // Both fields are dereferenced without null checks, so a null card or action throws here.
        return card.equals(other.card) && syncFromServerIfUntouched.equals(other.syncFromServerIfUntouched);
    }

    @Override
    public int hashCode() {
        // The hash folds in the card first and then the action (31 × card hash + action hash),
        // using the same two fields that equals compares.
        int result = card.hashCode();
        result = 31 * result + syncFromServerIfUntouched.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "BrainSourceSectionHolder(card=" + card + ", syncFromServerIfUntouched=" + syncFromServerIfUntouched + ")";
    }
}
