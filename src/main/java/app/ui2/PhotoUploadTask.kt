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
    override fun run() = when (stage) {
        0 -> uploadPhotos()
        1 -> cropPhoto()
        else -> showCropResult()
    }

    /**
     * The upload constructor reuses slots. The generation goes in the rotation slot and the
     * conversation id in the dialog slot, so uploadPhotos reads them back from those fields.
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
        conversationId: String
    ) : this(0, context, files, captionText, quote, targetCid, token, generation, bitmaps, conversationId)

    /**
     * Stage 1 keeps the crop rect in payload and the activity in extra. Stage 2 keeps them in
     * target and primary, so every stage must cast each slot by its own layout.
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

    private fun uploadPhotos() {
        val e = primary as Context
        val f = payload as List<*>
        val g = extra as String
        val j = listener as DaniQuotedReply?
        val h = target as String
        val k = view as ConnectionCanceller
        val rotation = rotation
        val d = bitmaps
        val i = dialog as String
        val s = i
        val o_ = Ref.IntRef()
        o_.element = -1
        try {
            val z = PairingStore.isPlayOnPc(e)
            val j1 = UploadProgressListener(o_, Ref.LongRef(), i)
            val response = ApiClient.postImages(e, f, g, null, z, j, h, k, j1)
            // A result is dropped when the token was cancelled or the session generation moved on
            // after this task was built. The reducer then gets code 7 for this upload id instead
            // of applying the response.
            if (k.cancelFlag().get() || AssistantSession.uploadGeneration.get() != rotation) {
                VoiceStateStore.updateState(StateReducer2(s, 7))
            } else if (response != null && response.optBoolean("ok", true) && !response.optBoolean("auth_error", false)) {
                val list = ArrayList<String>()
                run {
                    val array = response.optJSONArray("image_ids")
                    if (array != null) {
                        val length = array.length()
                        for (i1 in 0 until length) {
                            val s1 = array.optString(i1, "")
                            val s2 = s1.trim()
                            // Blank and duplicate ids are skipped, so each server image id appears
                            // once, in response order.
                            if (s2.length > 0 && !list.contains(s2)) {
                                list.add(s2)
                            }
                        }
                    }
                }
                var s1 = response.optString("image_id", "")
                var s2 = s1.trim()
                // The single "image_id" field is a fallback used only when "image_ids" gave
                // nothing.
                if (s2.length > 0 && list.isEmpty()) {
                    list.add(s2)
                }
                val iterator = list.iterator()
                var i1 = 0
                while (iterator.hasNext()) {
                    val i2 = i1 + 1
                    val s3 = iterator.next()
                    run {
                        // The n-th server id is paired with the n-th staged bytes and bitmap, so
                        // the order of files and bitmaps must match the upload order.
                        val bs = f.getOrNull(i1) as ByteArray?
                        if (bs != null) {
                            MediaCache.saveImage(e, s3, bs, d.getOrNull(i1) as Bitmap?)
                        }
                    }
                    i1 = i2
                }
                val s3 = AssistantSession.resolveConversationId(e, s, h, false, g, response, j)
                val z1 = response.has("messages") || response.has("recent_tts_ids")
                AssistantSession.applyResponse(e, response, isPartial = !z1)
                AssistantSession.refreshUi()
                AssistantSession.persistState()
                // A poll happens only when no conversation is active or the active one is this
                // upload's conversation. Otherwise the user's current view is left alone.
                if (AssistantSession.activeConversationId.length == 0 || AssistantSession.activeConversationId == s3) {
                    val object1 = ApiClient.pollState(e, 0, 0, s3, null)
                    if (object1 != null && AssistantSession.uploadGeneration.get() == rotation) {
                        AssistantSession.applyResponse(e, object1)
                    } else if (!z1 && AssistantSession.uploadGeneration.get() == rotation) {
                        AssistantSession.applyResponse(e, response, isPartial = false)
                    }
                }
            } else {
                val ctx0 = Localizer.appContext
                AssistantSession.markUploadFailed(
                    s,
                    if (ctx0 != null) Localizer.localize(
                        ctx0, "Gửi thất bại — Chạm để xóa", "Upload failed — Tap to remove"
                    ) else "Upload failed — Tap to remove"
                )
            }
        } finally {
            // This runs on every path, including cancellation and exceptions, so the pending entry
            // for this id and token is always removed and listeners are told.
            AssistantSession.pendingUploads.remove(s, k)
            AssistantSession.onUploadFinished(e)
            AssistantSession.persistState()
        }
    }

    private fun cropPhoto() {
        val e = primary as Bitmap
        val f = payload as RectF
        val d = bitmaps
        val g = extra as MainActivity
        var h = target as CropTarget
        var i = dialog as Dialog
        val j = listener as Ref.BooleanRef
        val k = view as TextView
        var c = rotation
        val recycled = e.isRecycled
        var a_: Pair<ByteArray, Bitmap>? = null
        if (!recycled && e.width > 0 && e.height > 0) {
            var z = h
            var i1 = c
            var dialog = i
            try {
                z = h
                i1 = c
                dialog = i
                val config = e.config
                val config1 = Bitmap.Config.ARGB_8888
                var bitmap: Bitmap = if (config == config1) e else (e.copy(config1, false) ?: e)
                // Rotation is normalized into 0..359, so -90 becomes 270 and 450 becomes 90.
                val i2 = (c % 360 + 360) % 360
                var bitmap1: Bitmap = if (i2 != 0) {
                    val matrix = Matrix()
                    matrix.postRotate(i2.toFloat())
                    Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                } else bitmap
                // An intermediate is recycled only when it is neither the caller's bitmap nor the
                // bitmap still in use.
                if (bitmap1 != bitmap && bitmap != e) {
                    try {
                        bitmap.recycle()
                    } catch (e1: Throwable) {
                        z = h
                        i1 = c
                        dialog = i
                    }
                }
                var width = bitmap1.width
                if (width < 1) {
                    width = 1
                }
                var height = bitmap1.height
                if (height < 1) {
                    height = 1
                }
                // Crop rect is in normalized 0..1 coordinates
                val k1 = f.left.coerceIn(0.0f, 0.96f)
                val k2 = f.top.coerceIn(0.0f, 0.96f)
                val k3 = f.right.coerceIn(0.04f + k1, 1.0f)
                val k4 = f.bottom.coerceIn(0.04f + k2, 1.0f)
                val f1 = width.toFloat()
                // For a width of 1000, left 0.25 and right 0.75 give x=250 and w=500. The width is
                // bounded by width - x so the rect stays inside the bitmap.
                val l = (k1 * f1).roundToInt().coerceIn(0, width - 1)
                val f2 = height.toFloat()
                val l1 = (k2 * f2).roundToInt().coerceIn(0, height - 1)
                val l2 = (f1 * (k3 - k1)).roundToInt().coerceIn(1, width - l)
                val l3 = (f2 * (k4 - k2)).roundToInt().coerceIn(1, height - l1)
                var max = Math.max(l2, l3)
                if (max < 1) {
                    max = 1
                }
                val matrix = Matrix()
                // The longer side is capped at 1600 px. A 3200x2400 crop scales by 0.5 to
                // 1600x1200.
                var bitmap2: Bitmap = if (max > 1600) {
                    val f5 = 1600.0f / max
                    matrix.postScale(f5, f5)
                    Bitmap.createBitmap(bitmap1, l, l1, l2, l3, matrix, true)
                } else if (l == 0 && l1 == 0 && l2 == width && l3 == height) bitmap1
                else Bitmap.createBitmap(bitmap1, l, l1, l2, l3)
                if (bitmap2 != bitmap1 && bitmap1 != e) {
                    try {
                        bitmap1.recycle()
                    } catch (e1: Throwable) {
                        z = h
                        i1 = c
                        dialog = i
                    }
                }
                if (d.isNotEmpty()) {
                    // Strokes need a mutable bitmap that is not the caller's, so a copy is made
                    // when either condition fails.
                    var bitmap3: Bitmap = if (!bitmap2.isMutable || bitmap2 == e) bitmap2.copy(
                        Bitmap.Config.ARGB_8888, true
                    ) ?: bitmap2 else bitmap2
                    if (bitmap3 != bitmap2 && bitmap2 != e) {
                        try {
                            bitmap2.recycle()
                        } catch (e1: Throwable) {
                            z = h
                            i1 = c
                            dialog = i
                        }
                    }
                    if (bitmap3.isMutable) {
                        val f5 = bitmap3.width.toFloat().coerceAtLeast(1.0f)
                        val f6 = bitmap3.height.toFloat().coerceAtLeast(1.0f)
                        val f7 = (k3 - k1).coerceAtLeast(0.01f)
                        val f8 = (k4 - k2).coerceAtLeast(0.01f)
                        // Dividing by the crop span recovers the full-image size, so strokes look
                        // the same at any crop. A 1600 px crop at span 0.5 gives 3200*0.0052=16.6,
                        // which clamps to 14.
                        val k5 = (Math.max(f5 / f7, f6 / f8) * 0.0052f).coerceIn(3.0f, 14.0f)
                        val canvas = Canvas(bitmap3)
                        MediaCache.drawMarkup(
                            canvas, d as List<MarkupItem>, k5,
                            ScaleMapper(k1, f7, f5, 0), ScaleMapper(k2, f8, f6, 1)
                        )
                    }
                    bitmap2 = bitmap3
                }
                // The 96 KiB initial buffer only presizes the stream. The JPEG quality resolves to
                // 86.
                val stream = ByteArrayOutputStream(98304)
                if (bitmap2.compress(Bitmap.CompressFormat.JPEG, 86.coerceIn(50, 95), stream)) {
                    val bs = stream.toByteArray()
                    var max1 = Math.max(bitmap2.width, bitmap2.height)
                    if (max1 < 1) {
                        max1 = 1
                    }
                    // The preview's longer side is capped at 240 px, so 1600x1200 becomes 240x180.
                    val bitmap3: Bitmap = if (max1 > 240) {
                        val f5 = 240.0f / max1
                        var i3 = (bitmap2.width * f5).roundToInt()
                        if (i3 < 1) i3 = 1
                        var i4 = (bitmap2.height * f5).roundToInt()
                        if (i4 < 1) i4 = 1
                        Bitmap.createScaledBitmap(bitmap2, i3, i4, true)
                    } else if (bitmap2 == e) bitmap2.copy(Bitmap.Config.ARGB_8888, false) ?: bitmap2
                    else bitmap2
                    if (bitmap3 != bitmap2 && bitmap2 != e) {
                        try {
                            bitmap2.recycle()
                        } catch (e1: Throwable) {
                            z = h
                            i1 = c
                            dialog = i
                        }
                    }
                    a_ = Pair(bs, bitmap3)
                } else {
                    if (bitmap2 != e) {
                        bitmap2.recycle()
                    }
                }
            } catch (e1: Throwable) {
                // Any failure during processing yields a null result and no partial output.
                a_ = null
                h = z
                c = i1
                i = dialog
            }
        }
        // This always posts stage 2 to the main thread, even for a recycled or empty input or
        // after a failure. A null result there shows the error toast and resets the flag and
        // alpha.
        Handler(Looper.getMainLooper())
            .post(PhotoUploadTask(g, a_, h, c, f, d, i, j, k))
    }

    private fun showCropResult() {
        val e = primary as MainActivity
        val g = extra as CropTarget
        val h = target as RectF
        val d = bitmaps
        val i = dialog as Dialog
        val j = listener as Ref.BooleanRef
        val k = view as TextView
        // Nothing is applied once the activity is finishing or destroyed.
        if (e.isFinishing || e.isDestroyed) return
        val f = payload as Pair<ByteArray, Bitmap>?
        if (f == null) {
            j.element = false
            k.alpha = 1.0f
            val ctx0 = Localizer.appContext
            Toast.makeText(
                e,
                if (ctx0 != null) Localizer.localize(
                    ctx0, "Không thể xử lý ảnh này.", "Unable to process this image."
                ) else "Unable to process this image.",
                0
            ).show()
            return
        }
        val b = f.first
        val c = f.second
        val captureResult = g.state as CaptureResult
        captureResult.finalJpegBytes = b
        captureResult.previewBitmap = c
        // The raw rotation is stored, not the normalized 0..359 value.
        captureResult.rotationDegrees = rotation
        captureResult.cropRect = h
        captureResult.detections = d
        val d1 = g.owner as MainActivity
        d1.rebuildStagedPhotosStripUi()
        d1.syncUnifiedCapsuleComposerState()
        // Failures from dismissing the dialog are ignored.
        try {
            i.dismiss()
        } catch (e1: Throwable) {
        }
    }
}
