/*
 * Sends a wake request to the server with the play-on-PC setting and applies the reply to the
 * session.
 */
package app.ui2;

import android.content.Context;

import org.json.JSONObject;

public final class WakeRefreshTask implements Runnable {
    public final Context context;
    public final int generation;

    public WakeRefreshTask(Context context, int generation) { this.context = context; this.generation = generation; }

    @Override
    public final void run() {
        ApiClient api = ApiClient.INSTANCE;
        Context context = this.context;
        JSONObject snap = api.sendWake(context, "wake", PairingStore.isPlayOnPc(context));
        // The reply is dropped if wakeSequence has moved past this task's generation, so only the
        // latest wake's answer is applied.
        if (snap != null && AssistantSession.wakeSequence.get() == generation) {
            AssistantSession.applyResponse(context, snap, true);
        }
    }
}
