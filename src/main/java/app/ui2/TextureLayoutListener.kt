/*
 * Re-applies the texture view's aspect on every layout change. It reads width, height and rotation
 * from shared Ref holders at each call, so later updates to them take effect.
 */
package app.ui2

import android.view.TextureView
import android.view.View
import kotlin.jvm.internal.Ref

class TextureLayoutListener(
    @JvmField val textureView: TextureView,
    @JvmField val widthRef: Ref.IntRef,
    @JvmField val heightRef: Ref.IntRef,
    @JvmField val rotationRef: Ref.IntRef
) : View.OnLayoutChangeListener {

    override fun onLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // The new and old bounds are ignored; only the shared refs decide the adjustment.
        PairingDialogs.adjustTextureAspect(textureView, widthRef.element, heightRef.element, rotationRef.element)
    }
}
