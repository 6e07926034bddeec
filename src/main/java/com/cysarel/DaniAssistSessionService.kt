package com.cysarel

import android.os.Bundle
import android.service.voice.VoiceInteractionSession
import android.service.voice.VoiceInteractionSessionService
import app.ui2.VoiceOverlaySession

/** Bound by the system for each assist request; every session is the app's voice overlay. */
class DaniAssistSessionService : VoiceInteractionSessionService() {
    override fun onNewSession(args: Bundle?): VoiceInteractionSession = VoiceOverlaySession(this)
}
