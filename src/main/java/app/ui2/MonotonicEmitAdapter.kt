/*
 * Kinds 0 and 1 go to reportProgressValue and any other kind goes to reportVideoProgress, with
 * target, counter and emitter passed unchanged.
 */
package app.ui2

import kotlin.jvm.internal.Ref

/** Forwards an Int progress value to ApiClient's monotonic emitters. */
class MonotonicEmitAdapter(val target: Any, val counter: Ref.IntRef, val emitter: (Int) -> Unit, val kind: Int) : (Any?) -> Unit {
  override fun invoke(any: Any?) {
    // Truncates, so 42.9 becomes 42.
    val pct = (any as Number).toInt()
    when (kind) {
        0, 1 -> ApiClient.reportProgressValue(target, counter, emitter, pct)
        else -> ApiClient.reportVideoProgress(target, counter, emitter, pct)
    }
  }
}
