/*
 * Tracks audio-focus changes in the shared AssistantSession flags, always writing them under
 * focusLock. Permanent loss clears focus, marks it abandoned and gives the focus request back to
 * the system. Transient loss, with or without ducking, only clears the flag. Regaining focus sets
 * the flag, and also resumes the session unless speech is still running with something left to
 * continue.
 */
package app.ui2

import android.content.Context
import android.media.AudioManager
import android.os.Build

class AudioFocusListener : AudioManager.OnAudioFocusChangeListener {
    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS -> {
                // The context is read before locking. With no context the flags still change, but
                // nothing is released.
                val context = AssistantSession.appContext
                synchronized(AssistantSession.focusLock) {
                    AssistantSession.hasAudioFocus = false
                    AssistantSession.abandonedFocus = true
                    try {
                        if (context != null) {
                            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                            // On API 26 and later, focus is released through the stored
                            // focusRequest, and this is skipped when it is null. Older versions
                            // release by listener.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                AssistantSession.focusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
                            } else {
                                @Suppress("DEPRECATION")
                                audioManager.abandonAudioFocus(this)
                            }
                        }
                    } catch (_: Throwable) {
                    }
                }
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> synchronized(AssistantSession.focusLock) {
                AssistantSession.hasAudioFocus = false
            }
            AudioManager.AUDIOFOCUS_GAIN -> {
                val context = AssistantSession.appContext
                // While a session is still active only the focus flag is restored; otherwise the session is resumed
                if (AssistantSession.speechRunning.get() && (AssistantSession.hasPendingSpeech() || AssistantSession.pendingResume || (AssistantSession.wasPlaying && AssistantSession.resumeOnFocus))) {
                    synchronized(AssistantSession.focusLock) {
                        AssistantSession.hasAudioFocus = true
                    }
                } else if (context != null) {
                    synchronized(AssistantSession.focusLock) {
                        AssistantSession.hasAudioFocus = true
                    }
                    AssistantSession.resumeSession(context, false)
                }
            }
        }
    }
}
