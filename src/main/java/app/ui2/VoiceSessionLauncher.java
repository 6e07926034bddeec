/*
 * Opens a passive assistant overlay session through the running voice interaction service.
 */
package app.ui2;

import android.os.Bundle;
import android.service.voice.VoiceInteractionService;

import com.cysarel.DaniVoiceInteractionService;

public final class VoiceSessionLauncher {
    public static final boolean showPassiveOverlay(boolean lockscreenWake) {
        VoiceInteractionService svc = DaniVoiceInteractionService.activeService;
        // Returns false when no service is active or showSession throws, and true once the request
        // is made.
        if (svc == null) return false;
        try {
            Bundle args = new Bundle();
            args.putBoolean("passive_wake_overlay", true);
            // The lock screen flag is only added when asked, so its absence marks an ordinary
            // wake.
            if (lockscreenWake) {
                args.putBoolean("lockscreen_chat_wake", true);
            }
            svc.showSession(args, 0);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
