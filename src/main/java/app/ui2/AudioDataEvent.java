/*
 * Voice event that carries a raw byte array of audio data.
 */
package app.ui2;

public final class AudioDataEvent extends VoiceEvent {
    public final byte[] data;

    public AudioDataEvent(byte[] data) {
        this.data = data;
    }
}
