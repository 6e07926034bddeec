package app.ui2

import com.cysarel.MainActivity

/**
 * Work captured now and run once later, as a Runnable or as a function. Kind 0 ends the launch
 * intro of [owner] (the MainActivity) when its splash has played to the end.
 */
class DeferredAction3(val owner: Any?, val payload: Any?, val kind: Int) : Runnable, () -> Unit {
    override fun run() = invoke()

    override fun invoke() {
        when (kind) {
            0 -> (owner as MainActivity).launchIntro?.let { MainActivity.dismissLaunchIntro(it) }
        }
    }
}
