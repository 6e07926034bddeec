package com.cysarel

import android.content.Intent
import android.speech.RecognitionService
import android.speech.SpeechRecognizer

/**
 * The system takes an assistant only when its voice-interaction XML names a recognition service.
 * Speech is recognised on the paired computer (the phone streams the microphone to it), so other
 * apps that ask this service to recognise are told it cannot.
 */
class DaniRecognitionService : RecognitionService() {
    override fun onStartListening(recognizerIntent: Intent?, listener: Callback) {
        runCatching { listener.error(SpeechRecognizer.ERROR_CLIENT) }
    }

    override fun onCancel(listener: Callback) {}

    override fun onStopListening(listener: Callback) {}
}
