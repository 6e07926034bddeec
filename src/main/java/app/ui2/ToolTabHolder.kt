package app.ui2

import android.view.View
import android.widget.ImageView
import android.widget.TextView

/** One tab of the editor's tool strip; ShapeTools.bindToolRows restyles it on every change. */
class ToolTabHolder(val spec: ToolSpec, val iconView: ImageView, val labelView: TextView, val container: View)
