/*
 * Six power states, with ordinals running from ACTIVE at 0 to IN_CALL_YIELD at 5.
 */
package app.ui2;

public enum PowerState {
    ACTIVE,
    DISABLED_PASSIVE,
    NO_PERMISSION,
    SCREEN_OFF_HIBERNATE,
    BATTERY_SAVER_PAUSED,
    IN_CALL_YIELD
}
