package app.ui2

import android.os.SystemClock
import kotlin.jvm.internal.Ref

/**
 * Shows the progress of upload [localId] on its row. The client reports rising percents only;
 * [lastPercent] and [lastAt] keep the last one shown and when.
 */
class UploadProgressListener(
    private val lastPercent: Ref.IntRef,
    private val lastAt: Ref.LongRef,
    private val localId: String,
) : (Int) -> Unit {
    override fun invoke(pct: Int) {
        if (pct <= lastPercent.element) return
        lastPercent.element = pct
        lastAt.element = SystemClock.elapsedRealtime()
        VoiceStateStore.updateState(StateTransform2(localId, pct, 1))
    }
}
