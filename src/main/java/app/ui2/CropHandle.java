/*
 * Ten crop-handle constants, with ordinals running from NONE at 0 to PAN at 9.
 */
package app.ui2;

public enum CropHandle {
    NONE, TL, TR, BL, BR, LEFT, TOP, RIGHT, BOTTOM, PAN
}
