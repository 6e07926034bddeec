package com.cysarel

import android.os.Bundle
import android.service.voice.VoiceInteractionService
import app.ui2.PairingStore
import app.ui2.VoiceActions

class DaniVoiceInteractionService : VoiceInteractionService() {

    companion object {
        @JvmField @Volatile
        var activeService: DaniVoiceInteractionService? = null
    }

    override fun onReady() {
        super.onReady()
        activeService = this
        // Nếu user đã bật voice service thì bật background service
        if (PairingStore.isVoiceNotifyServiceEnabled(applicationContext)) {
            VoiceActions.startBackgroundService(applicationContext)
        }
    }

    override fun onLaunchVoiceAssistFromKeyguard() {
        // Mở session khi gọi từ màn hình khoá (assist handle).
        runCatching {
            // Failures to open the session are swallowed so a keyguard launch cannot crash the
            // service.
            showSession(Bundle(), 0)
        }
    }

    override fun onShutdown() {
        // Clears the shared reference only if it still points here, so a newer instance is kept.
        if (activeService === this) activeService = null
        super.onShutdown()
    }

    override fun onDestroy() {
        if (activeService === this) activeService = null
        super.onDestroy()
    }
}
