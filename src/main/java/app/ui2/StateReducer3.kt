/*
 * Reducer with two modes, with its arguments untyped and cast per mode. Mode 0 returns a
 * DaniUiSnapshot switched to the conversation id in query, moving pending uploads and unsent
 * messages over and clearing that conversation's unread count. Other modes post a
 * DialogUpdateRunnable for the given progress to the UI thread and return Unit.
 */
package app.ui2

import android.app.Dialog
import android.widget.TextView
import com.cysarel.MainActivity
import java.io.Serializable
import kotlin.jvm.internal.Ref

class StateReducer3(
    val base: Any?,
    val query: Serializable?,
    val keyword: Any?,
    val suffix: Any?,
    val mode: Int
) : (Any?) -> Any? {
        override operator fun invoke(o: Any?): Any? = when (mode) {
            0 -> run {
                val s = o as DaniUiSnapshot
                val q = query as String
                // Unsent messages from the previous or unassigned conversation move to the selected one
                val matching = (s.messages as Iterable<DaniMessage>).filter { it.id < 0 && (it.cid == (keyword as String) || it.cid == (suffix as String) || it.cid.isEmpty() || it.cid == q) }.map { it.copy(cid = q) }
                // Applied to the list from base, not s.messages, this appends matching messages
                // whose id is not yet present, keeping the first per id: base ids [-1, 5] plus
                // matching ids [-1, -2] give [-1, 5, -2].
                fun List<DaniMessage>.withInjected(): List<DaniMessage> {
                    if (matching.isEmpty()) return this
                    val seen = HashSet<Int>(); forEach { seen.add(it.id) }
                    val out = ArrayList<DaniMessage>(size + matching.size); out.addAll(this)
                    for (m in matching) if (seen.add(m.id)) out.add(m)
                    return out
                }
                // Only the selected conversation is marked active, with its unread count reset to
                // 0; the snapshot title falls back to its title, or empty, when the session title
                // is empty.
                val conversations = s.conversations.map { item -> item.copy(active = item.cid == q, unreadCount = if (item.cid == q) 0 else item.unreadCount) }
                // Negative unread counts add nothing to unreadTotal. Uploads from the previous or
                // unassigned conversation follow the selection.
                s.copy(
                    activeCid = q,
                    activeConvTitle = AssistantSession.activeConversationTitle.ifEmpty { conversations.firstOrNull { it.cid == q }?.title.orEmpty() },
                    conversations = conversations,
                    unreadTotal = conversations.sumOf { item -> if (item.cid == q) 0 else item.unreadCount.coerceAtLeast(0) },
                    pendingUploads = (s.pendingUploads as List<PendingMediaUpload>).map { upload ->
                        if (upload.cid == (keyword as String) || upload.cid == (suffix as String) || upload.cid.isEmpty()) upload.copy(cid = q) else upload
                    },
                    messages = (base as List<DaniMessage>).withInjected()
                )
            }
            else -> {
                // Here base is the activity, and query, keyword and suffix are the ref, dialog and
                // text view, all forwarded with mode 2.
                val progress = (o as Number).toInt()
                val activity = base as MainActivity
                activity.runOnUiThread(DialogUpdateRunnable(query as Ref.ObjectRef<*>, keyword as Dialog, activity, suffix as TextView, progress, 2))
                Unit
            }
        }
    }
