/*
 * Holds the annotation tool list and colour set, and restyles the selection controls from shared
 * Ref holders. updateSelection flags the colour indicators whose colour matches the selected
 * IntRef. bindToolRows recolours and re-weights each tool tab, gives only the selected tab a
 * rounded background, and hides the given layout while the crop tool is chosen. updateUndoState
 * enables undo and shows the clear button only while the crop view holds strokes. Callers update
 * the refs first and then call these helpers, so each pass reads the current selection.
 */
package app.ui2

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.ui.ViewHelpers
import com.cysarel.MainActivity
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

object ShapeTools {
    /**
     * Labels are resolved once, when the object is first loaded. If Localizer.appContext is null
     * at that moment, the English fallback stays for good.
     */
    @JvmField
    val shapeTools: List<ToolSpec> = listOf(
        ToolSpec(AnnotationTool.CROP, IconType.CROP, Localizer.appContext.let { if (it != null) Localizer.localize(it, "Cắt", "Crop") else "Crop" }),
        ToolSpec(AnnotationTool.PEN, IconType.PEN, Localizer.appContext.let { if (it != null) Localizer.localize(it, "Vẽ", "Draw") else "Draw" }),
        ToolSpec(AnnotationTool.ARROW, IconType.ARROW_DIAG, Localizer.appContext.let { if (it != null) Localizer.localize(it, "Mũi tên", "Arrow") else "Arrow" }),
        ToolSpec(AnnotationTool.RECT, IconType.RECT_SHAPE, Localizer.appContext.let { if (it != null) Localizer.localize(it, "Vuông", "Rect") else "Rect" }),
        ToolSpec(AnnotationTool.CIRCLE, IconType.CIRCLE_SHAPE, Localizer.appContext.let { if (it != null) Localizer.localize(it, "Tròn", "Circle") else "Circle" })
    )

    @JvmField
    val shapeColors: IntArray = intArrayOf(
        Color.parseColor("#F43F5E"), Color.parseColor("#FACC15"),
        Color.parseColor("#22C55E"), Color.parseColor("#38BDF8"), Color.parseColor("#FFFFFF")
    )

    @JvmStatic
    fun dpToPx(context: Context, f: Float): Int {
        // Rounds to the nearest pixel, so 16.5 dp at density 2.75 gives 45.375 and then 45.
        return (f * context.resources.displayMetrics.density).roundToInt()
    }

    @JvmStatic
    fun dpToFloat(context: Context, f: Float): Float {
        return f * context.resources.displayMetrics.density
    }

    @JvmStatic
    fun updateSelection(list: ArrayList<CircleIndicatorView>, selected: Ref.IntRef) {
        // Indicators are redrawn only when their flag actually changes, so repeated calls with the
        // same selection cost nothing.
        for (indicator in list) {
            val isSelected = indicator.color == selected.element
            if (indicator.selected != isSelected) {
                indicator.selected = isSelected
                indicator.invalidate()
            }
        }
    }

    @JvmStatic
    fun bindToolRows(
        list: ArrayList<ToolTabHolder>, selected: Ref.ObjectRef<*>, dark: Boolean, activity: MainActivity,
        layout: LinearLayout
    ) {
        for (holder in list) {
            val spec = holder.spec
            // The selected ref is compared by equality with each tab's tool, so exactly the tabs
            // whose tool equals it are styled as selected.
            val isSelected = spec.tool == selected.element
            val color: Int = if (isSelected) {
                if (dark) -460036 else -15788246
            } else if (dark) {
                -7035976
            } else {
                -10193781
            }
            val icon = spec.icon
            val strokeDp = if (isSelected) 1.95F else 1.75F
            // The icon size is at least one pixel.
            var size = (16.5F * activity.resources.displayMetrics.density).roundToInt()
            if (size < 1) size = 1
            // The selected tab gets a slightly thicker icon stroke, and neither stroke goes below
            // one pixel.
            val strokeWidth = (strokeDp * activity.resources.displayMetrics.density).coerceAtLeast(1.0F)
            holder.iconView.setImageDrawable(IconDrawable(icon, color, size, strokeWidth))
            val label = holder.labelView
            label.setTextColor(color)
            // Style 1 is bold and 0 is normal, so only the selected label is bold.
            label.typeface = Typeface.create("sans-serif-medium", if (isSelected) 1 else 0)
            var drawable: GradientDrawable? = null
            if (isSelected) {
                // Unselected tabs keep a null drawable, which clears any background left from an
                // earlier selection.
                drawable = ViewHelpers.shapeDrawable(0)
                drawable.cornerRadius = dpToFloat(activity, 12.0F)
                drawable.setColor(if (dark) Color.parseColor("#252029") else -1)
                var strokePx = dpToPx(activity, 1.0F)
                if (strokePx < 1) strokePx = 1
                drawable.setStroke(strokePx, if (dark) Color.parseColor("#2EFFDEC6") else -1906448)
            }
            holder.container.background = drawable
        }
        // 8 is GONE and 0 is VISIBLE: the layout is hidden while cropping and shown for every
        // other tool.
        layout.visibility = if (selected.element == AnnotationTool.CROP) 8 else 0
    }

    @JvmStatic
    fun updateUndoState(cropCanvas: Ref.ObjectRef<*>, btnUndo: Ref.ObjectRef<*>, btnClearStrokes: Ref.ObjectRef<*>) {
        // An unset ref throws the same exception as reading an uninitialised lateinit property, so
        // this must run only after the views are built.
        val canvas = cropCanvas.element
            ?: throw UninitializedPropertyAccessException("lateinit property cropCanvas has not been initialized")
        val empty = (canvas as CropView).strokes.isEmpty()
        val hasStrokes = !empty
        val undo = btnUndo.element
            ?: throw UninitializedPropertyAccessException("lateinit property btnUndo has not been initialized")
        (undo as ImageView).isEnabled = hasStrokes
        // With no strokes, undo is disabled and dimmed to 0.28 alpha rather than hidden.
        undo.alpha = if (!empty) 1.0F else 0.28F
        val clear = btnClearStrokes.element
            ?: throw UninitializedPropertyAccessException("lateinit property btnClearStrokes has not been initialized")
        (clear as TextView).visibility = if (!empty) 0 else 8
    }
}
