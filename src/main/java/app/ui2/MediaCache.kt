/*
 * Caches chat media on disk and in memory, and handles bitmap decoding, orientation correction,
 * downscaling, JPEG encoding and markup drawing. Each incoming id passes through sanitizeFileId
 * before it becomes a file name or a cache key, so store, find and load calls agree on the same
 * path and key. Stores move or copy into per-kind directories under the app cache directory, then
 * trim each directory to a fixed count of the newest files. Image loads try bitmapCache first,
 * then decode a sampled copy from disk and put it into the cache; async loads run on the shared
 * two-thread executor. Every bitmapCache get and put here happens inside
 * synchronized(bitmapCache).
 */
package app.ui2

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.media.ExifInterface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.view.View
import android.webkit.MimeTypeMap
import com.cysarel.MainActivity
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

object MediaCache {
    /**
     * Two-thread pool that loadImageAsync uses to run ImageLoadTask off the caller's thread.
     */
    @JvmField
    val executor: ExecutorService = Executors.newFixedThreadPool(2, NamedThreadFactory(4))

    /**
     * Shared across threads, so every access in this object is wrapped in synchronized on this
     * instance.
     */
    @JvmField
    val bitmapCache = BitmapCache(10 * 1024)

    /**
     * Handler bound to the main looper, for posting results back to the UI thread.
     */
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun applyRoundedOutline(view: View, radiusPx: Float) {
        // Setting clipToOutline as well is what makes the view's drawn content follow the rounded
        // outline, not only its shadow.
        view.outlineProvider = RoundRectOutline(radiusPx, 0)
        view.clipToOutline = true
    }

    /**
     * Draws a fixed 240 by 160 card: a solid background, a translucent ring of radius 28 at the
     * centre, and a filled triangle pointing right, with colors picked by dark.
     */
    @JvmStatic
    fun createPlaceholderBitmap(dark: Boolean): Bitmap {
        val width = 240
        val height = 160
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val bgColor = if (dark) Color.parseColor("#21171B") else Color.parseColor("#F1F5F9")
        canvas.drawColor(bgColor)

        val iconColor = if (dark) Color.parseColor("#FB9E58") else Color.parseColor("#EA580C")

        val circleStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 3f
            // Alpha 140 of 255 keeps the ring at about 55 percent opacity, so it reads as softer
            // than the solid arrow.
            color = Color.argb(140, Color.red(iconColor), Color.green(iconColor), Color.blue(iconColor))
        }
        val centerX = width * 0.5f
        val centerY = height * 0.5f
        canvas.drawCircle(centerX, centerY, 28f, circleStroke)

        val arrowFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = iconColor
        }
        // With the centre at (120, 80), the triangle runs from (112, 68) to its tip at (133, 80)
        // and back to (112, 92).
        val path = Path().apply {
            moveTo(centerX - 8f, centerY - 12f)
            lineTo(centerX + 13f, centerY)
            lineTo(centerX - 8f, centerY + 12f)
            close()
        }
        canvas.drawPath(path, arrowFill)

        return bitmap
    }

    /**
     * Draws markup shapes on the canvas; [mapX] and [mapY] convert point coordinates to canvas pixels.
     * Kind ordinals: 1 = freehand, 2 = arrow, 3 = rounded rectangle, 4 = ellipse.
     */
    @JvmStatic
    fun drawMarkup(
        canvas: Canvas,
        items: List<MarkupItem>,
        lineWidth: Float,
        mapX: (Float) -> Float,
        mapY: (Float) -> Float
    ) {
        if (items.isEmpty()) return

        // The floor of 1.5 px keeps very thin requested widths visible.
        val width = lineWidth.coerceAtLeast(1.5f)
        // Each shape is drawn twice, first with this wider, dark, translucent paint and then with
        // the colored stroke on top, which gives every mark a dark outline against any background.
        val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            strokeWidth = 1.62f * width
            color = Color.argb(122, 10, 8, 12)
        }
        val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            strokeWidth = width
        }
        val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
        }
        val path = Path()
        val rect = RectF()
        // Each arrowhead barb leaves the shaft at 28 degrees.
        val headAngle = Math.toRadians(28.0).toFloat()

        for (item in items) {
            val points = item.points
            // Items with no points draw nothing, so every branch below can read points[0] and
            // points.last() without a check.
            if (points.isEmpty()) continue
            val color = item.color
            strokePaint.color = color

            // There is no else branch, so any ordinal other than 1 to 4 draws nothing.
            when (item.tool.ordinal) {
                1 -> {
                    // A single-point freehand mark becomes a dot: a dark halo of radius 0.85 times
                    // the width, then a colored core of radius 0.58 times the width.
                    if (points.size == 1) {
                        val x = mapX(points[0].x)
                        val y = mapY(points[0].y)
                        dotPaint.color = Color.argb(115, 10, 8, 12)
                        canvas.drawCircle(x, y, 0.85f * width, dotPaint)
                        dotPaint.color = color
                        canvas.drawCircle(x, y, 0.58f * width, dotPaint)
                    } else {
                        path.reset()
                        path.moveTo(mapX(points[0].x), mapY(points[0].y))
                        if (points.size == 2) {
                            path.lineTo(mapX(points[1].x), mapY(points[1].y))
                        } else {
                            // Smooth the stroke through the midpoints of consecutive points
                            val lastIndex = points.size - 1
                            // For points A, B, C, D the loop adds a curve through control B to the
                            // midpoint of B and C, then a curve through control C to the midpoint
                            // of C and D, and the line after the loop reaches D.
                            var i = 1
                            while (i < lastIndex) {
                                val cx = mapX(points[i].x)
                                val cy = mapY(points[i].y)
                                // Incrementing here lets the same index serve as the next point
                                // for the midpoint and as the following control point.
                                i++
                                path.quadTo(
                                    cx, cy,
                                    (mapX(points[i].x) + cx) * 0.5f,
                                    (mapY(points[i].y) + cy) * 0.5f
                                )
                            }
                            val end = points.last()
                            path.lineTo(mapX(end.x), mapY(end.y))
                        }
                        canvas.drawPath(path, shadowPaint)
                        canvas.drawPath(path, strokePaint)
                    }
                }
                2 -> {
                    if (points.size >= 2) {
                        val x1 = mapX(points.first().x)
                        val y1 = mapY(points.first().y)
                        val x2 = mapX(points.last().x)
                        val y2 = mapY(points.last().y)
                        val dx = (x2 - x1).toDouble()
                        val dy = (y2 - y1).toDouble()
                        val length = hypot(dx, dy).toFloat()
                        path.reset()
                        path.moveTo(x1, y1)
                        path.lineTo(x2, y2)
                        // Arrows no longer than 0.75 times the width draw only the shaft, because
                        // a head would swamp a line that short.
                        if (length > 0.75f * width) {
                            val angle = atan2(dy, dx).toFloat()
                            // The head is 36 percent of the length, held between 2.4 and 4.5 times
                            // the width; with width 4 a 100 px arrow gets 18 px and a 20 px arrow
                            // gets 9.6 px.
                            val headLength = min(4.5f * width, max(2.4f * width, length * 0.36f))
                            val leftAngle = (angle - headAngle).toDouble()
                            // Subtracting the direction vector turned by minus and plus 28 degrees
                            // from the tip puts both barbs behind the tip, on either side of the
                            // shaft.
                            val leftX = x2 - cos(leftAngle).toFloat() * headLength
                            val leftY = y2 - sin(leftAngle).toFloat() * headLength
                            val rightAngle = (angle + headAngle).toDouble()
                            val rightX = x2 - cos(rightAngle).toFloat() * headLength
                            val rightY = y2 - headLength * sin(rightAngle).toFloat()
                            // moveTo starts a new subpath, so the barbs are not joined to the
                            // shaft's start point.
                            path.moveTo(leftX, leftY)
                            path.lineTo(x2, y2)
                            path.lineTo(rightX, rightY)
                        }
                        canvas.drawPath(path, shadowPaint)
                        canvas.drawPath(path, strokePaint)
                    }
                }
                3 -> {
                    if (points.size >= 2) {
                        val x1 = mapX(points.first().x)
                        val y1 = mapY(points.first().y)
                        val x2 = mapX(points.last().x)
                        val y2 = mapY(points.last().y)
                        // Taking the min and max of the corners makes the box the same whichever
                        // way the drag went.
                        rect.set(min(x1, x2), min(y1, y2), max(x1, x2), max(y1, y2))
                        // A box whose sides are both 1 px or less is skipped as an accidental tap.
                        if (rect.width() > 1f || rect.height() > 1f) {
                            // The corner radius is the smaller of 1.6 times the width and 14
                            // percent of the shorter side; with width 4 a 200 by 50 box gets 6.4.
                            val corner = min(1.6f * width, min(rect.width(), rect.height()) * 0.14f)
                            canvas.drawRoundRect(rect, corner, corner, shadowPaint)
                            canvas.drawRoundRect(rect, corner, corner, strokePaint)
                        }
                    }
                }
                4 -> {
                    if (points.size >= 2) {
                        val x1 = mapX(points.first().x)
                        val y1 = mapY(points.first().y)
                        val x2 = mapX(points.last().x)
                        val y2 = mapY(points.last().y)
                        // Ellipses use the same normalized box and the same size threshold as
                        // rectangles, inscribed in the box.
                        rect.set(min(x1, x2), min(y1, y2), max(x1, x2), max(y1, y2))
                        if (rect.width() > 1f || rect.height() > 1f) {
                            canvas.drawOval(rect, shadowPaint)
                            canvas.drawOval(rect, strokePaint)
                        }
                    }
                }
            }
        }
    }

    @JvmStatic
    fun formatFileSize(bytes: Long): String {
        // Negative input prints as 0 B. Units step by 1024, and Locale.US keeps a dot as the
        // decimal separator, so 1536 gives "1.5 KB".
        val safe = bytes.coerceAtLeast(0L)
        return when {
            safe < 1024 -> "$safe B"
            safe < 1024 * 1024 -> String.format(Locale.US, "%.1f KB", safe / 1024.0)
            safe < 1024 * 1024 * 1024 -> String.format(Locale.US, "%.1f MB", safe / (1024.0 * 1024.0))
            else -> String.format(Locale.US, "%.2f GB", safe / (1024.0 * 1024.0 * 1024.0))
        }
    }

    @JvmStatic
    fun getChatFilesDir(context: Context): File {
        // Lives under the app cache directory and is created on first use, like the image and
        // video directories below.
        val dir = File(context.applicationContext.cacheDir, "chat_files")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    @JvmStatic
    fun getChatImagesDir(context: Context): File {
        val dir = File(context.applicationContext.cacheDir, "chat_images")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    @JvmStatic
    fun getChatVideosDir(context: Context): File {
        val dir = File(context.applicationContext.cacheDir, "chat_videos")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    /**
     * Returns -1 when no positive size can be found, so a zero-length source also reports -1.
     */
    @JvmStatic
    fun getUriSize(context: Context, uri: Uri): Long {
        val resolver = context.contentResolver
        var result = -1L
        try {
            // The provider's SIZE column is tried first; a missing column, a null value or a
            // non-positive value leaves the result at -1.
            resolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val index = cursor.getColumnIndex(OpenableColumns.SIZE)
                    if (index >= 0 && !cursor.isNull(index)) {
                        val size = cursor.getLong(index)
                        if (size > 0L) {
                            result = size
                        }
                    }
                }
            }
        } catch (ignored: Throwable) {
        }

        if (result <= 0L) {
            try {
                // This fallback opens the content only when the query gave nothing usable; any
                // failure here also leaves -1.
                resolver.openAssetFileDescriptor(uri, "r")?.use { fd ->
                    val len = fd.length
                    if (len > 0L) {
                        result = len
                    }
                }
            } catch (ignored: Throwable) {
            }
        }

        return result
    }

    /**
     * Orientation 1 asks transformBitmap for no rotation or flip, so this path only converts,
     * downscales and encodes.
     */
    @JvmStatic
    fun prepareImage(bitmap: Bitmap, maxSide: Int, quality: Int): Pair<ByteArray, Bitmap>? {
        val w = bitmap.width
        val h = bitmap.height
        if (w <= 0 || h <= 0) return null

        val isArgb8888 = bitmap.config == Bitmap.Config.ARGB_8888

        val base = if (isArgb8888) {
            bitmap
        } else {
            // If the ARGB_8888 copy fails, the original bitmap is used as is.
            bitmap.copy(Bitmap.Config.ARGB_8888, false) ?: bitmap
        }

        // Only the temporary copy is handed over for recycling; the caller's bitmap is never
        // recycled here.
        val needsRecycleBase = base != bitmap

        return transformBitmap(
            src = base,
            recycleSrc = needsRecycleBase,
            orientation = 1,
            maxSide = maxSide,
            quality = quality
        )
    }

    /**
     * Applies the EXIF orientation and a downscale in one matrix, JPEG-encodes the result and
     * returns the bytes with a thumbnail whose longest side is at most 240 px. When recycleSrc is
     * true, src may be recycled and must not be used afterwards. Returns null if compression fails
     * or anything throws.
     */
    @JvmStatic
    fun transformBitmap(
        src: Bitmap,
        recycleSrc: Boolean,
        orientation: Int,
        maxSide: Int,
        quality: Int
    ): Pair<ByteArray, Bitmap>? {
        try {
            val matrix = Matrix()
            var needTransform = true

            // Normal, undefined and unknown orientation values fall to else and leave the matrix
            // as identity.
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(270f)
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
                // Transpose is a 90 degree rotation followed by a horizontal mirror; transverse
                // does the same with 270 degrees.
                ExifInterface.ORIENTATION_TRANSPOSE -> {
                    matrix.setRotate(90f)
                    matrix.postScale(-1f, 1f)
                }
                ExifInterface.ORIENTATION_TRANSVERSE -> {
                    matrix.setRotate(270f)
                    matrix.postScale(-1f, 1f)
                }
                else -> needTransform = false
            }

            val curSide = max(src.width, src.height).coerceAtLeast(1)
            // The scale is applied after the rotation and is uniform, so 4000 by 3000 with maxSide
            // 1600 becomes 1600 by 1200, or 1200 by 1600 once rotated by 90 degrees.
            if (curSide > maxSide) {
                val scale = maxSide.toFloat() / curSide.toFloat()
                matrix.postScale(scale, scale)
                needTransform = true
            }

            val out = if (needTransform) {
                // The out != src checks below also cover the case where createBitmap returns src
                // itself.
                Bitmap.createBitmap(src, 0, 0, src.width, src.height, matrix, true)
            } else {
                src
            }

            // src is recycled only when a new bitmap replaced it and the caller handed over
            // ownership.
            if (out != src && recycleSrc) {
                try {
                    src.recycle()
                } catch (ignored: Throwable) {
                }
            }

            val baos = ByteArrayOutputStream(96 * 1024)
            // Quality is clamped to 50..95, so 100 encodes at 95 and 30 at 50.
            val safeQuality = quality.coerceIn(50, 95)
            val ok = out.compress(Bitmap.CompressFormat.JPEG, safeQuality, baos)
            if (!ok) return null

            val bytes = baos.toByteArray()

            fun createThumb(source: Bitmap): Bitmap {
                val thumbMax = 240
                val tSide = max(source.width, source.height).coerceAtLeast(1)
                // The longest side is scaled to 240; for example, 1600 by 1200 becomes 240 by 180.
                return if (tSide > thumbMax) {
                    val tScale = thumbMax.toFloat() / tSide.toFloat()
                    val tw = (source.width * tScale).roundToInt().coerceAtLeast(1)
                    val th = (source.height * tScale).roundToInt().coerceAtLeast(1)
                    Bitmap.createScaledBitmap(source, tw, th, true)
                } else if (source == src && !recycleSrc) {
                    // The caller still owns src, so the thumbnail must be a separate bitmap
                    source.copy(Bitmap.Config.ARGB_8888, false) ?: source
                } else {
                    source
                }
            }

            val thumb = createThumb(out)

            // out is recycled only when the thumbnail is a different bitmap and out belongs to
            // this method, either as a new bitmap or as the src the caller handed over.
            if (thumb != out && (out != src || recycleSrc)) {
                try {
                    out.recycle()
                } catch (ignored: Throwable) {
                }
            }

            return Pair(bytes, thumb)
        } catch (ignored: Throwable) {
            return null
        }
    }

    @JvmStatic
    fun sanitizeFileId(raw: String): String {
        val trimmed = raw.trim()
        return trimmed.replace(Regex("[^0-9A-Za-z._-]"), "_")
    }

    @JvmStatic
    fun getChatFile(context: Context, fileId: String, fileName: String): File? {
        val safeId = sanitizeFileId(fileId)
        if (safeId.isEmpty()) return null

        // The extension is the text after the last dot, lowercased and kept only if 1 to 10
        // characters long; non-alphanumerics are then removed, so "Report.PDF" gives "pdf" and
        // "x.tar-gz" gives "targz".
        val ext = fileName.substringAfterLast('.', "").trim().lowercase(Locale.ROOT)
        val cleanExt = ext
            .takeIf { it.isNotEmpty() && it.length <= 10 }
            ?.replace(Regex("[^0-9a-z]"), "")
            ?.takeIf { it.isNotEmpty() }

        // With no usable extension the file is named by the sanitized id alone.
        val fileNameSafe = if (cleanExt != null) "$safeId.$cleanExt" else safeId
        return File(getChatFilesDir(context), fileNameSafe)
    }

    @JvmStatic
    fun getChatVideoFile(context: Context, videoId: String): File? {
        val safeId = sanitizeFileId(videoId)
        if (safeId.isEmpty()) return null
        return File(getChatVideosDir(context), safeId)
    }

    /** Whether [dest] now holds the copy; a failed copy leaves no temp file behind. */
    private fun copyAtomically(src: File, dest: File, temp: File): Boolean {
        // Writes to temp, syncs and then renames, so dest is replaced only by a complete copy.
        try {
            FileInputStream(src).use { input ->
                FileOutputStream(temp).use { output ->
                    val buf = ByteArray(32 * 1024)
                    while (true) {
                        val read = input.read(buf)
                        if (read <= 0) break
                        output.write(buf, 0, read)
                    }
                    // The sync runs before the rename so the bytes are on disk when the file
                    // appears under its final name.
                    output.fd.sync()
                }
            }
            // dest is removed first because renameTo may not replace an existing file.
            if (dest.exists()) dest.delete()
            if (temp.renameTo(dest)) return true
        } catch (ignored: Throwable) {
        }
        // Reached after an exception or a failed rename.
        temp.delete()
        return false
    }

    @JvmStatic
    fun storeChatFile(context: Context, fileId: String, fileName: String, srcFile: File) {
        // Tries a cheap rename first, which moves the source; if that fails it copies through a
        // temp file and then deletes the source. Only regular files are accepted.
        if (!srcFile.exists() || !srcFile.isFile) return
        val dest = getChatFile(context, fileId, fileName) ?: return
        val parent = dest.parentFile ?: getChatFilesDir(context)
        parent.mkdirs()

        val moved = try {
            // Deleting an existing file first lets the rename replace an older copy of the same
            // id.
            if (dest.exists()) dest.delete()
            srcFile.renameTo(dest) && dest.exists()
        } catch (ignored: Throwable) {
            false
        }
        if (moved) {
            // The files directory keeps its 16 newest entries.
            trimOldFiles(parent, 16)
            return
        }

        // Rename failed: fall back to copying
        if (srcFile.exists() && srcFile.isFile) {
            // The same id and name give the same path as dest.
            val copyDest = getChatFile(context, fileId, fileName)
            if (copyDest != null) {
                val copyParent = copyDest.parentFile ?: getChatFilesDir(context)
                // A failed copy keeps the source, so the file is not lost.
                if (!copyAtomically(srcFile, copyDest, File(copyParent, copyDest.name + ".tmp"))) return
                trimOldFiles(copyParent, 16)
            }
        }
        // Once stored, the source is removed, so callers must not use srcFile after this call.
        try {
            // Any failure to delete is ignored.
            if (srcFile.exists()) srcFile.delete()
        } catch (ignored: Throwable) {
        }
    }

    @JvmStatic
    fun storeChatVideo(context: Context, videoId: String, srcFile: File) {
        // Sources of 256 bytes or less are ignored, and a rename counts only if the moved file is
        // still larger than 256 bytes.
        if (!srcFile.exists() || srcFile.length() <= 256L) return
        val dest = getChatVideoFile(context, videoId) ?: return
        val parent = dest.parentFile ?: getChatVideosDir(context)
        parent.mkdirs()

        val moved = try {
            if (dest.exists()) dest.delete()
            srcFile.renameTo(dest) && dest.exists() && dest.length() > 256L
        } catch (ignored: Throwable) {
            false
        }
        if (moved) {
            // The videos directory keeps its 8 newest entries, fewer than for files.
            trimOldFiles(parent, 8)
            return
        }

        // Rename failed: fall back to copying
        if (srcFile.exists() && srcFile.length() > 256L) {
            val copyDest = getChatVideoFile(context, videoId)
            if (copyDest != null) {
                val copyParent = copyDest.parentFile ?: getChatVideosDir(context)
                // Same temp-file copy as for chat files; a failed copy returns before the source
                // is deleted.
                if (!copyAtomically(srcFile, copyDest, File(copyParent, copyDest.name + ".tmp"))) return
                trimOldFiles(copyParent, 8)
            }
        }
        try {
            if (srcFile.exists()) srcFile.delete()
        } catch (ignored: Throwable) {
        }
    }

    /** Keeps the newest [keep] files in [dir] and deletes the rest. */
    @JvmStatic
    fun trimOldFiles(dir: File, keep: Int) {
        val sorted: List<File>
        try {
            // Only regular files count; a null listing, from a missing directory or an I/O error,
            // leaves everything in place.
            val files = dir.listFiles { f -> f.isFile } ?: return
            if (files.size <= keep) return
            // Newest first, so the entries from index keep onward are the oldest; 20 files with
            // keep 16 lose the 4 oldest.
            sorted = files.sortedByDescending { it.lastModified() }
        } catch (ignored: Throwable) {
            return
        }
        for (i in keep until sorted.size) {
            try {
                sorted[i].delete()
            } catch (ignored: Throwable) {
            }
        }
    }

    @JvmStatic
    fun findChatFile(
        activity: MainActivity,
        fileId: String,
        fileName: String
    ): File? {
        // The exact path is tried first; the scan below finds a file stored under the same id with
        // a different extension, for example "abc.pdf" looked up with the name "abc".
        val expected = getChatFile(activity, fileId, fileName)
        if (expected != null && expected.exists() && expected.isFile) return expected

        val safeId = sanitizeFileId(fileId)
        if (safeId.isEmpty()) return null

        val dir = getChatFilesDir(activity)
        val files = dir.listFiles() ?: return null
        // The listing order is not defined, so when several files share the id prefix, whichever
        // is listed first is returned.
        return files.firstOrNull { it.isFile && (it.name == safeId || it.name.startsWith("$safeId.")) }
    }

    @JvmStatic
    fun guessMimeType(context: Context, uri: Uri?, fileName: String): String {
        if (uri != null) {
            var type: String? = null
            try {
                val raw = context.applicationContext.contentResolver.getType(uri)
                if (raw != null) {
                    type = raw.trim().lowercase(Locale.ROOT)
                }
            } catch (ignored: Throwable) {
            }
            // Only the resolver's type is lowercased; a type from the extension map is returned as
            // the map gives it.
            if (type != null && !type.isBlank() && type != "*/*") {
                return type
            }
        }
        val ext = fileName.substringAfterLast('.', "").trim().lowercase(Locale.ROOT)
        if (ext.isNotEmpty()) {
            val fromExt = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
            if (fromExt != null) return fromExt
        }
        return "application/octet-stream"
    }

    @JvmStatic
    fun getCachedImage(imageId: String): Bitmap? {
        val key = sanitizeFileId(imageId)
        if (key.isEmpty()) return null
        val cached = synchronized(bitmapCache) {
            bitmapCache.get(key)
        }
        return if (cached != null && !cached.isRecycled) cached else null
    }

    @JvmStatic
    fun loadImageFromDisk(maxSide: Int, context: Context, imageId: String): Bitmap? {
        val key = sanitizeFileId(imageId)
        if (key.isEmpty()) return null
        // Sanitizing an already sanitized key returns it unchanged, so this lookup uses the same
        // key.
        val cached = getCachedImage(key)
        if (cached != null) return cached

        val file = File(getChatImagesDir(context), key)
        // Files of 64 bytes or less are treated as absent; a failed decode returns null and caches
        // nothing.
        if (file.exists() && file.length() > 64L) {
            val decoded = decodeScaledFile(file, maxSide) ?: return null
            synchronized(bitmapCache) {
                bitmapCache.put(key, decoded)
            }
            return decoded
        }
        return null
    }

    @JvmStatic
    fun loadImageAsync(activity: MainActivity, imageId: String, maxSide: Int, callback: (Bitmap?) -> Unit) {
        val key = sanitizeFileId(imageId)
        if (key.isEmpty()) {
            callback(null)
            return
        }
        val cached = getCachedImage(key)
        if (cached != null) {
            callback(cached)
            return
        }
        val appContext = activity.applicationContext
        // Requests smaller than 720 are raised to 720, matching the size saveImage caches, so a
        // request for 300 decodes at 720.
        val side = if (maxSide < 720) 720 else maxSide
        // The task receives the raw imageId rather than the key. On a blank id or a cache hit the
        // callback runs at once on the caller's thread.
        executor.execute(ImageLoadTask(appContext, imageId, side, callback))
    }

    @JvmStatic
    fun saveImage(context: Context, imageId: String, bytes: ByteArray, fallback: Bitmap?) {
        val key = sanitizeFileId(imageId)
        // The 64-byte threshold matches the one loadImageFromDisk applies.
        if (key.isEmpty() || bytes.size <= 64) return

        val dir = getChatImagesDir(context)
        val target = File(dir, key)
        try {
            val temp = File(dir, "$key.tmp")
            FileOutputStream(temp).use { output ->
                output.write(bytes)
                output.fd.sync()
            }
            if (target.exists()) target.delete()
            // If the rename fails, the bytes are written straight to the target and the temp file
            // is removed.
            if (!temp.renameTo(target)) {
                FileOutputStream(target).use { output ->
                    output.write(bytes)
                    output.fd.sync()
                }
                temp.delete()
            }
        } catch (ignored: Throwable) {
        }

        // A live cached bitmap is never replaced; otherwise the saved file is tried, then the
        // bytes, then the caller's fallback if it is not recycled, each capped at 720 px.
        if (getCachedImage(key) == null) {
            val fromFile = if (target.exists()) decodeScaledFile(target, 720) else null
            val bitmap = fromFile
                ?: decodeScaledBytes(bytes, 720)
                ?: fallback?.takeIf { !it.isRecycled }
            if (bitmap != null) {
                synchronized(bitmapCache) {
                    bitmapCache.put(key, bitmap)
                }
            }
        }
        trimOldFiles(dir, 80)
    }

    @JvmStatic
    fun decodeScaledBytes(bytes: ByteArray, maxSide: Int): Bitmap? {
        // Inputs of 64 bytes or less are rejected before any decode attempt.
        if (bytes.size <= 64) return null
        return decodeSampled(maxSide) { opts -> BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts) }
    }

    @JvmStatic
    fun decodeScaledFile(file: File, maxSide: Int): Bitmap? {
        return decodeSampled(maxSide) { opts -> BitmapFactory.decodeFile(file.absolutePath, opts) }
    }

    /**
     * Decodes in two passes: a bounds-only pass, then a power-of-two subsampled decode, then an
     * exact downscale. For 4000 by 3000 with maxSide 720 the sample becomes 4, the decode is about
     * 1000 by 750, and scaleToMax gives 720 by 540.
     */
    private inline fun decodeSampled(maxSide: Int, decode: (BitmapFactory.Options) -> Bitmap?): Bitmap? {
        try {
            val bounds = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            // This pass returns no pixels; it only fills outWidth and outHeight, and a
            // non-positive value means the data could not be read.
            decode(bounds)

            val w = bounds.outWidth
            if (w <= 0) return null
            val h = bounds.outHeight
            if (h <= 0) return null

            val maxDim = max(w, h)
            var sample = 1
            // The sample doubles only while the halved size still reaches maxSide, so the decoded
            // image stays at least maxSide wide on its longest side and the last step only shrinks
            // it.
            while (maxDim / (sample * 2) >= maxSide) {
                sample *= 2
            }

            val opts = BitmapFactory.Options().apply {
                inSampleSize = sample
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }

            val decoded = decode(opts) ?: return null
            return scaleToMax(decoded, maxSide)
        } catch (ignored: Throwable) {
            return null
        }
    }

    /**
     * When a smaller copy is made, the input is recycled, so callers must use only the returned
     * bitmap.
     */
    private fun scaleToMax(src: Bitmap, maxSide: Int): Bitmap {
        val curSide = max(src.width, src.height)
        // Bitmaps already within maxSide are returned unchanged.
        if (curSide <= maxSide) return src

        val scale = maxSide.toFloat() / curSide.toFloat()
        val targetWidth = (src.width * scale).roundToInt().coerceAtLeast(1)
        val targetHeight = (src.height * scale).roundToInt().coerceAtLeast(1)
        val out = Bitmap.createScaledBitmap(src, targetWidth, targetHeight, true)
        if (out != src) {
            try {
                src.recycle()
            } catch (ignored: Throwable) {
            }
        }
        return out
    }

}
