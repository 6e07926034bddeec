/*
 * Sends a pin or unpin of one conversation to the server and then reconciles the local pinned
 * list. The pin request sequence is read right after a successful reply and compared with
 * expectedSeq, so only the newest request writes local state.
 */
package app.ui2;

import android.content.Context;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import kotlin.collections.CollectionsKt;

public final class ConversationFetchTask implements Runnable {
    public final Object pinnedIds;

    public final Context context;

    public final String cid;

    public final long expectedSeq;

    public final boolean pinned;

    public final Set expectedIds;

    /**
     * Argument order differs from the fields: pinned is the pin flag, expectedSeq the expected
     * sequence, and expectedIds the expected id set.
     */
    public ConversationFetchTask( Context context, List pinnedIds, String cid, boolean pinned, long expectedSeq, Set expectedIds) {
        this.context = context;
        this.pinnedIds = pinnedIds;
        this.cid = cid;
        this.pinned = pinned;
        this.expectedSeq = expectedSeq;
        this.expectedIds = expectedIds;
    }

    @Override
    public final void run() {
        boolean nextPinned = pinned;
        Object lookupIds = pinnedIds;
        String entryId = cid;
        Set expectedIds = this.expectedIds;
        JSONObject resp;
        long seq;
        // A null response, ok false or any thrown error ends the task here, leaving the dirty flag
        // and local list untouched and skipping the sync.
        try {
            resp = ApiClient.setPinnedConversations(context, (List) lookupIds, entryId, nextPinned);
            if (resp == null) {
                return;
            }
            if (!resp.optBoolean("ok", false)) {
                return;
            }
            seq = AssistantSession.pinRequestSeq.get();
        } catch (Throwable ignored) {
            return;
        }
        try {
            // A mismatch means a newer pin request began after this one, so this reply changes
            // nothing locally; only the sync below still runs.
            if (seq == expectedSeq) {
                PairingStore.setPinnedSyncDirty(context, false);
                List confirmed = ApiClient.pinnedCids(resp);
                if (confirmed != null) {
                    // Confirmed ids are saved and published only if they match the expected set
                    // exactly, order ignored: [a, b] against {b, a} passes, [a] does not.
                    if (CollectionsKt.toSet(confirmed).equals(expectedIds)) {
                        PairingStore.savePinnedConversationIds(confirmed, context);
                        VoiceStateStore.updateState(new MainLambda(confirmed, expectedIds, 2));
                    }
                }
            }
            // Runs after every successful reply, whether or not the sequence matched.
            AssistantSession.syncConversations(context, true);
        } catch (Throwable ignored) {
        }
    }
}
