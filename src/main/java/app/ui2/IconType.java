/*
 * Names the icons the interface can draw, from controls such as close, mic and arrow up to editing
 * tools like crop, pen and shapes.
 */
package app.ui2;

public enum IconType {
    CLOSE,
    CAMERA,
    GALLERY,
    VIDEO,
    MIC,
    ARROW_UP,
    PLAY_SMALL,
    SETTINGS,
    BOLT,
    SERVER,
    DOWNLOAD,
    CHEVRON_RIGHT,
    CHECK,
    TRASH,
    REFRESH,
    POWER,
    SPEAKER,
    SPEAKER_OFF,
    REPLY,
    MENU,
    PLUS,
    EYE,
    EYE_OFF,
    ARROW_LEFT,
    CROP,
    ROTATE,
    COPY,
    PEN,
    ARROW_DIAG,
    RECT_SHAPE,
    CIRCLE_SHAPE,
    UNDO,
    PIN,
    PIN_FILLED,
    FILE
}
