package app.ui2

import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/**
 * Mode 0 forwards the three refs to ShapeTools.updateUndoState. Mode 1 posts a HeldCallbackRunnable
 * and counts down the latch, both at most once.
 */
class LatchTask : () -> Unit {
    private val mode: Int
    private val flag: Any?
    private val latch: Any?
    private val task: Ref.ObjectRef<*>

    constructor(task: Ref.ObjectRef<*>, first: Ref.ObjectRef<*>, second: Ref.ObjectRef<*>) {
        this.mode = 0
        this.task = task
        this.flag = first
        this.latch = second
    }

    /**
     * flag must start false, or this task never posts or counts down.
     */
    constructor(flag: AtomicBoolean, latch: CountDownLatch, task: Ref.ObjectRef<*>) {
        this.mode = 1
        this.flag = flag
        this.latch = latch
        this.task = task
    }

    override fun invoke() {
        when (mode) {
            0 -> ShapeTools.updateUndoState(
                task,
                flag as Ref.ObjectRef<*>,
                latch as Ref.ObjectRef<*>
            )
            else -> {
                // Only the first call posts to the main thread and releases the latch
                if ((flag as AtomicBoolean).compareAndSet(false, true)) {
                    MainThread.handler.post(HeldCallbackRunnable(task, 1))
                    (latch as CountDownLatch).countDown()
                }
            }
        }
    }
}
