package app.ui2

/**
 * One-shot "pairing finished" callback: the pairing's result toast (DispatchTask kind 6) invokes it
 * with whether the computer answered, then clears it. Starting another pairing clears it first.
 */
object PairingCallbacks {
    @JvmField
    var callback: ((Boolean) -> Unit)? = null
}
