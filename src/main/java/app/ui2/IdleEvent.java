/*
 * Voice event with no data, shared as the single INSTANCE.
 */
package app.ui2;

public final class IdleEvent extends VoiceEvent {
    public static final IdleEvent INSTANCE = new IdleEvent();
}
