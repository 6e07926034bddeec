package app.ui2;

import android.widget.LinearLayout;
import android.widget.TextView;

public final class ComposerViewHolder {
    public final LinearLayout container;
    public final PulseIndicatorView presenter;
    public final TextView label;
    public final CrossIconView viewModel;
    public DaniActiveTaskItem session;
    /**
     * Stays null until it is first set, so it is distinct from false.
     */
    public Boolean sendReady;

    public ComposerViewHolder(LinearLayout container, PulseIndicatorView presenter, TextView label, CrossIconView viewModel) {
        this.container = container;
        this.presenter = presenter;
        this.label = label;
        this.viewModel = viewModel;
    }
}
