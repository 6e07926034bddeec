/*
 * Maps a value by a fixed mode: modes 0 to 3 copy a DaniUiSnapshot with level as its voice level,
 * and any other mode scores a Camera.Size by how far its aspect ratio is from level.
 */
package app.ui2

import android.hardware.Camera
import kotlin.math.abs

class UiStateMapper(
    val level: Float,
    val mode: Int
) : (Any?) -> Any {
    @Suppress("DEPRECATION")
    override fun invoke(obj: Any?): Any {
        return when (mode) {
            0 -> (obj as DaniUiSnapshot).copy(
                state = "speaking",
                isSpeaking = true,
                voiceLevel = level
            )
            1 -> {
                val s = obj as DaniUiSnapshot
                // A snapshot that is already speaking is returned unchanged.
                if (!s.isSpeaking) {
                    s.copy(
                        voiceLevel = level
                    )
                } else {
                    s
                }
            }
            2 -> (obj as DaniUiSnapshot).copy(
                state = "speaking",
                isSpeaking = true,
                subtitle = "",
                voiceLevel = level
            )
            3 -> (obj as DaniUiSnapshot).copy(
                state = "speaking",
                isSpeaking = true,
                subtitle = "",
                voiceLevel = level
            )
            else -> {
                val size = obj as Camera.Size
                // For example, 1920x1080 with level 1.78 scores about 0.002, and a zero side is
                // clamped to 1.
                val minV = minOf(size.width, size.height).toFloat().coerceAtLeast(1f)
                abs((maxOf(size.width, size.height) / minV) - level)
            }
        }
    }
}
