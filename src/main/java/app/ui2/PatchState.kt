/*
 * Holds one immutable live-patch result: a sequence number, three visual scale factors and four UI
 * strings.
 */
package app.ui2

data class PatchState(
    val patchSeq: Int,
    val particleSpeed: Float,
    val particleDriftScale: Float,
    val haloIntensity: Float,
    val capsuleIdleHint: String,
    val emptyTitle: String,
    val emptySubtitle: String,
    val banner: String
) {
    /**
     * Prints the class name as State rather than PatchState.
     */
    override fun toString(): String =
        "State(patchSeq=$patchSeq, particleSpeed=$particleSpeed, particleDriftScale=$particleDriftScale, haloIntensity=$haloIntensity, capsuleIdleHint=$capsuleIdleHint, emptyTitle=$emptyTitle, emptySubtitle=$emptySubtitle, banner=$banner)"
}
