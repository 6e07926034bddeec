package app.ui2

import android.content.Context

/**
 * Caches the snapshot's conversation, so the next start shows it before the first poll answers.
 */
object ChatHistorySaver {
    fun save(context: Context, s: DaniUiSnapshot) = PairingStore.saveChatHistory(context, s.activeCid, s.messages)
}
