/*
 * Runs one of two follow-ups: mode 0 completes a sign-in on MainActivity, mode 1 shows the result
 * of an update check as a short toast. The constructor used fixes the mode, and the same fields
 * take different roles in each.
 */
package app.ui2;

import android.content.Context;
import android.widget.Toast;

import com.cysarel.MainActivity;

import java.util.List;

import org.json.JSONObject;

public final class UpdateCheckTask implements Runnable {
    public final int mode;
    public final Object target;
    public final JSONObject payload;
    public final boolean verbose;
    public final Context context;

    /**
     * Update-result form: verbose takes the isNewer flag.
     */
    public UpdateCheckTask(JSONObject payload, boolean isNewer, String latestVersion, Context context) { this.mode = 1; this.payload = payload; this.verbose = isNewer; this.target = latestVersion; this.context = context; }

    /**
     * Sign-in form: target is the activity, and the other values are handed on unchanged.
     */
    public UpdateCheckTask(MainActivity target, boolean verbose, Context context, JSONObject payload) { this.mode = 0; this.target = target; this.verbose = verbose; this.context = context; this.payload = payload; }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // The cast holds because only the activity constructor sets mode 0.
                MainActivity.completeGoogleSignInAsync2((MainActivity) target, verbose, context, payload);
            return;
            default:
                // In mode 1, target holds the latestVersion string passed in, shown as the version
                // number.
                String latest = (String) target;
                String text;
                // A null payload means the server was not reached and wins over the newer flag;
                // otherwise a newer version names latest, while the up-to-date message names the
                // version written into this code, not latest.
                if (payload == null) {
                    text = Localizer.format("Chưa kết nối được máy chủ cập nhật", "Could not reach the update server");
                } else if (verbose) {
                    text = Localizer.format("Đã có bản Hey Dani v{0} mới!", "Hey Dani v{0} is available!", latest);
                } else {
                    List strings = Localizer.languages;
                    text = Localizer.format("Bạn đang dùng bản mới nhất (v{0})", "You're on the latest version (v{0})", "1.0.41");
                }
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            return;
        }
}
}
