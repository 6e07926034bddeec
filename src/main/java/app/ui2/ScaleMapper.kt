package app.ui2

/**
 * Maps a coordinate normalised over the whole photo into a pixel of the cropped one: the crop
 * starts at [origin] and spans [span] of the photo along [axis] (0 x, 1 y) and is [sizePx] long.
 */
class ScaleMapper(private val origin: Float, private val span: Float, private val sizePx: Float, val axis: Int) : (Float) -> Float {
    override fun invoke(v: Float): Float = (v - origin) / span * sizePx
}
