package com.cysarel

import android.content.Context
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import app.ui2.Localizer
import app.ui2.PairingStore
import app.ui2.TileUpdater
import app.ui2.VoiceActions

/**
 * Quick-settings tile for "run in background": it shows whether the background voice service is
 * on and a tap turns it on or off. The service and VoiceActions call requestTileListening after
 * every change, so the system asks the tile to listen and it redraws.
 */
class DaniTileService : TileService() {

    override fun onStartListening() {
        super.onStartListening()
        updateTile()
    }

    override fun onClick() {
        super.onClick()
        VoiceActions.setVoiceNotifyService(this, !PairingStore.isVoiceNotifyServiceEnabled(this))
        updateTile()
    }

    private fun updateTile() {
        val tile = qsTile ?: return
        val enabled = PairingStore.isVoiceNotifyServiceEnabled(this)
        tile.state = if (enabled) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.label = "Hey Dani"
        // The subtitle line exists from API 29.
        if (Build.VERSION.SDK_INT >= 29) {
            tile.subtitle = when {
                !enabled -> Localizer.localize(this, "Tắt chạy ngầm", "Background off")
                DaniVoiceService.activeService != null -> Localizer.localize(this, "Đang chạy ngầm", "Running in background")
                else -> Localizer.localize(this, "Đang khởi động", "Starting")
            }
        }
        tile.updateTile()
    }

    companion object {
        @JvmStatic
        fun requestTileListening(context: Context) = TileUpdater.requestTileListening(context)
    }
}
