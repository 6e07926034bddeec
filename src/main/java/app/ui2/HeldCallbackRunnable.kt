package app.ui2

import kotlin.jvm.internal.Ref

/** Runs on the main thread the callback that [task] holds, once LatchTask mode 1 releases it. */
class HeldCallbackRunnable(private val task: Ref.ObjectRef<*>, private val kind: Int) : Runnable {
    override fun run() {
        (task.element as? Function0<*>)?.invoke()
    }
}
