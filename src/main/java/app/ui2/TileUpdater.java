/*
 * Asks the system to bind the quick settings tile so it can refresh its state, using the
 * application context and ignoring any error the request throws.
 */
package app.ui2;

import android.content.ComponentName;
import android.content.Context;
import android.service.quicksettings.TileService;

import com.cysarel.DaniTileService;

public final class TileUpdater {
    public static final void requestTileListening(Context context) {
        try {
            TileService.requestListeningState(context.getApplicationContext(), new ComponentName(context.getApplicationContext(), DaniTileService.class));
        } catch (Throwable ignored) {
        }
    }
}
