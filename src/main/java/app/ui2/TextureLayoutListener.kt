package app.ui2

import android.view.TextureView
import android.view.View
import kotlin.jvm.internal.o_2

class TextureLayoutListener(
    @JvmField val textureView: TextureView,
    @JvmField val widthRef: o_2,
    @JvmField val heightRef: o_2,
    @JvmField val rotationRef: o_2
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
        // Runs on every layout change and reads the refs each time, so later size or rotation
        // updates are applied.
        PairingDialogs.adjustTextureAspect(textureView, widthRef.b, heightRef.b, rotationRef.b)
    }
}
