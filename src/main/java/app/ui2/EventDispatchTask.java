/*
 * Runnable whose mode selects one of three broadcasts: notify state listeners, flush the assistant
 * session, or run live-patch listeners.
 */
package app.ui2;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class EventDispatchTask implements Runnable {
    public final int mode;

    public EventDispatchTask(int mode) { this.mode = mode; }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // The state is read once so every listener in the loop sees the same snapshot.
                DaniUiSnapshot state = VoiceStateStore.state;
            for (StateListener listener : VoiceStateStore.listeners) {
                listener.onState(state);
            }
            return;
            case 1:
                AssistantSession.flushState();
            return;
            default:
                for (Function0<Unit> listener : LivePatchManager.listeners) {
                    // Each failure is swallowed so one throwing listener does not stop the rest.
                    try {
                        listener.invoke();
                    } catch (Throwable ignored) {
                    }
                }
            return;
        }
    }
}
