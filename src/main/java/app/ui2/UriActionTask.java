/*
 * Stages a picked media Uri into MainActivity: mode 0 stages a video, any other mode an image,
 * each call receiving the context, Uri and activity.
 */
package app.ui2;

import android.content.Context;
import android.net.Uri;

import com.cysarel.MainActivity;

public final class UriActionTask implements Runnable {
    public final int mode;
    public final Context context;
    public final Uri uri;
    public final MainActivity activity;

    public UriActionTask(Context context, Uri uri, MainActivity activity, int mode) { this.mode = mode; this.context = context; this.uri = uri; this.activity = activity; }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                MainActivity.stageVideoFromUriAsync2(context, uri, activity);
            return;
            default:
                MainActivity.stageImageFromUri(context, uri, activity);
            return;
            }
        }
}
