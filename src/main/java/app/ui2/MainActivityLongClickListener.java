package app.ui2;

import android.view.View;

import com.cysarel.MainActivity;

// Forwards long clicks to a MainActivity handler chosen by mode.
public final class MainActivityLongClickListener implements View.OnLongClickListener {
    public final int mode;
    public final DaniMessage item;

    public MainActivityLongClickListener(DaniMessage item, int mode) {
        this.mode = mode;
        this.item = item;
    }

    @Override
    public final boolean onLongClick(View view) {
        // The handler's result tells Android whether the long click was consumed. Every mode
        // calls onBubbleLongClick (a bubble or a file in it).
        return switch (mode) {
            case 0 -> MainActivity.onBubbleLongClick(item, view);
            default -> MainActivity.onBubbleLongClick(item, view);
        };
    }
}
