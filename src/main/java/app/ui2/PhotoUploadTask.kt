/*
 * Runs one of three jobs, picked by the stage number the private constructor stores. Each public
 * constructor packs its arguments into the same untyped slots in its own order, and the matching
 * method casts them back. Stage 0 posts staged images to the server, caches them, applies the
 * reply and always clears the pending-upload entry. Stage 1 rotates, crops and optionally marks up
 * a bitmap into a JPEG plus a small preview, then posts a stage 2 task to the main looper. Stage 2
 * writes that output into the crop holder's CaptureResult, or reports failure.
 */
package app.ui2

import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import android.widget.Toast
import com.cysarel.MainActivity
import kotlin.math.roundToInt
import java.io.ByteArrayOutputStream
import kotlin.jvm.internal.Ref

/**
 * Stage 0 uploads staged photos, stage 1 rotates, crops and annotates a photo off the main thread,
 * stage 2 applies that result on the main thread.
 */
class PhotoUploadTask private constructor(
    private val stage: Int,
    private val primary: Any?,
    private val payload: Any?,
    private val extra: Any?,
    private val listener: Any?,
    private val target: Any?,
    private val view: Any?,
    private val rotation: Int,
    private val bitmaps: ArrayList<*>,
    private val dialog: Any?
) : Runnable {
    /**
     * Stage 0 uploads and stage 1 crops; every other stage value, in practice 2, applies the crop
     * result.
     */
    override fun run() = when (stage) {
        0 -> uploadPhotos()
        1 -> cropPhoto()
        else -> showCropResult()
    }

    /**
     * The upload constructor reuses slots. The generation goes in the rotation slot and the
     * upload's local id in the dialog slot, so uploadPhotos reads them back from those fields.
     */
    constructor(
        context: Context,
        files: List<*>,
        captionText: String,
        quote: DaniQuotedReply?,
        targetCid: String,
        token: ConnectionCanceller,
        generation: Int,
        bitmaps: ArrayList<*>,
        localId: String
    ) : this(0, context, files, captionText, quote, targetCid, token, generation, bitmaps, localId)

    /**
     * Slot order here is bitmap→primary, crop→payload, activity→extra, holder→target, and
     * cropPhoto casts in that same order, so reordering either side breaks the casts.
     */
    constructor(
        bitmap: Bitmap,
        rotation: Int,
        crop: RectF,
        bitmaps: ArrayList<*>,
        activity: MainActivity,
        holder: CropTarget,
        dialog: Dialog,
        listener: Ref.BooleanRef,
        view: TextView
    ) : this(1, bitmap, crop, activity, listener, holder, view, rotation, bitmaps, dialog)

    /**
     * Slots differ from the stage 1 constructor: result goes to payload, holder to extra and crop
     * to target, which is what showCropResult reads.
     */
    constructor(
        activity: MainActivity,
        result: Pair<ByteArray, Bitmap>?,
        holder: CropTarget,
        rotation: Int,
        crop: RectF,
        bitmaps: ArrayList<*>,
        dialog: Dialog,
        listener: Ref.BooleanRef,
        view: TextView
    ) : this(2, activity, result, holder, listener, crop, view, rotation, bitmaps, dialog)

    /**
     * The network call runs synchronously on the calling thread, so this must not run on the main
     * looper.
     */
    private fun uploadPhotos() {
        val context = primary as Context
        val files = payload as List<*>
        val caption = extra as String
        val quote = listener as DaniQuotedReply?
        val targetCid = target as String
        val token = view as ConnectionCanceller
        val generation = rotation
        val localId = dialog as String
        // The last reported percentage starts at -1 and is handed to the progress listener by
        // reference.
        val lastPercent = Ref.IntRef()
        lastPercent.element = -1
        try {
            val playOnPc = PairingStore.isPlayOnPc(context)
            val progress = UploadProgressListener(lastPercent, Ref.LongRef(), localId)
            val response = ApiClient.postImages(context, files, caption, null, playOnPc, quote, targetCid, token, progress)
            // A cancelled token or a newer upload generation means this reply is stale; it is not
            // applied, and only the state store is updated for this local id.
            if (token.cancelFlag().get() || AssistantSession.uploadGeneration.get() != generation) {
                VoiceStateStore.updateState(StateReducer2(localId, 7))
            } else if (response != null && response.optBoolean("ok", true) && !response.optBoolean("auth_error", false)) {
                val list = ArrayList<String>()
                run {
                    val array = response.optJSONArray("image_ids")
                    if (array != null) {
                        val length = array.length()
                        for (index in 0 until length) {
                            val id = array.optString(index, "").trim()
                            // Blank and repeated ids are dropped, so ["a", " a ", "", "b"] gives
                            // [a, b].
                            if (id.length > 0 && !list.contains(id)) {
                                list.add(id)
                            }
                        }
                    }
                }
                val singleId = response.optString("image_id", "").trim()
                // The single "image_id" field is used only when the array produced no ids.
                if (singleId.length > 0 && list.isEmpty()) {
                    list.add(singleId)
                }
                // Ids pair with files and bitmaps by position; ids past the end of files find no
                // bytes and nothing is cached for them.
                for ((index, imageId) in list.withIndex()) {
                    val bytes = files.getOrNull(index) as ByteArray?
                    if (bytes != null) {
                        MediaCache.saveImage(context, imageId, bytes, bitmaps.getOrNull(index) as Bitmap?)
                    }
                }
                val cid = AssistantSession.resolveConversationId(context, localId, targetCid, false, caption, response, quote)
                // Without "messages" or "recent_tts_ids" the reply is applied as partial first,
                // and a full apply is attempted further down.
                val hasHistory = response.has("messages") || response.has("recent_tts_ids")
                AssistantSession.applyResponse(context, response, isPartial = !hasHistory)
                AssistantSession.refreshUi()
                AssistantSession.persistState()
                // State is polled only when no conversation is active or the active one is this
                // upload's conversation.
                if (AssistantSession.activeConversationId.length == 0 || AssistantSession.activeConversationId == cid) {
                    val state = ApiClient.pollState(context, 0, 0, cid, null)
                    // Both branches re-check the generation so a newer upload started during the
                    // poll wins; the second branch falls back to applying the original reply in
                    // full.
                    if (state != null && AssistantSession.uploadGeneration.get() == generation) {
                        AssistantSession.applyResponse(context, state)
                    } else if (!hasHistory && AssistantSession.uploadGeneration.get() == generation) {
                        AssistantSession.applyResponse(context, response, isPartial = false)
                    }
                }
            } else {
                // The failure text is localized when an app context exists, otherwise English is
                // used.
                val appContext = Localizer.appContext
                AssistantSession.markUploadFailed(
                    localId,
                    if (appContext != null) Localizer.localize(
                        appContext, "Gửi thất bại — Chạm để xóa", "Upload failed — Tap to remove"
                    ) else "Upload failed — Tap to remove"
                )
            }
        } finally {
            // Runs after success, staleness, failure or an exception alike, so the pending entry
            // and the finished-upload callback are never skipped.
            AssistantSession.pendingUploads.remove(localId, token)
            AssistantSession.onUploadFinished(context)
            AssistantSession.persistState()
        }
    }

    /**
     * Any failure leaves result null, and stage 2 is posted either way so the UI always hears
     * back.
     */
    private fun cropPhoto() {
        val source = primary as Bitmap
        val crop = payload as RectF
        val activity = extra as MainActivity
        val holder = target as CropTarget
        val cropDialog = dialog as Dialog
        val busy = listener as Ref.BooleanRef
        val label = view as TextView
        var result: Pair<ByteArray, Bitmap>? = null
        // A recycled or empty source skips all work and yields a null result.
        if (!source.isRecycled && source.width > 0 && source.height > 0) {
            try {
                val argb = Bitmap.Config.ARGB_8888
                // Works on ARGB_8888; when conversion is needed but the copy returns null, the
                // original source is used.
                val bitmap: Bitmap = if (source.config == argb) source else (source.copy(argb, false) ?: source)
                // Normalizes any angle to 0..359, e.g. -90 becomes 270 and 450 becomes 90.
                val degrees = (rotation % 360 + 360) % 360
                val rotated: Bitmap = if (degrees != 0) {
                    val matrix = Matrix()
                    matrix.postRotate(degrees.toFloat())
                    Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                } else bitmap
                // Intermediate bitmaps are recycled only when they are not the caller's source, a
                // rule repeated after each step below.
                if (rotated != bitmap && bitmap != source) {
                    try {
                        bitmap.recycle()
                    } catch (_: Throwable) {
                    }
                }
                var width = rotated.width
                if (width < 1) {
                    width = 1
                }
                var height = rotated.height
                if (height < 1) {
                    height = 1
                }
                // Crop rect is in normalized 0..1 coordinates
                val left = crop.left.coerceIn(0.0f, 0.96f)
                val top = crop.top.coerceIn(0.0f, 0.96f)
                // Edges are clamped so the crop spans at least 0.04 on each axis, e.g. left 0.98
                // becomes 0.96 and right is forced to at least 1.0.
                val right = crop.right.coerceIn(0.04f + left, 1.0f)
                val bottom = crop.bottom.coerceIn(0.04f + top, 1.0f)
                val widthF = width.toFloat()
                // Fractions become pixels within bounds: width 1000, left 0.25, right 0.75 gives x
                // 250 and cropWidth 500, and cropWidth never passes width - x.
                val x = (left * widthF).roundToInt().coerceIn(0, width - 1)
                val heightF = height.toFloat()
                val y = (top * heightF).roundToInt().coerceIn(0, height - 1)
                val cropWidth = (widthF * (right - left)).roundToInt().coerceIn(1, width - x)
                val cropHeight = (heightF * (bottom - top)).roundToInt().coerceIn(1, height - y)
                var max = Math.max(cropWidth, cropHeight)
                if (max < 1) {
                    max = 1
                }
                val matrix = Matrix()
                // Caps the long side at 1600 pixels: a 2000x1000 crop scales by 0.8 to 1600x800.
                var cropped: Bitmap = if (max > 1600) {
                    val scale = 1600.0f / max
                    matrix.postScale(scale, scale)
                    Bitmap.createBitmap(rotated, x, y, cropWidth, cropHeight, matrix, true)
                } else if (x == 0 && y == 0 && cropWidth == width && cropHeight == height) rotated
                else Bitmap.createBitmap(rotated, x, y, cropWidth, cropHeight)
                if (cropped != rotated && rotated != source) {
                    try {
                        rotated.recycle()
                    } catch (_: Throwable) {
                    }
                }
                // Markup is drawn only when the list is non-empty; its items are treated as
                // MarkupItem.
                if (bitmaps.isNotEmpty()) {
                    // Canvas needs a mutable bitmap, and drawing must not touch the caller's
                    // source, so an immutable crop or the source itself is copied first.
                    val marked: Bitmap = if (!cropped.isMutable || cropped == source) cropped.copy(
                        Bitmap.Config.ARGB_8888, true
                    ) ?: cropped else cropped
                    if (marked != cropped && cropped != source) {
                        try {
                            cropped.recycle()
                        } catch (_: Throwable) {
                        }
                    }
                    if (marked.isMutable) {
                        val markedWidth = marked.width.toFloat().coerceAtLeast(1.0f)
                        val markedHeight = marked.height.toFloat().coerceAtLeast(1.0f)
                        val spanX = (right - left).coerceAtLeast(0.01f)
                        val spanY = (bottom - top).coerceAtLeast(0.01f)
                        // The stroke follows the full-image size implied by the crop span: 800 px
                        // wide at span 0.5 gives 1600 × 0.0052 ≈ 8.3, kept between 3 and 14.
                        val strokeWidth = (Math.max(markedWidth / spanX, markedHeight / spanY) * 0.0052f).coerceIn(3.0f, 14.0f)
                        val canvas = Canvas(marked)
                        MediaCache.drawMarkup(
                            canvas, bitmaps as List<MarkupItem>, strokeWidth,
                            ScaleMapper(left, spanX, markedWidth, 0), ScaleMapper(top, spanY, markedHeight, 1)
                        )
                    }
                    cropped = marked
                }
                val stream = ByteArrayOutputStream(98304)
                // Quality 86 already lies in 50..95, so it stays 86.
                if (cropped.compress(Bitmap.CompressFormat.JPEG, 86.coerceIn(50, 95), stream)) {
                    val jpeg = stream.toByteArray()
                    var longSide = Math.max(cropped.width, cropped.height)
                    if (longSide < 1) {
                        longSide = 1
                    }
                    // The preview long side is capped at 240: 1600x800 scales by 0.15 to 240x120,
                    // and each side is at least 1.
                    val preview: Bitmap = if (longSide > 240) {
                        val scale = 240.0f / longSide
                        var previewWidth = (cropped.width * scale).roundToInt()
                        if (previewWidth < 1) previewWidth = 1
                        var previewHeight = (cropped.height * scale).roundToInt()
                        if (previewHeight < 1) previewHeight = 1
                        Bitmap.createScaledBitmap(cropped, previewWidth, previewHeight, true)
                    } else if (cropped == source) cropped.copy(Bitmap.Config.ARGB_8888, false) ?: cropped
                    else cropped
                    if (preview != cropped && cropped != source) {
                        try {
                            cropped.recycle()
                        } catch (_: Throwable) {
                        }
                    }
                    result = Pair(jpeg, preview)
                } else {
                    // A failed compress leaves result null and frees the crop unless it is the
                    // source.
                    if (cropped != source) {
                        cropped.recycle()
                    }
                }
            } catch (_: Throwable) {
                // Any error during processing, including out-of-memory, becomes a null result.
                result = null
            }
        }
        // The result is delivered on the main looper because it touches views and the activity.
        Handler(Looper.getMainLooper())
            .post(PhotoUploadTask(activity, result, holder, rotation, crop, bitmaps, cropDialog, busy, label))
    }

    private fun showCropResult() {
        val activity = primary as MainActivity
        val holder = extra as CropTarget
        val crop = target as RectF
        val cropDialog = dialog as Dialog
        val busy = listener as Ref.BooleanRef
        val label = view as TextView
        // A finishing or destroyed activity drops the result, and the busy flag stays set.
        if (activity.isFinishing || activity.isDestroyed) return
        val result = payload as Pair<ByteArray, Bitmap>?
        if (result == null) {
            busy.element = false
            label.alpha = 1.0f
            val appContext = Localizer.appContext
            Toast.makeText(
                activity,
                if (appContext != null) Localizer.localize(
                    appContext, "Không thể xử lý ảnh này.", "Unable to process this image."
                ) else "Unable to process this image.",
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        // The holder's state must be a CaptureResult; the markup list is stored as its detections
        // along with the rotation and crop.
        val captureResult = holder.state as CaptureResult
        captureResult.finalJpegBytes = result.first
        captureResult.previewBitmap = result.second
        captureResult.rotationDegrees = rotation
        captureResult.cropRect = crop
        captureResult.detections = bitmaps
        val owner = holder.owner as MainActivity
        // The staged photo strip is rebuilt before the composer state is synced.
        owner.rebuildStagedPhotosStripUi()
        owner.syncUnifiedCapsuleComposerState()
        // Errors from dismissing the dialog are ignored so they cannot undo the saved result.
        try {
            cropDialog.dismiss()
        } catch (_: Throwable) {
        }
    }
}
