package app.ui2;

import android.content.Context;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import kotlin.collections.CollectionsKt;

/**
 * Pins or unpins conversations on the server, then stores the confirmed list if nothing newer has
 * started.
 */
public final class ConversationFetchTask implements Runnable {
    public final Object ids;

    public final Context id;

    public final String viewModel;

    public final long presenter;

    public final boolean callback;

    public final Set expectedIds;

    /**
     * Argument order differs from the fields: callback is the pin flag, presenter the expected
     * sequence, and onSuccess the expected id set.
     */
    public ConversationFetchTask( Context id, List ids, String viewModel, boolean callback, long presenter, Set onSuccess) {
        this.id = id;
        this.ids = ids;
        this.viewModel = viewModel;
        this.callback = callback;
        this.presenter = presenter;
        this.expectedIds = onSuccess;
    }

    @Override
    public final void run() {
        boolean nextPinned = callback;
        Context context = id;
        Object lookupIds = ids;
        String entryId = viewModel;
        Set expectedIds = this.expectedIds;
        JSONObject resp;
        long seq;
        try {
            resp = ApiClient.setPinnedConversations(context, (List) lookupIds, entryId, nextPinned);
            // A null or failed response returns early and skips the refresh below.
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
            // The result is applied only if no newer sequence started during the request.
            if (seq == presenter) {
                PairingStore.setPinnedSyncDirty(context, false);
                List confirmed = ApiClient.pinnedCids(resp);
                if (confirmed != null) {
                    // The server's list is saved only if it holds exactly the expected ids.
                    if (CollectionsKt.toSet(confirmed).equals(expectedIds)) {
                        PairingStore.savePinnedConversationIds(confirmed, context);
                        VoiceStateStore.updateState(new MainLambda(confirmed, expectedIds, 2));
                    }
                }
            }
            // The refresh runs even when the sequence no longer matched.
            AssistantSession.syncConversations(context, true);
        } catch (Throwable ignored) {
        }
    }
}
