package app.ui2

/**
 * A poll that brought nothing new (mode 1): the computer answers again, and its sessions
 * sequence [value] is kept unless absent (negative).
 */
class StateReducer(private val value: Int, private val mode: Int) : (DaniUiSnapshot) -> DaniUiSnapshot {
    override fun invoke(s: DaniUiSnapshot): DaniUiSnapshot =
        s.copy(serverReachable = true, sessionsSeq = if (value >= 0) value else s.sessionsSeq)
}
