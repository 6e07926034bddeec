/*
 * Keeps the composer capsule in step with the text field by reacting after each edit; the before
 * and during callbacks do nothing.
 */
package app.ui2;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.cysarel.MainActivity;

public final class ComposerTextWatcher implements TextWatcher {
    public final EditText input;
    public final MainActivity activity;

    public ComposerTextWatcher(MainActivity activity, EditText input) { this.activity = activity; this.input = input; }

    @Override
    public final void afterTextChanged(Editable editable) {
        boolean nextSendReady = activity.hasSendableComposerContent();
        int lines = input.getLineCount();
        // A resync runs only when send readiness or line count changed, so typing within one line
        // with unchanged readiness does no work; lastSendReadyState is compared as a boxed
        // Boolean, so a null stored value always counts as changed.
        if (!Boolean.valueOf(nextSendReady).equals(activity.lastSendReadyState) || lines != activity.lastComposerTextLineCount) {
            activity.lastComposerTextLineCount = lines;
            activity.syncUnifiedCapsuleComposerState();
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence text, int start, int count, int after) {}

    @Override
    public final void onTextChanged(CharSequence text, int start, int before, int count) {}
}
