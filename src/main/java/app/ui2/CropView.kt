package app.ui2

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import com.cysarel.MainActivity
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * The photo editor's canvas: the staged photo turned by [rotationDegrees], the crop frame
 * [cropRect] and the marks [strokes]. Everything is kept normalised 0..1 over the turned photo,
 * the way PhotoUploadTask applies it to the full-size bitmap when the editor is done.
 *
 * In [mode] CROP a drag moves the frame's corner, edge ([handle]) or the whole frame; in the
 * other modes a drag draws a mark in [penColor], collected in [pendingPoints] while [drawing].
 */
class CropView(activity: MainActivity, private val bitmap: Bitmap) : View(activity) {
    var mode: AnnotationTool = AnnotationTool.CROP
    var handle: CropHandle = CropHandle.NONE
    var drawing = false
    var penColor: Int = ShapeTools.shapeColors[0]
    var rotationDegrees = 0
    val cropRect = RectF(0f, 0f, 1f, 1f)
    val strokes: MutableList<MarkupItem> = ArrayList()
    val pendingPoints: MutableList<NormPoint> = ArrayList()
    /** Told when a mark was added, so the undo and clear buttons follow (LatchTask). */
    var onStrokesChanged: (() -> Unit)? = null

    /** Where the turned photo is drawn, in view pixels. */
    private val imageRect = RectF()
    private val imageMatrix = Matrix()
    private val startRect = RectF()
    private var downX = 0f
    private var downY = 0f
    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val dimPaint = Paint().apply { color = 0x99000000.toInt() }
    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = ShapeTools.dpToFloat(activity, 1.5f)
    }
    private val knobPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeCap = Paint.Cap.ROUND
        strokeWidth = ShapeTools.dpToFloat(activity, 4f)
    }

    private fun layoutImage() {
        val turned = (rotationDegrees / 90) % 2 != 0
        val bw = (if (turned) bitmap.height else bitmap.width).coerceAtLeast(1).toFloat()
        val bh = (if (turned) bitmap.width else bitmap.height).coerceAtLeast(1).toFloat()
        val pad = ShapeTools.dpToFloat(context, 18f)
        val scale = min((width - 2 * pad) / bw, (height - 2 * pad) / bh).coerceAtLeast(0.01f)
        val w = bw * scale
        val h = bh * scale
        imageRect.set((width - w) / 2f, (height - h) / 2f, (width + w) / 2f, (height + h) / 2f)
        imageMatrix.reset()
        imageMatrix.postTranslate(-bitmap.width / 2f, -bitmap.height / 2f)
        imageMatrix.postRotate(rotationDegrees.toFloat())
        imageMatrix.postScale(scale, scale)
        imageMatrix.postTranslate(imageRect.centerX(), imageRect.centerY())
    }

    private fun viewX(x: Float) = imageRect.left + x * imageRect.width()

    private fun viewY(y: Float) = imageRect.top + y * imageRect.height()

    override fun onDraw(canvas: Canvas) {
        if (width <= 0 || height <= 0 || bitmap.isRecycled) return
        layoutImage()
        canvas.drawBitmap(bitmap, imageMatrix, bitmapPaint)
        // The mark being drawn shows on top of the finished ones, with the width the encode uses.
        val marks = if (drawing && pendingPoints.isNotEmpty()) strokes + MarkupItem(mode, penColor, ArrayList(pendingPoints)) else strokes
        val lineWidth = (max(imageRect.width(), imageRect.height()) * 0.0052f).coerceIn(3f, 14f)
        MediaCache.drawMarkup(canvas, marks, lineWidth, ::viewX, ::viewY)
        // Outside the crop is dimmed; the frame and its corners show while cropping.
        val l = viewX(cropRect.left)
        val t = viewY(cropRect.top)
        val r = viewX(cropRect.right)
        val b = viewY(cropRect.bottom)
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, t, dimPaint)
        canvas.drawRect(imageRect.left, b, imageRect.right, imageRect.bottom, dimPaint)
        canvas.drawRect(imageRect.left, t, l, b, dimPaint)
        canvas.drawRect(r, t, imageRect.right, b, dimPaint)
        if (mode == AnnotationTool.CROP) {
            canvas.drawRect(l, t, r, b, framePaint)
            val k = ShapeTools.dpToFloat(context, 14f)
            for ((x, y) in listOf(l to t, r to t, l to b, r to b)) {
                val dx = if (x == l) k else -k
                val dy = if (y == t) k else -k
                canvas.drawLine(x, y, x + dx, y, knobPaint)
                canvas.drawLine(x, y, x, y + dy, knobPaint)
            }
        }
    }

    /** The part of the frame under (x, y) in view pixels: a corner, an edge, inside, or none. */
    private fun pickHandle(x: Float, y: Float): CropHandle {
        val slop = ShapeTools.dpToFloat(context, 24f)
        val l = viewX(cropRect.left)
        val t = viewY(cropRect.top)
        val r = viewX(cropRect.right)
        val b = viewY(cropRect.bottom)
        val nearL = abs(x - l) < slop
        val nearR = abs(x - r) < slop
        val nearT = abs(y - t) < slop
        val nearB = abs(y - b) < slop
        val inX = x > l - slop && x < r + slop
        val inY = y > t - slop && y < b + slop
        return when {
            nearL && nearT -> CropHandle.TL
            nearR && nearT -> CropHandle.TR
            nearL && nearB -> CropHandle.BL
            nearR && nearB -> CropHandle.BR
            nearL && inY -> CropHandle.LEFT
            nearR && inY -> CropHandle.RIGHT
            nearT && inX -> CropHandle.TOP
            nearB && inX -> CropHandle.BOTTOM
            x > l && x < r && y > t && y < b -> CropHandle.PAN
            else -> CropHandle.NONE
        }
    }

    /** Moves the grabbed part by (dx, dy) from where the drag began; the frame keeps 10% a side. */
    private fun dragCrop(dx: Float, dy: Float) {
        val s = startRect
        val minSide = 0.1f
        var l = s.left
        var t = s.top
        var r = s.right
        var b = s.bottom
        when (handle) {
            CropHandle.PAN -> {
                val mx = dx.coerceIn(-s.left, 1f - s.right)
                val my = dy.coerceIn(-s.top, 1f - s.bottom)
                l += mx; r += mx; t += my; b += my
            }
            else -> {
                if (handle == CropHandle.TL || handle == CropHandle.BL || handle == CropHandle.LEFT) l = (s.left + dx).coerceIn(0f, s.right - minSide)
                if (handle == CropHandle.TR || handle == CropHandle.BR || handle == CropHandle.RIGHT) r = (s.right + dx).coerceIn(s.left + minSide, 1f)
                if (handle == CropHandle.TL || handle == CropHandle.TR || handle == CropHandle.TOP) t = (s.top + dy).coerceIn(0f, s.bottom - minSide)
                if (handle == CropHandle.BL || handle == CropHandle.BR || handle == CropHandle.BOTTOM) b = (s.bottom + dy).coerceIn(s.top + minSide, 1f)
            }
        }
        cropRect.set(l, t, r, b)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        layoutImage()
        if (imageRect.isEmpty) return false
        val p = NormPoint(
            ((event.x - imageRect.left) / imageRect.width()).coerceIn(0f, 1f),
            ((event.y - imageRect.top) / imageRect.height()).coerceIn(0f, 1f)
        )
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                parent?.requestDisallowInterceptTouchEvent(true)
                if (mode == AnnotationTool.CROP) {
                    handle = pickHandle(event.x, event.y)
                    startRect.set(cropRect)
                    downX = p.x
                    downY = p.y
                    return handle != CropHandle.NONE
                }
                drawing = true
                pendingPoints.clear()
                pendingPoints.add(p)
            }
            MotionEvent.ACTION_MOVE -> {
                if (mode == AnnotationTool.CROP) {
                    if (handle != CropHandle.NONE) dragCrop(p.x - downX, p.y - downY)
                } else if (drawing) {
                    // The pen keeps its path; a shape only its first point and the finger's.
                    if (mode == AnnotationTool.PEN || pendingPoints.size < 2) pendingPoints.add(p) else pendingPoints[1] = p
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                handle = CropHandle.NONE
                if (drawing) {
                    drawing = false
                    // A tap with the pen leaves a dot; a shape needs a drag.
                    if (event.actionMasked == MotionEvent.ACTION_UP && (mode == AnnotationTool.PEN || pendingPoints.size >= 2)) {
                        strokes.add(MarkupItem(mode, penColor, ArrayList(pendingPoints)))
                        onStrokesChanged?.invoke()
                    }
                    pendingPoints.clear()
                }
            }
        }
        invalidate()
        return true
    }
}
