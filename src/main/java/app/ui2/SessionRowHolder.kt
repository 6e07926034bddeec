package app.ui2

import android.graphics.drawable.GradientDrawable
import android.view.View

/**
 * Một dòng cuộc trò chuyện trong ngăn kéo. [indicator] is the row's background: it shows the
 * selected row and flashes on a press or a long press.
 */
class SessionRowHolder(
    val sessionId: String,
    val view: View,
    val indicator: GradientDrawable,
)
