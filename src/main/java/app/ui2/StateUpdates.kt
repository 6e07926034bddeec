package app.ui2

/** Snapshot updates the listening countdown uses. */
object StateUpdates {
    /** The listening window ran out: no countdown shows. */
    @JvmField val clearCountdown: (DaniUiSnapshot) -> DaniUiSnapshot = { s -> s.copy(countdownSec = 0) }
}
