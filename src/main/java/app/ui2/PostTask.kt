package app.ui2

import android.content.Context

class PostTask(private val context:Context, private val mode:Int): () -> Any? {
    override fun invoke():Any?{
      when(mode) {
        // Each call dispatches the current VoiceStateStore.state, whatever the mode.
        0 -> ChatHistorySaver.save(context, VoiceStateStore.state)
        else -> ChatHistorySaver.save(context, VoiceStateStore.state)
      }
      return Unit
    }
}
