package app.ui2;

import android.app.KeyguardManager;

// Invokes the callback whether the keyguard dismiss succeeded or failed.
public final class DismissCallback extends KeyguardManager.KeyguardDismissCallback {
    public final AssistActionRunnable callback;

    public DismissCallback(AssistActionRunnable callback) {
        super();
        this.callback = callback;
    }

    /**
     * Failure and success run the same callback, so the callback cannot tell them apart.
     */
    @Override public final void onDismissError() { callback.invoke(); }
    @Override public final void onDismissSucceeded() { callback.invoke(); }
}
