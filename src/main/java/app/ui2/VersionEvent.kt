package app.ui2

import org.json.JSONObject

/**
 * The computer's answer to an update check: a newer [version] becomes the snapshot's
 * latestApkVersion (the settings sheet's update card shows it), an answer with none clears it.
 * Without an answer ([serverInfo] null) the snapshot keeps what it knew.
 */
class VersionEvent(
    private val serverInfo: JSONObject?,
    private val isNewer: Boolean,
    private val version: String,
) : (DaniUiSnapshot) -> DaniUiSnapshot {
    override fun invoke(s: DaniUiSnapshot): DaniUiSnapshot {
        if (serverInfo == null) return s
        return s.copy(latestApkVersion = if (isNewer) version else "")
    }
}
