/*
 * Groups the views and two colour values that make up one tier card, identified by tierId.
 */
package app.ui2

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

internal data class TierCardUi(
    val tierId: String,
    val container: LinearLayout,
    val radioDot: View,
    val badge: TextView,
    val accentColor: Int,
    val activeTint: Int
)
