package app.ui2;

import com.cysarel.MainActivity;

/**
 * Mode 0 rejects an oversized file and any other mode an oversized video, with sizeBytes and
 * limitBytes passed unchanged.
 */
public final class OversizeRejectTask implements Runnable {
    public final int mode;
    public final long sizeBytes;
    public final long limitBytes;
    public final MainActivity activity;

    public OversizeRejectTask(MainActivity activity, long sizeBytes, long limitBytes, int mode) { this.mode = mode; this.activity = activity; this.sizeBytes = sizeBytes; this.limitBytes = limitBytes; }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                MainActivity.rejectOversizedFile(activity, sizeBytes, limitBytes);
            return;
            default:
                MainActivity.onOversizedVideoRejected(activity, sizeBytes, limitBytes);
            return;
            }
        }
}
