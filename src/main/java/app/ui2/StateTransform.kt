/*
 * Bundles several small callbacks in one class, chosen by the constructor. The one-argument invoke
 * switches on variant: 0–3 and 7 return edited copies of a DaniUiSnapshot, 5 draws on a Canvas, 8
 * compares message ids, and other values turn their argument into a string. The stream and toggle
 * constructors serve the three- and two-argument invoke forms instead. A payload that does not
 * match its variant fails at the cast.
 */
package app.ui2

import android.graphics.Canvas

import com.cysarel.DaniVoiceService

import java.io.InputStream

import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

/** Small state updates and callbacks, selected by [variant]. */
class StateTransform : Lambda<Any?>, (Any?) -> Any?, (ByteArray, Int, Int) -> Any?, (ToggleRow, Boolean) -> Any? {
  /**
   * Set by each constructor; the stream and toggle constructors fix it at 4 and 6.
   */
  val variant: Int
  val payload: Any

  // Each constructor gives the arity a cast to a function type checks (MainLambda mode 5 casts
  // the toggle variant to a two-argument function).
  constructor(callback: ToggleCallback) : super(2) {
    payload = callback
    variant = 6
  }

  constructor(stream: InputStream) : super(3) {
    payload = stream
    variant = 4
  }

  constructor(x: Any, variantId: Int) : super(1) {
    payload = x
    variant = variantId
  }

  /** Reads from the wrapped InputStream into [dst]. */
  override fun invoke(dst: ByteArray, offset: Int, length: Int): Int {
    // Returns the count read, or -1 at end of stream, as InputStream.read does.
    return (payload as InputStream).read(dst, offset, length)
  }

  /**
   * The row argument is ignored; only checked reaches the callback.
   */
  override fun invoke(row: ToggleRow, checked: Boolean) {
    (payload as ToggleCallback).invoke(checked)
  }

  override fun invoke(o: Any?): Any? {
    when (variant) {
        0 -> {
            val prev = o as DaniUiSnapshot
            val messages = prev.messages
            val newMessages = ArrayList<DaniMessage>()
            for (msg in messages) {
                // The ref is read on each call, so the removed id is whatever the ref holds at
                // that moment, not when this object was built.
                if (msg.id != (payload as Ref.ObjectRef<*>).element)
                    newMessages.add(msg)
            }
            return prev.copy(messages = newMessages)
        }
        1 -> {
            val prev = o as DaniUiSnapshot
            val state = this.payload as List<DaniConversationItem>
            var resolvedId = prev.activeCid
            // An empty snapshot cid falls back to the session id; for example, "" with session id
            // "c7" resolves to "c7".
            if (resolvedId.isEmpty()) {
                resolvedId = AssistantSession.activeConversationId
            }
            var title = prev.activeConvTitle
            if (title.isEmpty()) {
                title = AssistantSession.activeConversationTitle
                if (title.isEmpty()) {
                    // Title order is snapshot, then session, then the matching conversation; the
                    // id "new" gets a fixed label, and no match gives an empty title.
                    if (resolvedId != "new") {
                        var found: DaniConversationItem? = null
                        for (i in state) {
                            if (i.cid == resolvedId) {
                                found = i
                                break
                            }
                        }
                        title = found?.title ?: ""
                    } else {
                        title = "Cuộc trò chuyện mới"
                    }
                }
            }
            val conversations: List<DaniConversationItem>
            // The payload list only fills an empty list; for example, when prev has 2 items and
            // the payload has 5, prev's 2 are kept.
            if (!prev.conversations.isEmpty() || state.isEmpty()) {
                conversations = prev.conversations
            } else {
                conversations = state
            }
            return prev.copy(
                activeCid = resolvedId,
                activeConvTitle = title,
                conversations = conversations
            )
        }
        2 -> {
            val prev = o as DaniUiSnapshot
            val enum = this.payload as SpeechAction
            // speechKind takes the enum's value, and subtitle is emptied as speaking begins.
            return prev.copy(
                state = "speaking",
                isSpeaking = true,
                speechKind = enum.value,
                subtitle = ""
            )
        }
        3 -> {
            val prev = o as DaniUiSnapshot
            val quotedReply = this.payload as DaniQuotedReply
            return prev.copy(quotedReply = quotedReply)
        }
        5 -> {
            val canvas = o as Canvas
            val renderer = this.payload as CanvasRenderer
            CanvasRenderer.draw(renderer, canvas)
            return Unit
        }
        7 -> {
            val prev = o as DaniUiSnapshot
            val service = this.payload as DaniVoiceService
            val notifyServiceEnabled = PairingStore.isVoiceNotifyServiceEnabled(service)
            val narrateIdeTasks = PairingStore.isNarrateIdeTasks(service)
            return prev.copy(
                serviceRunning = true,
                serviceEnabled = notifyServiceEnabled,
                speakerId = "Dani",
                narrateIdeTasks = narrateIdeTasks
            )
        }
        8 -> {
            val lhs = o as DaniMessage
            val rhs = this.payload as DaniMessage
            return lhs.id == rhs.id
        }
        else -> {
            // Returns "(this Collection)" only when o is the payload object itself; a null o gives
            // "null" through Kotlin's toString on a nullable value.
            return if (o === payload) "(this Collection)" else o.toString()
        }
    }
  }
}
