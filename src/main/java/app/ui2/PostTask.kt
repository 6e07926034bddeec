package app.ui2

import android.content.Context

class PostTask(private val context:Context, private val mode:Int): () -> Any? {
    override fun invoke():Any?{
      when(mode) {
        // Each call dispatches the current VoiceStateStore.state, whatever the mode.
        0 -> MainHandler.dispatch(context, VoiceStateStore.state)
        else -> MainHandler.dispatch(context, VoiceStateStore.state)
      }
      return Unit
    }
}
