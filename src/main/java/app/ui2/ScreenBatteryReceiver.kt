package app.ui2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import com.cysarel.DaniVoiceService

/**
 * Registered by the voice service for screen on/off, battery saver and battery changes. Each one
 * recomputes the session's power state, which decides whether the wake word may listen.
 */
class ScreenBatteryReceiver(private val service: DaniVoiceService) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BATTERY_CHANGED) {
            val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
            // As at registration: a missing level or scale keeps the previous percentage.
            if (level >= 0 && scale > 0) service.batteryPct = (level * 100 / scale).coerceIn(0, 100)
            service.isCharging = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
        }
        // The broadcast itself says which way the screen went; PowerManager may lag behind it.
        val screenOn = when (intent.action) {
            Intent.ACTION_SCREEN_ON -> true
            Intent.ACTION_SCREEN_OFF -> false
            else -> service.isScreenInteractive()
        }
        val powerSave = runCatching { service.powerManager.isPowerSaveMode }.getOrDefault(false)
        AssistantSession.updatePowerState(screenOn, powerSave, service.batteryPct, service.isCharging)
    }
}
