package app.ui2;

public final class TtsPlayItem {
    public final int ttsId;
    public final boolean streamed;
    public final ChunkStream stream;

    /**
     * This form leaves stream null, so readers must handle a missing queue.
     */
    public TtsPlayItem(int ttsId, boolean streamed) {
        this(ttsId, streamed, null);
    }

    public TtsPlayItem(int ttsId, boolean streamed, ChunkStream stream) {
        this.ttsId = ttsId;
        this.streamed = streamed;
        this.stream = stream;
    }
}
