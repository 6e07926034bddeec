/*
 * Handles a long press on a session row by toggling that session's pin in SessionDrawer. Rows with
 * a blank id or the id "new" are ignored and left to other handlers. For real sessions it marks
 * the shared handled flag, gives haptic and visual feedback, toggles the pin after a short
 * press-in animation and shows a toast.
 */
package app.ui2

import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.Toast
import kotlin.jvm.internal.Ref

class SessionPinListener(
  private val owner: SessionRowHolder,
  private val handled: Ref.BooleanRef,
  private val host: SessionDrawer,
) : View.OnLongClickListener {
  override fun onLongClick(v: View): Boolean {
    val rowSessionId = owner.sessionId
    // Returning false here leaves the event unconsumed and the handled flag untouched.
    if (rowSessionId.isBlank() || rowSessionId == "new") return false
    // Other code holding the same BooleanRef can see that this touch was taken by a long press.
    handled.element = true
    try {
      v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
    } catch (_: Throwable) {
    }
    // The pin state is read before togglePin runs, so a pinned row gets the "Unpinned" toast and
    // vice versa.
    val isPinned = host.pinnedIds.contains(rowSessionId)
    val flashColor = if (host.isDark) 0x22FFFFFF else 0x160F172A
    owner.indicator.setColor(flashColor)
    // Cancelling first stops a running animation on the view from competing with this one.
    v.animate().cancel()
    v.animate()
      .scaleX(0.895f)
      .scaleY(0.895f)
      .translationY(3.8f * host.density)
      .setDuration(115L)
      .setInterpolator(AnimUtils.easeOutSoft)
      .withEndAction {
        host.togglePin(rowSessionId)
      }
      .start()
    // The previous toast is cancelled so repeated long presses replace the message instead of
    // queueing toasts. When appContext is null, the English text is used.
    host.toast?.cancel()
    host.toast = Toast.makeText(
      host.context,
      if (isPinned) {
        Localizer.appContext?.let { Localizer.localize(it, "Đã bỏ ghim", "Unpinned") } ?: "Unpinned"
      } else {
        Localizer.appContext?.let { Localizer.localize(it, "Đã ghim phiên", "Pinned session") } ?: "Pinned session"
      },
      Toast.LENGTH_SHORT,
    )
    host.toast?.show()
    return true
  }
}
