/*
 * Opens the back camera when the preview surface appears, sets its rotation, focus mode and
 * preview size, and sends its frames both into the TextureView and to a QrPreviewCallback. The Ref
 * boxes are shared state: this listener fills the camera, orientation and preview-size boxes, and
 * passes the orientation and size boxes, with scanning and resultHolder, on to the callback.
 * Destroying the surface stops and releases the camera, and a size change only redoes the texture
 * aspect from the stored values.
 */
package app.ui2

import android.app.Activity
import android.app.Dialog
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.hardware.Camera.CameraInfo
import android.view.Surface
import android.view.TextureView
import android.widget.Toast
import com.google.zxing.MultiFormatReader
import kotlin.jvm.internal.Ref
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min

internal class CameraPreviewListener(
    private val cameraHolder: Ref.ObjectRef<Camera?>,
    private val orientationHolder: Ref.IntRef,
    private val activity: Activity,
    private val textureView: TextureView,
    private val previewWidthHolder: Ref.IntRef,
    private val previewHeightHolder: Ref.IntRef,
    private val scanning: AtomicBoolean,
    private val resultHolder: Ref.LongRef,
    private val reader: MultiFormatReader,
    private val dialog: Dialog,
) : TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
        val act = activity
        val orientationState = orientationHolder
        val textureViewLocal = textureView
        val e = kotlin.runCatching {
            val cam = Camera.open(CameraInfo.CAMERA_FACING_BACK)
            // Stored right after opening, so if a later step throws, onSurfaceTextureDestroyed can
            // still release it.
            cameraHolder.element = cam
            val degrees = run {
                try {
                    val info = CameraInfo()
                    Camera.getCameraInfo(CameraInfo.CAMERA_FACING_BACK, info)
                    val rotation = try { act.windowManager.defaultDisplay.rotation } catch (_: Throwable) { 0 }
                    val deviceDeg = when (rotation) {
                        Surface.ROTATION_90 -> 90
                        Surface.ROTATION_180 -> 180
                        Surface.ROTATION_270 -> 270
                        else -> 0
                    }
                    // Example: a back camera with orientation 90 and the screen at ROTATION_90
                    // gives (90 - 90 + 360) % 360 = 0, and at ROTATION_0 it gives 90. A front
                    // camera is mirrored, so its sum is subtracted from 360.
                    if (info.facing == CameraInfo.CAMERA_FACING_FRONT) (360 - ((info.orientation + deviceDeg) % 360)) % 360
                    else (info.orientation - deviceDeg + 360) % 360
                } catch (_: Throwable) { 90 }
            }
            orientationState.element = degrees
            cam.setDisplayOrientation(degrees)
            val p = cam.parameters
            val modes = p.supportedFocusModes
            if (modes != null) {
                when {
                    modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) ->
                        p.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
                    modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO) ->
                        p.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
                    modes.contains(Camera.Parameters.FOCUS_MODE_AUTO) ->
                        p.focusMode = Camera.Parameters.FOCUS_MODE_AUTO
                }
            }
            val tw = textureViewLocal.width
            val th = textureViewLocal.height
            // Long side over short side, so a 1080 by 1440 view gives 1.333 in either orientation;
            // a view not yet laid out uses 4:3.
            val desiredRatio = if (tw > 0 && th > 0) {
                max(tw, th).toFloat() / min(tw, th)
            } else 4f / 3f
            val best = PairingDialogs.findBestPreviewSize(p.supportedPreviewSizes, desiredRatio)
            best?.let { p.setPreviewSize(it.width, it.height) }
            // Parameters that the camera rejects are ignored, so the size is read back from the
            // camera to get the one actually in use.
            runCatching { cam.parameters = p }
            val ps = cam.parameters.previewSize
            ps?.let {
                        previewWidthHolder.element = it.width
                        previewHeightHolder.element = it.height
                    }
            cam.setPreviewTexture(st)
            cam.setPreviewCallback(QrPreviewCallback(scanning, resultHolder, previewWidthHolder, previewHeightHolder, reader, orientationState, act, dialog))
            cam.startPreview()
            PairingDialogs.adjustTextureAspect(textureViewLocal, previewWidthHolder.element, previewHeightHolder.element, orientationState.element)
        }.exceptionOrNull()
        // Any failure in the steps above ends up here as a short toast showing the exception's
        // message.
        if (e != null) Toast.makeText(act, "Camera error: ${e.message}", Toast.LENGTH_SHORT).show()
    }

    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
        runCatching {
            // The frame callback is cleared before the preview stops, and runCatching keeps a
            // failed release from skipping the null below.
            cameraHolder.element?.apply { setPreviewCallback(null); stopPreview(); release() }
        }
        cameraHolder.element = null
        return true
    }

    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {
        PairingDialogs.adjustTextureAspect(textureView, previewWidthHolder.element, previewHeightHolder.element, orientationHolder.element)
    }

    override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
}
