/*
 * Binds one pending media upload to a row with a circular progress view, an optional linear bar
 * and a status label. bind clamps the progress and updates the circular view only when its target
 * or error state changes. It then builds the status text from the failed, processing, file, video
 * or photo case. lastKey records the last bound item, status and file flag, so text colour and
 * click handling are reset only when those change.
 */
package app.ui2

import android.graphics.Color
import android.graphics.Paint
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

class UploadRowBinder(
    val root: FrameLayout,
    val progressView: CircularProgressView,
    val statusText: TextView,
    val progressBar: ProgressBar?,
    val stateHolder: ServiceCallbacks,
) {
    /**
     * Empty until the first bind, and every key contains a separator, so the first call always
     * applies colour and click handling.
     */
    var lastKey: String = ""

    fun bind(item: PendingMediaUpload, progressTextProvider: (Long) -> String) {
        val failed = item.status == "failed"
        // Clamps to 0..100, so 130 becomes 100 and -5 becomes 0.
        val rawPct = Math.max(0, Math.min(100, item.progressPct))
        val pct = Math.max(0, Math.min(100, rawPct)).toFloat()
        // While uploading, the circular target never moves backwards: a target of 60 stays 60 if
        // the item reports 40. A failed item uses its own value.
        val nextTarget = if (failed) pct else Math.max(progressView.targetProgress, pct)
        // Paints, text size and redraw are touched only when the target or error flag changes, so
        // repeated binds with the same progress skip this block.
        if (nextTarget != progressView.targetProgress || failed != progressView.isError) {
            progressView.targetProgress = nextTarget
            progressView.isError = failed
            progressView.arcPaint.color = if (failed) Color.parseColor("#FB7185") else Color.parseColor("#FB9E58")
            val textPaint: Paint = progressView.textPaint
            textPaint.color = if (failed) Color.parseColor("#FDA4AF") else Color.parseColor("#FAF5F2")
            textPaint.textSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                if (failed) 15.0f else 11.6f,
                progressView.resources.displayMetrics
            )
            progressView.postInvalidateOnAnimation()
        }
        progressBar?.let { bar ->
            bar.visibility = if (failed) View.GONE else View.VISIBLE
            // The bar gets the clamped raw value rather than the monotonic target, so it can go
            // down.
            bar.progress = rawPct
        }
        val statusLabel = if (failed) {
            val error = item.errorText.ifBlank {
                Localizer.appContext?.let { Localizer.text(it, "Lỗi tải lên · Chạm để đóng", "Upload error · Tap to dismiss") }
                    ?: "Upload error · Tap to dismiss"
            }
            error
        } else if (item.progressPct >= 96 || item.status == "processing") {
            Localizer.appContext?.let { Localizer.text(it, "Đang xử lý...", "Processing...") } ?: "Processing..."
        } else if (item.isFile) {
            // The provider formats the upload's size; an empty result drops the byte part from
            // the label.
            val bytes = progressTextProvider(item.totalBytes)
            if (bytes.isNotEmpty()) {
                Localizer.format("Đang gửi tệp · {0} · {1}%", "Sending file · {0} · {1}%", bytes, rawPct)
            } else {
                Localizer.format("Đang gửi tệp · {0}%", "Sending file · {0}%", rawPct)
            }
        } else if (item.isVideo) {
            val bytes = progressTextProvider(item.totalBytes)
            if (bytes.isNotEmpty()) {
                Localizer.format("Đang gửi video · {0}", "Sending video · {0}", bytes)
            } else {
                Localizer.appContext?.let { Localizer.text(it, "Đang gửi video", "Sending video") } ?: "Sending video"
            }
        } else {
            Localizer.appContext?.let { Localizer.text(it, "Đang gửi ảnh", "Sending photo") } ?: "Sending photo"
        }
        // An unchanged label is not reassigned.
        if ((statusText.text?.toString()) != statusLabel) {
            statusText.text = statusLabel
        }
        // Colour and click handling are re-applied only when the item or its status differs from
        // the last bound one, not on every bind.
        val key = item.localId + "|" + item.status + "|" + item.isFile
        if (lastKey != key) {
            lastKey = key
            // File rows take their colour from the app theme: dark or light when stored as such,
            // otherwise the system night mode decides.
            val color = if (failed) Color.parseColor("#FDA4AF")
            else if (item.isFile) {
                val mode = PairingStore.getAppThemeMode(root.context)
                val isDark = mode == "dark" ||
                    (mode != "light" && (root.context.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES)
                Color.parseColor(if (isDark) "#7DD3FC" else "#0369A1")
            }
            else Color.parseColor("#F5ECE8")
            statusText.setTextColor(color)
            // Failed rows clear the upload when tapped. Other rows drop the listener but stay
            // clickable.
            if (failed) root.setOnClickListener { AssistantSession.clearFailedUpload(item) }
            else { root.setOnClickListener(null); root.setClickable(true) }
        }
    }
}
