/*
 * Mode 0 reapplies the drawer's pending state, or else the store's current one. Any other mode
 * collapses the drawer and opens the pair dialog.
 */
package app.ui2

class ResetAction(private val owner: SessionDrawer, private val mode: Int) : () -> Unit {
    override fun invoke() {
        if (mode == 0) {
            val state: DaniUiSnapshot = owner.pendingState ?: VoiceStateStore.state
            owner.applyState(state)
        } else {
            owner.setExpanded(false)
            PairingDialogs.showPairDialog(owner.activity, false)
        }
    }
}
