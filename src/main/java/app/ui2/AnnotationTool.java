/*
 * Lists the five tools an image annotation step can pick from.
 */
package app.ui2;

public enum AnnotationTool {
    CROP,
    PEN,
    ARROW,
    RECT,
    CIRCLE
}
