/*
 * Immutable result of one stream playback: whether it completed, the bytes played and the sample
 * rate, with value equality over all three fields.
 */
package app.ui2;

import app.ui.ViewHelpers;

public final class StreamPlaybackOutcome {
    public final boolean completed;
    public final int bytesPlayed;
    public final int sampleRate;

    public StreamPlaybackOutcome(boolean completed, int bytesPlayed, int sampleRate) {
        this.completed = completed;
        this.bytesPlayed = bytesPlayed;
        this.sampleRate = sampleRate;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof StreamPlaybackOutcome other)) return false;
        return completed == other.completed
                && bytesPlayed == other.bytesPlayed
                && sampleRate == other.sampleRate;
    }

    @Override
    public int hashCode() {
        // Boolean.hashCode gives 1231 for true and 1237 for false, so a completed outcome starts
        // at 1231 × 31 = 38161 before bytesPlayed is mixed in.
        int result = Boolean.hashCode(completed) * 31;
        result = ViewHelpers.hashCombineInt(bytesPlayed, result, 31);
        // The sampleRate value itself is added last (for example 44100), and since all three
        // fields feed the result, equal outcomes always hash equal.
        return Integer.hashCode(sampleRate) + result;
    }

    @Override
    public String toString() {
        return "StreamPlaybackOutcome(completed=" + completed + ", bytesPlayed=" + bytesPlayed + ", sampleRate=" + sampleRate + ")";
    }
}
