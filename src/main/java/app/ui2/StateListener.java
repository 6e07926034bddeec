/*
 * Callback given each new DaniUiSnapshot of the voice state.
 */
package app.ui2;

public interface StateListener {
    void onState(DaniUiSnapshot state);
}
