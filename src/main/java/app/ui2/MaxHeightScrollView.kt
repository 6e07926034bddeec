/*
 * A ScrollView that caps its measured height at maxHeight by rewriting the height MeasureSpec
 * before ScrollView measures. The AssistActivity constructor keeps the view defaults. The Context
 * constructor also turns off fill-viewport and over-scroll, and enables a vertical scroll bar with
 * a 400 ms fade. Both modes measure the same way.
 */
package app.ui2

import android.content.Context
import android.view.View
import android.widget.ScrollView
import com.cysarel.AssistActivity
import kotlin.math.min

class MaxHeightScrollView private constructor(
    private val mode: Int,
    context: Context,
    private var maxHeight: Int
) : ScrollView(context) {
    constructor(activity: AssistActivity, maxHeight: Int) : this(0, activity, maxHeight)
    constructor(context: Context, maxHeight: Int) : this(1, context, maxHeight)
    init {
        if (mode == 1) {
            isFillViewport = false
            isVerticalScrollBarEnabled = true
            scrollBarFadeDuration = 400
            overScrollMode = OVER_SCROLL_NEVER
        }
    }
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        when (mode) {
            0 -> {
                var spec = heightMeasureSpec
                // A maxHeight of zero or less leaves the parent's spec untouched.
                if (maxHeight > 0) {
                    val mode = View.MeasureSpec.getMode(spec)
                    val size = View.MeasureSpec.getSize(spec)
                    // The parent's constraint type is kept but the size is clamped. With maxHeight
                    // 600, AT_MOST 900 becomes AT_MOST 600 and EXACTLY 400 stays EXACTLY 400.
                    // UNSPECIFIED becomes AT_MOST 600, so taller content scrolls instead of
                    // growing the view.
                    spec = when (mode) {
                        View.MeasureSpec.UNSPECIFIED -> View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST)
                        View.MeasureSpec.AT_MOST -> View.MeasureSpec.makeMeasureSpec(min(size, maxHeight), View.MeasureSpec.AT_MOST)
                        View.MeasureSpec.EXACTLY -> View.MeasureSpec.makeMeasureSpec(min(size, maxHeight), View.MeasureSpec.EXACTLY)
                        else -> View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST)
                    }
                }
                super.onMeasure(widthMeasureSpec, spec)
            }
            else -> {
                var spec = heightMeasureSpec
                if (maxHeight > 0) {
                    val mode = View.MeasureSpec.getMode(spec)
                    val size = View.MeasureSpec.getSize(spec)
                    // Same clamping as mode 0.
                    spec = when (mode) {
                        View.MeasureSpec.UNSPECIFIED -> View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST)
                        View.MeasureSpec.AT_MOST -> View.MeasureSpec.makeMeasureSpec(min(size, maxHeight), View.MeasureSpec.AT_MOST)
                        View.MeasureSpec.EXACTLY -> View.MeasureSpec.makeMeasureSpec(min(size, maxHeight), View.MeasureSpec.EXACTLY)
                        else -> View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST)
                    }
                }
                super.onMeasure(widthMeasureSpec, spec)
            }
        }
    }
}
