package app.ui2;

public final class ConfigHolder {
    public final int value;
    public final boolean enabled;
    public final ChunkStream extra;

    /**
     * This form leaves extra null, so readers must handle a missing queue.
     */
    public ConfigHolder(int value, boolean enabled) {
        this(value, enabled, null);
    }

    public ConfigHolder(int value, boolean enabled, ChunkStream extra) {
        this.value = value;
        this.enabled = enabled;
        this.extra = extra;
    }
}
