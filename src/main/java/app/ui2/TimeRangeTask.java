package app.ui2;

import com.cysarel.MainActivity;

/**
 * Mode 0 rejects an oversized file and any other mode an oversized video, with start and end
 * passed unchanged.
 */
public final class TimeRangeTask implements Runnable {
    public final int mode;
    public final long start;
    public final long end;
    public final MainActivity activity;

    public TimeRangeTask(MainActivity activity, long start, long end, int mode) { this.mode = mode; this.activity = activity; this.start = start; this.end = end; }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                MainActivity.rejectOversizedFile(activity, start, end);
            return;
            default:
                MainActivity.onOversizedVideoRejected(activity, start, end);
            return;
            }
        }
}
