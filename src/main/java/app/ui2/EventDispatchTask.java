package app.ui2;

import java.util.concurrent.CopyOnWriteArraySet;

import app.callbacks.ZeroArgAction;

public final class EventDispatchTask implements Runnable {
    public final int mode;

    public EventDispatchTask(int mode) { this.mode = mode; }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // The state is read once so every listener gets the same snapshot.
                DaniUiSnapshot state = VoiceStateStore.state;
            // An exception here stops the remaining listeners, unlike the loop in the default
            // branch.
            for (StateListener listener : (CopyOnWriteArraySet<StateListener>) VoiceStateStore.listeners) {
                listener.onState(state);
            }
            return;
            case 1:
                AssistantSession session = AssistantSession.instance;
                AssistantSession.flushState();
            return;
            default:
                // Each listener is isolated: a Throwable from one is dropped and the rest still
                // run.
                for (ZeroArgAction listener : (CopyOnWriteArraySet<ZeroArgAction>) LivePatchManager.listeners) {
                    try {
                        listener.invoke();
                    } catch (Throwable ignored) {
                    }
                }
            return;
        }
    }
}
