/*
 * Voice event carrying an audio byte buffer together with a separate length count.
 */
package app.ui2;

public final class AudioChunkEvent extends VoiceEvent {
    public final byte[] data;
    public final int length;

    public AudioChunkEvent(byte[] data, int length) {
        this.data = data;
        this.length = length;
    }
}
