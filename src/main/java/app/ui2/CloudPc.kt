package app.ui2

/**
 * One paired computer, as PairingStore saves it in saved_paired_pcs_json. pcId is also its store
 * key.
 */
data class CloudPc(
    val pcId: String,
    val name: String,
    val lan: String,
    val ts: String,
    val ext: String,
    val token: String,
    val ek: String,
    val lastSeen: Long,
)
