package app.ui2

/**
 * One mark drawn on a photo in the editor: a freehand line, an arrow, a box or an ellipse, by
 * [tool]. [points] are normalised 0..1 over the whole (rotated) photo, so a crop changes nothing
 * about them; the pen keeps every point, the shapes keep their first and last.
 */
data class MarkupItem(val tool: AnnotationTool, val color: Int, val points: List<NormPoint>)
