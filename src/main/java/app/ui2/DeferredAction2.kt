/*
 * Runs one deferred step on a SplashView, chosen by kind: 0 calls options, 1 dismisses the launch
 * intro, and any other value detaches the view from a ViewGroup parent and ignores any error.
 */
package app.ui2

import android.view.ViewGroup
import com.cysarel.MainActivity

internal class DeferredAction2(private val owner: SplashView, private val kind: Int) : Runnable {
    override fun run() {
        when (this.kind) {
            0 -> this.owner.options.invoke()
            1 -> MainActivity.dismissLaunchIntro(this.owner)
            else -> try {
            this.owner.parent?.let { p ->
                (p as? ViewGroup)?.removeView(this.owner)
            }
            } catch (t: Throwable) {
            }
        }
    }
}
