/*
 * Immutable value holding a speech id with start and end positions, compared and hashed on all
 * three fields.
 */
package app.ui2;

public final class TtsSegment {

    public final int ttsId;

    public final int start;

    public final int end;

    public TtsSegment(int ttsId, int start, int end) {
        this.ttsId = ttsId;
        this.start = start;
        this.end = end;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof TtsSegment)) return false;
        TtsSegment o = (TtsSegment) other;
        if (ttsId != o.ttsId) return false;
        if (start != o.start) return false;
        return end == o.end;
    }

    @Override
    public int hashCode() {
        int result = Integer.hashCode(ttsId);
        // Standard 31-multiplier combining: for example ttsId 1, start 2, end 3 gives
        // (1*31+2)*31+3 = 1026.
        result = result * 31 + Integer.hashCode(start);
        result = result * 31 + Integer.hashCode(end);
        return result;
    }

    @Override
    public String toString() {
        // The printed name is not the class name, so logs show this form.
        return "DaniTtsSegment(ttsId=" + ttsId + ", start=" + start + ", end=" + end + ")";
    }
}
