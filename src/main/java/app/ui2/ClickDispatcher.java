/*
 * Stateless click listener whose which index picks a static handler: 0 the overlay background, 1
 * the spare card, and any other value the main screen's quote chip; only the view is forwarded.
 */
package app.ui2;

import android.view.View;

import com.cysarel.AssistActivity;
import com.cysarel.MainActivity;

public final class ClickDispatcher implements View.OnClickListener {
    public final int which;

    public ClickDispatcher(int which) { this.which = which; }

    @Override
    public final void onClick(View v) {
        switch (which) {
            case 0:
                AssistActivity.onOverlayBackgroundClick(v);
            return;
            case 1:
                AssistActivity.onSpareCardClick(v);
            return;
            default:
                MainActivity.onQuoteChipClick(v);
            return;
            }
        }
}
