package app.ui2

/**
 * What a settings switch does with its new state, for the switches whose setting has no
 * ToggleHandler mode (StateTransform variant 6 hands it on).
 */
fun interface ToggleCallback {
    fun invoke(checked: Boolean)
}
