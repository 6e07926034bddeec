package app.ui2;

import android.widget.LinearLayout;
import android.widget.TextView;

public final class LiveTaskBarHolder {
    public final LinearLayout container;
    public final PulseIndicatorView pulse;
    public final TextView label;
    public final CrossIconView cancelButton;
    public DaniActiveTaskItem task;
    /**
     * Stays null until it is first set, so it is distinct from false.
     */
    public Boolean sendReady;

    public LiveTaskBarHolder(LinearLayout container, PulseIndicatorView pulse, TextView label, CrossIconView cancelButton) {
        this.container = container;
        this.pulse = pulse;
        this.label = label;
        this.cancelButton = cancelButton;
    }
}
