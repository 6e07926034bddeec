/*
 * Acts on chatController in one of two ways, chosen by clearMessages.
 */
package app.ui2

/** Starts a new chat, or clears the active conversation once PairingStore.removePairedPc succeeds. */
class ResetChatAction(val clearMessages: Boolean, val chatController: ChatController, val resetCallback: CloudPc) : () -> Unit {
  override fun invoke() {
    if (clearMessages) {
      // The controller is closed before the new chat is started.
      chatController.setOpen(false)
      PairingDialogs.startNewChat(chatController.activity)
    } else if (PairingStore.removePairedPc(chatController.activity, resetCallback.pcId)) {
      // A false result from removePairedPc leaves every controller field untouched.
      chatController.activeCid = ""
      chatController.activeConvTitle = ""
      chatController.subtitle = ""
      chatController.liveTranscript = ""
      chatController.setStatus("idle")
      // This runs last, so listeners see all four fields cleared and the idle status together.
      chatController.onChanged.invoke()
    }
  }
}
