package app.ui2

/** Shows [seconds] left in the listening window (mode 0, the only one the ticker uses). */
class CountdownUpdate(private val seconds: Int, private val mode: Int) : (DaniUiSnapshot) -> DaniUiSnapshot {
    override fun invoke(s: DaniUiSnapshot): DaniUiSnapshot = s.copy(countdownSec = seconds)
}
