/*
 * Stores the app's pairing, subscription, account and chat settings in one private
 * SharedPreferences file, and caches conversation lists and chat transcripts as JSON files in the
 * app's files directory. Pairing data comes in through savePairing and applyRemoteSettings. It is
 * kept both as flat keys for the current PC and as a JSON list of saved PCs, and that list is
 * trimmed to the tier's PC limit. Active conversation, title, pinned ids and the conversation
 * cache file are scoped by a per-PC storage key; the unscoped keys are read only while at most one
 * PC is saved. publishState and switchToPairedPc read these values back into VoiceStateStore.
 * Cache writes compare content hashes kept in volatile fields or a concurrent map, then write
 * under a lock through a temp-file rename.
 */
package app.ui2

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.os.Build
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** Shared app preferences and on-disk caches for pairing, account, settings and chat history. */
object PairingStore {
    /**
     * Every accessor below goes through this. It always resolves the application context, so an
     * Activity and the application read and write the same preference file.
     */
    fun getPrefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences("cysarel_standalone_prefs", Context.MODE_PRIVATE)

    /**
     * Getters of this shape trim the stored text and return an empty string instead of null when
     * the key is missing.
     */
    fun getAuthToken(context: Context): String = getPrefs(context).getString("auth_token", "")?.trim().orEmpty()
    /**
     * URL getters pass the stored value through normalizeUrl, so callers always get a scheme and,
     * when the host has none, the default port. normalizeUrl trims on its own, which is why the
     * discovered_* getters skip trim.
     */
    fun getPrimaryUrl(context: Context): String = normalizeUrl(getPrefs(context).getString("primary_url", "")?.trim().orEmpty())
    fun getDiscoveredLanUrl(context: Context): String = normalizeUrl(getPrefs(context).getString("discovered_lan_url", "").orEmpty())
    fun getDiscoveredWanUrl(context: Context): String = normalizeUrl(getPrefs(context).getString("discovered_wan_url", "").orEmpty())
    fun getDiscoveredTsUrl(context: Context): String = normalizeUrl(getPrefs(context).getString("discovered_ts_url", "").orEmpty())
    fun getDiscoveredExtUrl(context: Context): String = normalizeUrl(getPrefs(context).getString("discovered_ext_url", "").orEmpty())
    /**
     * Empty when no name was stored. getPcDisplayName supplies the fallbacks for display.
     */
    fun getPairedPcName(context: Context): String = getPrefs(context).getString("paired_pc_name", "")?.trim().orEmpty()
    /**
     * Holds either the id given at pairing or the one applyRemoteSettings received. A change here
     * changes getPcStorageKey and so every scoped key.
     */
    fun getPairedPcId(context: Context): String = getPrefs(context).getString("paired_pc_id", "")?.trim().orEmpty()

    /**
     * savePairing writes the ext URL here, or the ts URL when ext is empty.
     */
    fun getDiscoveredDirectUrl(context: Context): String = normalizeUrl(getPrefs(context).getString("discovered_direct_url", "").orEmpty())
    fun getE2eeKey(context: Context): String = getPrefs(context).getString("e2ee_key_b64", "")?.trim().orEmpty()
    /**
     * True for any non-blank stored key. The value is not checked for format.
     */
    fun hasE2eeKey(context: Context): Boolean = getE2eeKey(context).isNotEmpty()
    /**
     * A missing, null or blank value comes back as "[]", so callers can hand the result straight
     * to JSONArray.
     */
    fun getLinkedPcsJson(context: Context): String = getPrefs(context).getString("linked_pcs_json", "[]")?.trim().orEmpty().ifEmpty { "[]" }

    fun setLinkedPcsJson(context: Context, linkedPcsJson: String?) {
        // A null or blank input is stored as "[]", which keeps the getter's guarantee on the write
        // side as well.
        getPrefs(context).edit().putString("linked_pcs_json", linkedPcsJson?.trim().orEmpty().ifEmpty { "[]" }).apply()
    }
    /**
     * The stored tier is normalized on every read, so an unknown stored value reads as "free".
     */
    fun getSubscriptionTier(context: Context): String = normalizeTier(getPrefs(context).getString("subscription_tier", "free"))

    /**
     * Matching ignores case and surrounding spaces. For example, " PRO " gives "pro", while null,
     * "" or "gold" give "free".
     */
    fun normalizeTier(value: String?): String = when (value?.trim()?.lowercase().orEmpty()) {
        "pro" -> "pro"
        "premium" -> "premium"
        else -> "free"
    }

    /**
     * Returns null both when nothing is stored and when the text is not a JSON object. Callers
     * treat null the same as having no server limits.
     */
    fun getSubscriptionTierInfo(context: Context): JSONObject? {
        val raw = getPrefs(context).getString("subscription_tier_info_json", "")?.trim().orEmpty()
        if (raw.isEmpty()) return null
        return try {
            JSONObject(raw)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * A positive max_pcs from the server info always wins. Otherwise the tier default applies: 5
     * for premium, 2 for pro, 1 otherwise. For example, tier pro with info {"max_pcs":0} fails the
     * >0 test and gives 2.
     */
    fun getMaxPcs(context: Context): Int {
        val tier = getSubscriptionTier(context)
        val info = getSubscriptionTierInfo(context)
        val fromInfo = info?.optInt("max_pcs", 0) ?: 0
        if (fromInfo > 0) return fromInfo
        return when (tier) {
            "premium" -> 5
            "pro" -> 2
            else -> 1
        }
    }

    /**
     * Maps the tier to its display label. Input is normalized first, so any unknown value shows as
     * the free label.
     */
    fun formatTierLabel(tier: String?): String = when (normalizeTier(tier)) {
        "pro" -> "Pro"
        "premium" -> "Premium"
        else -> "Free"
    }

    /**
     * Copies only the listed keys, and only when the target lacks them. Because
     * applyRemoteSettings starts the target from tier_info, values nested in tier_info win over
     * the same keys sent at the top level.
     */
    private fun copyRemoteKeys(target: JSONObject, src: JSONObject) {
        for (key in listOf(
            "file_max_mb",
            "file_limit_bytes",
            "video_max_mb",
            "video_limit_bytes",
            "live_dubbing_enabled",
            "max_pcs",
            "tier"
        )) {
            // A put that throws is skipped for that key only; the loop goes on with the remaining
            // keys.
            if (!target.has(key) && src.has(key)) {
                try {
                    target.put(key, src.get(key))
                } catch (_: Exception) {
                }
            }
        }
    }

    /**
     * Premium returns -1 before any server info is consulted. Otherwise the order is
     * video_limit_bytes when positive, then video_max_mb in MiB, then 20 MiB for pro and 5 MiB for
     * free. For example, video_max_mb 12.5 gives 12.5 × 1048576 = 13107200.
     */
    fun getVideoLimitBytes(context: Context): Long {
        val tier = getSubscriptionTier(context)
        // The -1 here is a return value, not a byte count. Any caller comparing sizes against it
        // has to handle it separately.
        if (tier == "premium") return -1L
        val info = getSubscriptionTierInfo(context)
        val fromBytes = info?.optLong("video_limit_bytes", -1L) ?: -1L
        if (fromBytes > 0L) return fromBytes
        val fromMb = info?.optDouble("video_max_mb", -1.0) ?: -1.0
        // The double is truncated toward zero by toLong, so fractional bytes are dropped.
        if (fromMb > 0.0) return (fromMb * 1024.0 * 1024.0).toLong()
        return if (tier == "pro") 20L * 1024L * 1024L else 5L * 1024L * 1024L
    }

    /**
     * Follows the same order as the video limit, using the file keys. With no usable file keys it
     * returns getVideoLimitBytes, so the file limit then equals the video limit, tier defaults
     * included.
     */
    fun getFileLimitBytes(context: Context): Long {
        val tier = getSubscriptionTier(context)
        if (tier == "premium") return -1L
        val info = getSubscriptionTierInfo(context)
        val fromBytes = info?.optLong("file_limit_bytes", -1L) ?: -1L
        if (fromBytes > 0L) return fromBytes
        val fromMb = info?.optDouble("file_max_mb", -1.0) ?: -1.0
        if (fromMb > 0.0) return (fromMb * 1024.0 * 1024.0).toLong()
        // This fallback re-reads the tier and info inside getVideoLimitBytes. Premium cannot reach
        // this point because it returned earlier.
        return getVideoLimitBytes(context)
    }

    /**
     * Unpaired gives a localized label. Otherwise the order is name, then primary URL without its
     * scheme, then "CysaRel-PC".
     */
    fun getPcDisplayName(context: Context): String {
        // This depends on isPaired, so a stored name with no token still shows as unpaired.
        if (!isPaired(context)) return Localizer.localize(context, "Chưa ghép đôi", "Unpaired")
        return getPairedPcName(context).ifEmpty {
            // Only the lowercase scheme prefixes are removed. normalizeUrl keeps the case of an
            // incoming scheme, so an uppercase one would stay in the label.
            getPrimaryUrl(context).removePrefix("https://").removePrefix("http://").ifEmpty { "CysaRel-PC" }
        }
    }

    /**
     * Requires a token plus at least one of the lan, ts, ext or primary URLs. The wan and direct
     * URLs are not checked.
     */
    fun isPaired(context: Context): Boolean =
        getAuthToken(context).isNotEmpty() &&
                (getDiscoveredLanUrl(context).isNotEmpty() || getDiscoveredTsUrl(context).isNotEmpty() || getDiscoveredExtUrl(context).isNotEmpty() || getPrimaryUrl(context).isNotEmpty())

    /**
     * Every character outside letters, digits, '.', '_' and '-' becomes '_', and the result is cut
     * to 48 chars. For example, "My PC #1" gives "My_PC__1", and blank or null input gives
     * "default".
     */
    fun sanitizeStoreKey(value: String?): String {
        val safe = (value ?: "").trim().replace(Regex("[^a-zA-Z0-9._-]"), "_").take(48)
        return safe.ifEmpty { "default" }
    }

    /**
     * A non-blank id is returned trimmed but not sanitized. Only the name path goes through
     * sanitizeStoreKey, after lowercasing.
     */
    fun resolveStoreKey(pcId: String?, pcName: String?): String {
        val fromId = (pcId ?: "").trim()
        if (fromId.isNotEmpty()) return fromId
        return sanitizeStoreKey((pcName ?: "").trim().lowercase())
    }

    fun getPcStorageKey(context: Context): String {
        val id = getPairedPcId(context)
        if (id.isNotEmpty()) return sanitizeStoreKey(id)
        val name = getPairedPcName(context)
        if (name.isNotEmpty()) return sanitizeStoreKey(name.lowercase())
        val primary = getPrimaryUrl(context)
        if (primary.isNotEmpty()) return sanitizeStoreKey(primary.removePrefix("https://").removePrefix("http://"))
        return "default"
    }

    /**
     * Written only by applyRemoteSettings in this object, and only when the server sent
     * device_locked.
     */
    fun isDeviceLocked(context: Context): Boolean =
        getPrefs(context).getBoolean("device_locked", false)

    /**
     * Follows getChatTargetMode, which reduces every stored value to "ide" or "dani".
     */
    fun isIdeTargetMode(context: Context): Boolean =
        getChatTargetMode(context) == "ide"

    /**
     * An unknown or missing stored value reads as "system", so the result is always one of the
     * three modes.
     */
    fun getAppThemeMode(context: Context): String {
        val raw = getPrefs(context).getString("app_theme_mode", "system")?.trim()?.lowercase().orEmpty()
        return when (raw) {
            "light", "dark", "system" -> raw
            else -> "system"
        }
    }

    /**
     * Applies the same three-value whitelist as the getter before writing, so an invalid mode is
     * stored as "system".
     */
    fun setAppThemeMode(context: Context, mode: String) {
        val normalized = mode.trim().lowercase().let {
            if (it == "light" || it == "dark" || it == "system") it else "system"
        }
        getPrefs(context).edit().putString("app_theme_mode", normalized).apply()
    }

    /**
     * Joins manufacturer and model. distinct drops the model when it exactly equals the
     * manufacturer, and the fixed fallback applies when both are blank.
     */
    fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER.orEmpty().trim()
        val model = Build.MODEL.orEmpty().trim()
        return listOf(manufacturer, model).filter { it.isNotEmpty() }.distinct().joinToString(" ").trim()
            .ifEmpty { "Android Device" }
    }

    /**
     * Only read and written here. publishState uses it to decide whether a pinned list that
     * differs from the state should replace it.
     */
    fun isPinnedSyncDirty(context: Context): Boolean =
        getPrefs(context).getBoolean("pinned_sync_dirty", false)

    @JvmStatic fun setPinnedSyncDirty(context: Context, dirty: Boolean) {
        getPrefs(context).edit().putBoolean("pinned_sync_dirty", dirty).apply()
    }

    /**
     * Overwrites speaker_id with a fixed value. publishState likewise forces the same id into the
     * state.
     */
    fun resetSpeakerId(context: Context) {
        getPrefs(context).edit().putString("speaker_id", "Dani").apply()
    }

    /**
     * Returns the saved list plus, when paired and missing from it, the current pairing. That
     * extra entry is built from the flat keys and put at index 0 with lastSeen set to now. It is
     * not written back here, so callers that save the result also persist it.
     */
    fun loadPairedPcs(context: Context): ArrayList<CloudPc> {
        val raw = getPrefs(context).getString("saved_paired_pcs_json", "")?.trim().orEmpty()
        val list = ArrayList<CloudPc>()
        val seen = HashSet<String>()
        // Text that is not a JSON array yields no saved entries. Because runCatching wraps the
        // loop, entries parsed before a malformed element are kept.
        if (raw.startsWith("[")) {
            runCatching {
                val arr = JSONArray(raw)
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val pcId = o.optString("pc_id", "").trim()
                    val name = o.optString("name", "").trim()
                    // Entries with a blank pc_id are dropped, and for a repeated id the first
                    // occurrence wins.
                    if (pcId.isEmpty() || !seen.add(pcId)) continue
                    list += CloudPc(
                        pcId = pcId,
                        name = name.ifEmpty { "CysaRel-PC" },
                        lan = normalizeUrl(o.optString("lan", "")),
                        ts = normalizeUrl(o.optString("ts", "")),
                        ext = normalizeUrl(o.optString("ext", "")),
                        token = o.optString("token", "").trim(),
                        ek = o.optString("ek", "").trim(),
                        lastSeen = o.optLong("last_seen", 0L)
                    )
                }
            }
        }
        if (isPaired(context)) {
            // Without a stored id, the current PC's key is its sanitized, lowercased display name.
            // trimAndSavePairedPcs and removePairedPc compute currentKey the same way, so they
            // match this entry.
            val key = getPairedPcId(context).ifEmpty {
                sanitizeStoreKey(getPcDisplayName(context).lowercase())
            }
            if (key.isNotEmpty() && !seen.contains(key)) {
                list.add(0, CloudPc(
                    pcId = key,
                    name = getPcDisplayName(context),
                    lan = getDiscoveredLanUrl(context),
                    ts = getDiscoveredTsUrl(context),
                    ext = getDiscoveredExtUrl(context),
                    token = getAuthToken(context),
                    ek = getE2eeKey(context),
                    lastSeen = System.currentTimeMillis()
                ))
            }
        }
        return list
    }

    /**
     * Replaces the whole stored list with exactly these entries, in order. No limit is applied
     * here; callers call take(maxPcs) first.
     */
    fun savePairedPcs(pcs: List<CloudPc>, context: Context) {
        val arr = JSONArray()
        for (pc in pcs) {
            arr.put(JSONObject()
                .put("pc_id", pc.pcId)
                .put("name", pc.name)
                .put("lan", pc.lan)
                .put("ts", pc.ts)
                .put("ext", pc.ext)
                .put("token", pc.token)
                .put("ek", pc.ek)
                .put("last_seen", pc.lastSeen))
        }
        getPrefs(context).edit().putString("saved_paired_pcs_json", arr.toString()).apply()
    }

    /** Keeps the current PC first and drops entries beyond the tier's PC limit. */
    fun trimAndSavePairedPcs(context: Context) {
        // coerceAtLeast(1) keeps at least one entry even if the server sent a zero or negative
        // limit.
        val maxPcs = getMaxPcs(context).coerceAtLeast(1)
        var pcs: List<CloudPc> = loadPairedPcs(context)
        // An empty list leaves prefs untouched instead of writing "[]".
        if (pcs.isEmpty()) return
        val currentKey = if (isPaired(context)) {
            getPairedPcId(context).ifEmpty { sanitizeStoreKey(getPcDisplayName(context).lowercase()) }
        } else ""
        if (currentKey.isNotEmpty()) {
            val current = pcs.firstOrNull { it.pcId == currentKey }
            if (current != null) {
                // The current PC is moved to the front so that take(maxPcs) never drops it. The
                // rest keep their relative order.
                pcs = listOf(current) + pcs.filter { it.pcId != currentKey }
            }
        }
        savePairedPcs(pcs.take(maxPcs), context)
    }

    fun savePairing(
        context: Context,
        pcName: String,
        lanUrl: String,
        tailscaleUrl: String,
        extUrl: String,
        token: String,
        pcId: String?,
        e2eeKey: String?
    ) {
        // The storage key is read before any write, so the last step can tell whether this pairing
        // moved conversations to a different per-PC scope.
        val previousKey = getPcStorageKey(context)
        val lan = normalizeUrl(lanUrl)
        val ts = normalizeUrl(tailscaleUrl)
        val ext = normalizeUrl(extUrl)
        // The primary URL prefers lan, then ts, then ext, all already normalized.
        val primary = lan.ifEmpty { ts.ifEmpty { ext } }
        val name = pcName.trim().ifEmpty { "CysaRel-PC" }
        val authToken = token.trim()
        var id = pcId?.trim().orEmpty()
        val key = e2eeKey?.trim().orEmpty()
        // The base fields are always overwritten, even with empty strings. Only the id and the
        // encryption key get the null-means-keep handling below.
        val editor = getPrefs(context).edit()
            .putString("paired_pc_name", name)
            .putString("discovered_lan_url", lan)
            .putString("discovered_ts_url", ts)
            .putString("discovered_ext_url", ext)
            .putString("discovered_direct_url", ext.ifEmpty { ts })
            .putString("primary_url", primary)
            .putString("auth_token", authToken)
        // A null id or key leaves the stored value untouched; an empty one clears it.
        if (pcId != null) {
            if (id.isNotEmpty()) editor.putString("paired_pc_id", id) else editor.remove("paired_pc_id")
        }
        if (e2eeKey != null) {
            if (key.isNotEmpty()) editor.putString("e2ee_key_b64", key) else editor.remove("e2ee_key_b64")
        }
        // apply updates the in-memory prefs right away, so the getPairedPcId and getE2eeKey reads
        // below already see the values written here.
        editor.apply()
        // When no id was given, the id falls back to the stored one, which is kept when pcId was
        // null. After that it is the sanitized lowercased name; for example, "Office PC" gives
        // "office_pc".
        if (id.isEmpty()) id = getPairedPcId(context)
        if (id.isEmpty()) id = sanitizeStoreKey(name.lowercase())
        val pc = CloudPc(
            pcId = id,
            name = name,
            lan = lan,
            ts = ts,
            ext = ext,
            token = authToken,
            ek = key.ifEmpty { getE2eeKey(context) },
            lastSeen = System.currentTimeMillis()
        )
        val maxPcs = getMaxPcs(context).coerceAtLeast(1)
        // The list loaded here may already hold a synthesized entry for this same pairing.
        // Filtering by id removes it, or an older copy, before the fresh entry goes first. For
        // example, with limit 2 and saved [B, C], pairing A gives [A, B].
        val pcs = loadPairedPcs(context).filter { it.pcId != pc.pcId }.toMutableList()
        pcs.add(0, pc)
        savePairedPcs(pcs.take(maxPcs), context)
        // When the scope changed, both write hashes are cleared so the next cache save for the new
        // PC is not skipped as unchanged.
        if (previousKey != getPcStorageKey(context)) {
            conversationsHash = ""
            legacyHistoryHash = ""
        }
    }

    /**
     * Returns false and changes nothing when the id is not in the loaded list. Otherwise it
     * re-pairs with the saved entry's data, then reloads the conversations, pins, active id and
     * transcript under the new storage key and pushes them in one state update.
     */
    fun switchToPairedPc(context: Context, targetPcId: String): Boolean {
        val pc = loadPairedPcs(context).firstOrNull { it.pcId == targetPcId } ?: return false
        savePairing(context, pc.name, pc.lan, pc.ts, pc.ext, pc.token, pc.pcId, pc.ek)
        val activeCid = getActiveConversationId(context)
        val conversations = loadConversationsCache(context)
        val pinned = loadPinnedConversationIds(context)
        val pinnedSet = pinned.toSet()
        // Pinned flags come from the scoped pinned-id list, not from the flags stored in the cache
        // file.
        val merged = conversations.map { it.copy(pinned = it.cid in pinnedSet) }
        val transcript = loadChatHistory(context, activeCid)
        var activeTitle = getActiveConversationTitle(context)
        // An empty stored title falls back to the cached conversation's title. It stays empty when
        // the active id is not in the cache.
        if (activeTitle.isEmpty()) {
            activeTitle = merged.firstOrNull { it.cid == activeCid }?.title.orEmpty()
        }
        VoiceStateStore.updateState {
            it.copy(
                conversations = merged,
                activeCid = activeCid,
                activeConvTitle = activeTitle,
                pinnedCids = pinned,
                messages = transcript
            )
        }
        return true
    }

    /**
     * Returns whether the id was among the saved PCs.
     */
    fun removePairedPc(context: Context, pcId: String): Boolean {
        // A blank id returns false at once, so nothing is saved or removed.
        val targetId = pcId.trim()
        if (targetId.isEmpty()) return false
        // The current key is taken before anything is removed, so it names the PC that was active
        // when the call started.
        val currentKey = if (isPaired(context)) {
            getPairedPcId(context).ifEmpty { sanitizeStoreKey(getPcDisplayName(context).lowercase()) }
        } else ""
        val maxPcs = getMaxPcs(context).coerceAtLeast(1)
        val saved = loadPairedPcs(context)
        // The remaining list is also cut to the tier limit, so a removal can drop extra entries
        // beyond that limit.
        val remaining = saved.filter { it.pcId != targetId }.take(maxPcs)
        try {
            // The linked list is filtered as well. Any parse or type error is swallowed, leaving
            // the linked JSON unchanged.
            val arr = JSONArray(getLinkedPcsJson(context))
            val kept = JSONArray()
            var removed = false
            for (i in 0 until arr.length()) {
                // Object entries give their pc_id. Plain string entries have no JSON object, so
                // the element text is used instead.
                val entryId = arr.optJSONObject(i)?.optString("pc_id", "")?.trim()
                    ?: arr.optString(i, "").trim()
                if (entryId == targetId) removed = true else kept.put(arr.get(i))
            }
            // The linked JSON is rewritten only when at least one entry matched.
            if (removed) setLinkedPcsJson(context, kept.toString())
        } catch (_: Throwable) {
        }
        // Removing the active PC switches to the first remaining entry, which re-pairs through
        // savePairing. With none left, the list and flat pairing keys are cleared and the write
        // hashes reset, as in savePairing.
        if (targetId == currentKey) {
            if (remaining.isNotEmpty()) {
                savePairedPcs(remaining, context)
                switchToPairedPc(context, remaining.first().pcId)
            } else {
                savePairedPcs(emptyList(), context)
                clearPairing(context)
                conversationsHash = ""
                legacyHistoryHash = ""
            }
        } else {
            savePairedPcs(remaining, context)
        }
        // The result comes from the list loaded before removal. That list can include the
        // synthesized current-PC entry, so removing the active pairing reports true even if it was
        // never saved.
        return saved.any { it.pcId == targetId }
    }

    /**
     * Applies a server settings object. The limits info is replaced, not merged with the stored
     * one, and is built from tier_info plus any flat keys tier_info lacks. For example,
     * {"tier_info":{"max_pcs":3},"max_pcs":5,"file_max_mb":10} stores
     * {"max_pcs":3,"file_max_mb":10}.
     */
    fun applyRemoteSettings(context: Context, settings: JSONObject) {
        val tierInfo = settings.optJSONObject("tier_info")
        val hasFlat = settings.has("file_max_mb") || settings.has("file_limit_bytes") ||
            settings.has("video_max_mb") || settings.has("video_limit_bytes") ||
            settings.has("live_dubbing_enabled") || settings.has("max_pcs")
        // When neither tier_info nor any flat limit key is present, the stored info is left
        // untouched.
        if (tierInfo != null || hasFlat) {
            val merged = try {
                // A copy is made through its text so that copyRemoteKeys never adds keys into the
                // caller's nested tier_info object.
                JSONObject(tierInfo?.toString() ?: "{}")
            } catch (_: Exception) { JSONObject() }
            copyRemoteKeys(merged, settings)
            getPrefs(context).edit().putString("subscription_tier_info_json", merged.toString()).apply()
        }
        // A top-level tier wins over tier_info's. When both are blank, the stored tier is kept.
        val tier = settings.optString("tier", "").trim().ifEmpty {
            tierInfo?.optString("tier", "")?.trim().orEmpty()
        }
        if (tier.isNotEmpty()) {
            getPrefs(context).edit().putString("subscription_tier", normalizeTier(tier)).apply()
        }
        // device_locked is written only when the key is present, so a missing key does not unlock
        // the device.
        if (settings.has("device_locked")) {
            getPrefs(context).edit().putBoolean("device_locked", settings.optBoolean("device_locked", false)).apply()
        }
        // A non-blank pc_id replaces the stored id, which also changes getPcStorageKey and the
        // scope used by every conversation key and cache file.
        val pcId = settings.optString("pc_id", "").trim()
        if (pcId.isNotEmpty()) {
            getPrefs(context).edit().putString("paired_pc_id", pcId).apply()
        }
        // The linked list is replaced only when the key holds an array. A missing or non-array
        // value leaves it as it was.
        settings.optJSONArray("linked_pcs")?.let { arr ->
            setLinkedPcsJson(context, arr.toString())
        }
        settings.optJSONObject("account")?.let { account ->
            val email = account.optString("email", "").trim()
            // The account is saved only when an email or session token arrived. Blank fields then
            // keep their stored values instead of wiping them.
            val displayName = account.optString("display_name", "").trim()
            val session = account.optString("session_token", "").trim()
            if (email.isNotEmpty() || session.isNotEmpty()) {
                saveAccount(
                    context,
                    email = email.ifEmpty { getAccountEmail(context) },
                    displayName = displayName.ifEmpty { getAccountDisplayName(context) },
                    sessionToken = session.ifEmpty { getAccountSessionToken(context) },
                    tier = tier
                )
            }
        }
        // Keep the paired-devices list in sync with current tier limits.
        trimAndSavePairedPcs(context)
    }

    /**
     * The stored provider is normalized on every read, so unknown values read as "gemini".
     */
    fun getDaniApiProvider(context: Context): String =
        normalizeProvider(getPrefs(context).getString("dani_api_provider", "gemini"))

    /**
     * Matching ignores case and spaces, and "claude" is accepted as an alias. Null, blank or
     * anything else gives "gemini".
     */
    fun normalizeProvider(value: String?): String = when (value?.trim()?.lowercase().orEmpty()) {
        "openai" -> "openai"
        "anthropic", "claude" -> "anthropic"
        else -> "gemini"
    }

    /**
     * Returns the fixed default model for the normalized provider.
     */
    fun defaultModelForProvider(provider: String?): String = when (normalizeProvider(provider)) {
        "openai" -> "gpt-4o-mini"
        "anthropic" -> "claude-3-5-sonnet-latest"
        else -> "gemini-2.5-flash"
    }

    /**
     * Stores the model trimmed but otherwise as given. No check against the provider is made here.
     */
    fun setDaniApiModel(context: Context, model: String) {
        getPrefs(context).edit().putString("dani_api_model", model.trim()).apply()
    }

    fun getDaniApiKey(context: Context): String = getPrefs(context).getString("dani_api_key", "")?.trim().orEmpty()
    /**
     * True when the server reported a key as set, even if none is stored on this device.
     */
    fun hasDaniApiKey(context: Context): Boolean =
        getPrefs(context).getBoolean("dani_api_key_set_remote", false) || getDaniApiKey(context).isNotEmpty()
    fun getAccountEmail(context: Context): String = getPrefs(context).getString("account_email", "")?.trim().orEmpty()
    fun getAccountDisplayName(context: Context): String = getPrefs(context).getString("account_display_name", "")?.trim().orEmpty()
    fun getAccountSessionToken(context: Context): String = getPrefs(context).getString("account_session_token", "")?.trim().orEmpty()
    /**
     * Either a session token or an email alone counts as having a session.
     */
    fun hasAccountSession(context: Context): Boolean =
        getAccountSessionToken(context).isNotEmpty() || getAccountEmail(context).isNotEmpty()

    /**
     * Writes all three account fields in one edit, trimmed, even when they are empty.
     */
    fun saveAccount(context: Context, email: String, displayName: String, sessionToken: String, tier: String?) {
        val prefs = getPrefs(context)
        prefs.edit()
            .putString("account_email", email.trim())
            .putString("account_display_name", displayName.trim())
            .putString("account_session_token", sessionToken.trim())
            .apply {
                // The Kotlin apply block only adds the tier to the same editor when the tier is
                // non-blank; the trailing Editor.apply() then commits everything at once.
                if (tier != null && tier.isNotBlank()) {
                    putString("subscription_tier", normalizeTier(tier))
                }
            }
            .apply()
    }

    /**
     * The count is the larger of the loaded list (including any synthesized current PC) and the
     * linked JSON length. Bad linked JSON counts as 0, and the count can exceed the limit. For
     * example, tier pro with 1 saved and 3 linked gives the two-PC label followed by "(3/2)".
     */
    fun getPcCountSummary(context: Activity): String {
        val maxPcs = getMaxPcs(context).coerceAtLeast(1)
        val saved = loadPairedPcs(context).size
        val fromJson = try {
            JSONArray(getLinkedPcsJson(context)).length()
        } catch (_: Exception) {
            0
        }
        val count = maxOf(saved, fromJson).coerceAtLeast(0)
        getSubscriptionTier(context)
        val limit = getMaxPcs(context).coerceAtLeast(1)
        val limitLabel = when {
            // Limit 1 and limit 2 have fixed labels. Larger limits fill {0} in the localized
            // template with the number.
            limit <= 1 -> Localizer.localize(context, "1 máy", "1 PC")
            limit == 2 -> Localizer.localize(context, "1–2 máy", "1–2 PCs")
            else -> Localizer.localize(context, "Tối đa {0} máy", "Up to {0} PCs").replace("{0}", limit.toString())
        }
        return "$limitLabel ($count/$maxPcs)"
    }

    /**
     * The provider is normalized before writing, so only the three known values are ever stored.
     */
    fun setDaniApiProvider(context: Context, provider: String) {
        getPrefs(context).edit().putString("dani_api_provider", normalizeProvider(provider)).apply()
    }

    /**
     * These toggles default to true when never written.
     */
    @JvmStatic fun isPlayOnPc(context: Context): Boolean = getPrefs(context).getBoolean("play_on_pc", true)
    fun isPlayOnPhone(context: Context): Boolean = getPrefs(context).getBoolean("play_on_phone", true)
    fun isNarrateIdeTasks(context: Context): Boolean = getPrefs(context).getBoolean("narrate_ide_tasks", true)
    fun isAutoRoutePinned(context: Context): Boolean = getPrefs(context).getBoolean("auto_route_pinned", true)
    fun setAutoRoutePinned(context: Context, enabled: Boolean) {
        getPrefs(context).edit().putBoolean("auto_route_pinned", enabled).apply()
    }
    /**
     * Both key names are private. The marker records that the one-time switch-on below has already
     * run.
     */
    private const val PASSIVE_HOTWORD_PREF = "passive_hotword_v2"
    private const val PASSIVE_HOTWORD_AUTO_ON_MARKER = "passive_hotword_auto_on_v17"
    /**
     * The first call without the marker forces the hotword pref on and sets the marker, whatever
     * was stored before. Later calls return the stored pref, so a user's later off setting is
     * respected.
     */
    fun isPassiveHotwordEnabled(context: Context): Boolean {
        val prefs = getPrefs(context)
        if (!prefs.getBoolean(PASSIVE_HOTWORD_AUTO_ON_MARKER, false)) {
            prefs.edit()
                .putBoolean(PASSIVE_HOTWORD_PREF, true)
                .putBoolean(PASSIVE_HOTWORD_AUTO_ON_MARKER, true)
                .apply()
            return true
        }
        return prefs.getBoolean(PASSIVE_HOTWORD_PREF, true)
    }
    /**
     * Both voice switches default to on until something writes false.
     */
    fun isVoiceNotifyServiceEnabled(context: Context): Boolean = getPrefs(context).getBoolean("voice_notify_service_v2", true)
    fun isVoiceEnabled(context: Context): Boolean = getPrefs(context).getBoolean("voice_enabled", true)
    fun setVoiceEnabled(context: Context, enabled: Boolean) {
        getPrefs(context).edit().putBoolean("voice_enabled", enabled).apply()
    }
    /** Set once the user finished the drawer's voice setup card; until then it shows again. */
    fun isVoiceSetupDone(context: Context): Boolean = getPrefs(context).getBoolean("voice_setup_done", false)
    fun setVoiceSetupDone(context: Context, done: Boolean) {
        getPrefs(context).edit().putBoolean("voice_setup_done", done).apply()
    }

    /**
     * A stored code not found in Localizer.supportedLanguages, including blank, falls back to the
     * device locale mapped through Localizer.mapLang.
     */
    fun getAppLanguage(context: Context): String {
        val raw = getPrefs(context).getString("app_lang", "")?.trim().orEmpty().lowercase()
        return if (Localizer.supportedLanguages.contains(raw)) raw else Localizer.mapLang(Locale.getDefault().language)
    }
    fun setAppLanguage(context: Context, lang: String) {
        // The stored value is whatever Localizer.mapLang returns for the input, not the raw
        // string.
        val normalized = Localizer.mapLang(lang)
        getPrefs(context).edit().putString("app_lang", normalized).apply()
    }
    /**
     * The stored value is normalized on read, so anything but "api" reads as "agent".
     */
    fun getBrainSource(context: Context): String = normalizeBrainSource(getPrefs(context).getString("dani_brain_source", "agent"))
    fun getBrainSourceLabel(context: Activity): String =
        if (getBrainSource(context) == "api") {
            // The provider is normalized a second time here; the getter already did it, so this
            // changes nothing.
            val provider = normalizeProvider(getDaniApiProvider(context))
            "API · " + when (provider) {
                "openai" -> "OpenAI"
                "anthropic" -> "Claude"
                else -> "Gemini"
            }
        } else {
            // Falls back to English text when Localizer has no app context.
            Localizer.appContext?.let { Localizer.localize(it, "Agent trực tiếp", "Direct Agent") } ?: "Direct Agent"
        }
    /**
     * Anything but a case-insensitive "api" is stored as "agent".
     */
    fun setBrainSource(context: Context, v: String) {
        getPrefs(context).edit().putString("dani_brain_source", normalizeBrainSource(v)).apply()
    }
    /**
     * Stores the current wall-clock time in milliseconds. Nothing in this object reads it back.
     */
    fun touchBrainConfigModified(context: Context) {
        getPrefs(context).edit().putLong("dani_brain_cfg_modified_ms", System.currentTimeMillis()).apply()
    }
    /**
     * Removes every flat pairing key, including wan, direct, id and encryption key. The saved PC
     * list, linked list and write hashes are left alone.
     */
    fun clearPairing(context: Context) = getPrefs(context).edit()
        .remove("paired_pc_name").remove("primary_url").remove("discovered_direct_url").remove("discovered_wan_url").remove("discovered_lan_url").remove("discovered_ts_url").remove("discovered_ext_url")
        .remove("auth_token").remove("paired_pc_id").remove("e2ee_key_b64").apply()
    /**
     * Only a case-insensitive "api", with spaces trimmed, maps to "api". Null maps to "agent".
     */
    fun normalizeBrainSource(v: String?): String = if (v?.trim()?.lowercase() == "api") "api" else "agent"
    fun normalizeUrl(raw: String): String {
        var value = raw.trim()
        // Trailing slashes are removed before the empty check, so input made only of slashes gives
        // "".
        while (value.endsWith("/")) value = value.dropLast(1)
        if (value.isEmpty()) return ""
        // The scheme test ignores case, and a URL that already has a scheme is returned unchanged
        // apart from the trimming.
        if (value.startsWith("http://", true) || value.startsWith("https://", true)) return value
        // The host part is everything before the first slash, and the path keeps that slash.
        val base = value.substringBefore("/"); val path = if (value.contains("/")) "/" + value.substringAfter("/") else ""
        // The port check only looks at the host part. A colon inside the path does not count, so
        // "myhost/a:b" still gets port 18788.
        return if (base.contains(":")) "http://$base$path" else "http://$base:18788$path"
    }

    // Hashes of the last written caches, used to skip unchanged writes.
    @Volatile
    var conversationsHash: String = ""
    /**
     * Holds the marker of the last successful write of the unscoped history file. savePairing and
     * removePairedPc clear it when the PC scope changes.
     */
    @Volatile
    var legacyHistoryHash: String = ""
    /**
     * historyLock guards every history file read and write. conversationsLock guards the
     * conversation cache file. They are separate, so the two kinds of files never wait on each
     * other.
     */
    val historyLock = Any()
    val conversationsLock = Any()
    /**
     * Maps a conversation id to the marker of its last written cache file, so unchanged
     * transcripts are not rewritten.
     */
    val cacheHashes = ConcurrentHashMap<String, String>()

    /**
     * Folds the listed fields with the usual multiply-by-31 scheme; Int overflow simply wraps. The
     * marker also includes the cid, count and first and last ids. Fields not folded in, such as
     * ts, role, source, ttsId and fileMime, do not change the marker. first() and last() need a
     * non-empty list, which saveChatHistory ensures before calling.
     */
    fun chatHistoryHashForMessages(cid: String, messages: List<DaniMessage>): String {
        var h = messages.size
        for (m in messages) {
            h = h * 31 + m.id
            h = h * 31 + m.cid.hashCode()
            h = h * 31 + m.text.hashCode()
            h = h * 31 + m.originalText.hashCode()
            h = h * 31 + if (m.autoCorrected) 1 else 0
            h = h * 31 + if (m.userEdited) 1 else 0
            h = h * 31 + m.imageId.hashCode()
            h = h * 31 + m.imageIds.hashCode()
            h = h * 31 + m.videoId.hashCode()
            h = h * 31 + m.fileId.hashCode()
            h = h * 31 + m.fileName.hashCode()
            h = h * 31 + java.lang.Long.hashCode(m.fileSize)
            h = h * 31 + m.files.hashCode()
            h = h * 31 + m.agentName.hashCode()
            h = h * 31 + m.replyToId
            h = h * 31 + m.replyToSender.hashCode()
            h = h * 31 + m.replyToText.hashCode()
            h = h * 31 + if (m.replyToIsIde) 1 else 0
        }
        val firstId = messages.first().id
        val lastId = messages.last().id
        return "$cid:${messages.size}:$firstId:$lastId:$h"
    }

    /**
     * Returns null for blank or "new" ids, which have no cache file. For example, "abc.def/1" maps
     * to "chat_cache_abc_def_1.json". Different ids can map to the same name once sanitized or
     * truncated.
     */
    fun chatCacheFile(context: Context, cid: String): File? {
        val normalized = cid.trim()
        if (normalized.isEmpty() || normalized == "new") return null
        // Keep at most 72 chars; anything outside [a-zA-Z0-9_-] becomes '_'.
        val sb = StringBuilder(minOf(normalized.length, 72))
        for (ch in normalized) {
            if (sb.length >= 72) break
            if (ch in 'a'..'z' || ch in 'A'..'Z' || ch in '0'..'9' || ch == '_' || ch == '-') sb.append(ch) else sb.append('_')
        }
        val safe = sb.toString()
        if (safe.isEmpty()) return null
        // The file lives in the application files directory, which is also where pruneCacheFiles
        // looks for chat_cache_ files.
        return File(context.applicationContext.filesDir, "chat_cache_$safe.json")
    }

    /**
     * The "default" scope uses the unscoped file name. That lets the first PC and the fallback
     * read in loadConversationsCache share one file.
     */
    fun conversationsCacheFileName(context: Context): String {
        val pcKey = getPcStorageKey(context)
        return if (pcKey == "default") "conversations_cache.json" else "conversations_cache_$pcKey.json"
    }

    /**
     * The scoped key wins as soon as it exists, even when it holds an empty string, so a cleared
     * selection does not fall back. The unscoped key is read only while at most one PC is saved.
     */
    fun getActiveConversationId(context: Context): String {
        val scoped = getPrefs(context).getString("active_conversation_id__${getPcStorageKey(context)}", "")?.trim().orEmpty()
        if (scoped.isNotEmpty() || getPrefs(context).contains("active_conversation_id__${getPcStorageKey(context)}")) return scoped
        if (loadPairedPcs(context).size > 1) return ""
        return getPrefs(context).getString("active_conversation_id", "")?.trim().orEmpty()
    }
    /**
     * Uses the same lookup order as getActiveConversationId, with the title keys.
     */
    fun getActiveConversationTitle(context: Context): String {
        val scoped = getPrefs(context).getString("active_conversation_title__${getPcStorageKey(context)}", "")?.trim().orEmpty()
        if (scoped.isNotEmpty() || getPrefs(context).contains("active_conversation_title__${getPcStorageKey(context)}")) return scoped
        if (loadPairedPcs(context).size > 1) return ""
        return getPrefs(context).getString("active_conversation_title", "")?.trim().orEmpty()
    }

    /**
     * Writes only the scoped keys, so the unscoped ones stay as they are. A null title keeps the
     * stored title, and an empty string clears it.
     */
    fun setActiveConversation(context: Context, cid: String, title: String?) {
        val e = getPrefs(context).edit().putString("active_conversation_id__${getPcStorageKey(context)}", cid.trim())
        if (title != null) e.putString("active_conversation_title__${getPcStorageKey(context)}", title.trim())
        e.apply()
    }

    /**
     * Trims the ids and drops blanks, "new" and duplicates, keeping the first occurrence and the
     * order. The result is stored as a JSON array under the scoped key.
     */
    @JvmStatic fun savePinnedConversationIds(ids: List<String>, context: Context) {
        val arr = JSONArray()
        val seen = HashSet<String>()
        for (raw in ids) {
            val id = raw.trim()
            if (id.isNotEmpty() && id != "new" && seen.add(id)) arr.put(id)
        }
        getPrefs(context).edit()
            .putString("pinned_conversation_ids__${getPcStorageKey(context)}", arr.toString())
            .apply()
    }

    /**
     * Reads the scoped key when present, even if empty. Otherwise it reads the unscoped key, but
     * only while at most one PC is saved.
     */
    fun loadPinnedConversationIds(context: Context): List<String> {
        val scopedKey = "pinned_conversation_ids__${getPcStorageKey(context)}"
        val raw = if (getPrefs(context).contains(scopedKey)) {
            getPrefs(context).getString(scopedKey, "")?.trim().orEmpty()
        } else {
            if (loadPairedPcs(context).size > 1) "" else getPrefs(context).getString("pinned_conversation_ids", "")?.trim().orEmpty()
        }
        if (raw.isEmpty()) return emptyList()
        val out = ArrayList<String>()
        val seen = HashSet<String>()
        // Text starting with "[" is parsed as a JSON array and returned as soon as parsing
        // succeeds. The same blank, "new" and duplicate filtering as the save side is applied.
        if (raw.startsWith("[")) {
            runCatching {
                val arr = JSONArray(raw)
                for (i in 0 until arr.length()) {
                    val id = arr.optString(i, "").trim()
                    if (id.isNotEmpty() && id != "new" && seen.add(id)) out.add(id)
                }
            }.onSuccess { return out }
        }
        // The comma- and newline-separated form is used for non-array text and after a failed JSON
        // parse. The shared seen set keeps ids added before the failure from appearing twice.
        for (part in raw.split(',', '\n')) {
            val id = part.trim()
            if (id.isNotEmpty() && id != "new" && seen.add(id)) out.add(id)
        }
        return out
    }

    /**
     * Runs under conversationsLock, and any read or parse error yields an empty list. The running,
     * taskText and subagentCount fields are never taken from the file; they always start at their
     * idle values.
     */
    fun loadConversationsCache(context: Context): List<DaniConversationItem> = synchronized(conversationsLock) {
        runCatching {
            var file = File(context.applicationContext.filesDir, conversationsCacheFileName(context))
            // A missing scoped file falls back to the unscoped one only while at most one PC is
            // saved, so a second PC never inherits the first one's list.
            if (!file.exists()) {
                if (loadPairedPcs(context).size > 1) return emptyList()
                file = File(context.applicationContext.filesDir, "conversations_cache.json")
            }
            // Files of two bytes or less, such as "[]", are treated as empty without being parsed.
            if (!file.exists() || file.length() <= 2L) return emptyList()
            val arr = JSONArray(file.readText(Charsets.UTF_8))
            val out = ArrayList<DaniConversationItem>(arr.length())
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val cid = o.optString("cid", "").trim()
                if (cid.isEmpty()) continue
                out += DaniConversationItem(
                    cid = cid,
                    title = o.optString("title", "").trim(),
                    preview = o.optString("preview", "").trim(),
                    workspace = o.optString("workspace", "").trim(),
                    updatedTs = o.optDouble("updated_ts", 0.0),
                    stepCount = o.optInt("step_count", 0),
                    running = false,
                    taskText = "",
                    subagentCount = 0,
                    unreadCount = o.optInt("unread_count", 0).coerceAtLeast(0),
                    pinned = o.optBoolean("pinned", false),
                    active = o.optBoolean("is_active", false)
                )
            }
            out
        }.getOrDefault(emptyList())
    }

    /**
     * Keeps only the first 80 items and hashes what is shown in the list. stepCount is not part of
     * the hash, so a change only there skips the write. The marker includes the storage key, so
     * the same list saved for another PC is still written.
     */
    fun saveConversationsCache(items: List<DaniConversationItem>, context: Context) {
        val slice = if (items.size > 80) items.take(80) else items
        var h = slice.size
        for (e in slice) {
            h = h * 31 + e.cid.hashCode()
            h = h * 31 + e.title.hashCode()
            h = h * 31 + e.preview.hashCode()
            h = h * 31 + e.workspace.hashCode()
            // The timestamp is truncated to whole units before hashing, so sub-unit changes alone
            // do not trigger a write.
            h = h * 31 + e.updatedTs.toLong().toInt()
            h = h * 31 + e.unreadCount
            h = h * 31 + if (e.pinned) 1 else 0
            h = h * 31 + if (e.active) 1 else 0
        }
        val marker = "${getPcStorageKey(context)}:${slice.size}:$h"
        // This check runs before taking the lock so that unchanged lists return cheaply. It is
        // repeated inside the lock because another thread may have written the same list in
        // between.
        if (marker == conversationsHash) return
        synchronized(conversationsLock) {
            if (marker == conversationsHash) return
            runCatching {
                val arr = JSONArray()
                for (e in slice) {
                    arr.put(JSONObject()
                        .put("cid", e.cid)
                        .put("title", e.title)
                        .put("preview", e.preview)
                        .put("workspace", e.workspace)
                        .put("updated_ts", e.updatedTs)
                        .put("step_count", e.stepCount)
                        .put("running", false)
                        .put("task_text", "")
                        .put("subagent_count", 0)
                        .put("unread_count", e.unreadCount)
                        .put("pinned", e.pinned)
                        .put("is_active", e.active))
                }
                // The file name is resolved while holding the lock, using the current storage key.
                val target = File(context.applicationContext.filesDir, conversationsCacheFileName(context))
                writeFileAtomically(target, arr.toString())
                // The marker is stored only after the write succeeded. A failed write is swallowed
                // by runCatching, and the next call tries again.
                conversationsHash = marker
            }
        }
    }

    /**
     * Pushes the persisted conversation list, transcript and chat settings into [VoiceStateStore].
     * When the state already holds a conversation, only the settings and pinned ids are refreshed.
     */
    fun publishState(context: ContextWrapper) {
        // All settings are read from prefs up front. Which branch then runs depends on whether the
        // in-memory state already holds a conversation.
        val targetMode = getChatTargetMode(context)
        val narrate = isNarrateIdeTasks(context)
        val autoRoute = isAutoRoutePinned(context)
        var pinned = loadPinnedConversationIds(context)
        val activeCid = getActiveConversationId(context)
        var activeTitle = getActiveConversationTitle(context)
        val pinnedDirty = isPinnedSyncDirty(context)
        val state = VoiceStateStore.state
        // The state counts as empty only when it has no messages and no active id. In that case
        // the whole conversation view is rebuilt from disk.
        val noFreshConversationCache = state.messages.isEmpty() && state.activeCid.length <= 0
        if (noFreshConversationCache) {
            val prior = loadConversationsCache(context)
            // When prefs hold no pinned list that applies to this scope, the pinned flags stored
            // in the cached conversations are used instead.
            if (prior.isNotEmpty() && pinned.isEmpty() &&
                !getPrefs(context).contains("pinned_conversation_ids__${getPcStorageKey(context)}") &&
                (loadPairedPcs(context).size > 1 || !getPrefs(context).contains("pinned_conversation_ids"))) {
                pinned = prior.filter { it.pinned }.map { it.cid }
            }
            val pinnedSet = pinned.toSet()
            val merged = prior.map {
                it.copy(pinned = it.cid in pinnedSet)
            }
            val mergedTranscript = loadChatHistory(context, activeCid)
            if (activeTitle.isEmpty()) {
                // A missing title falls back to the cached conversation's title. For "new" it
                // falls back to a localized label, in English when Localizer has no app context.
                activeTitle = if (activeCid != "new") {
                    merged.firstOrNull { it.cid == activeCid }?.title.orEmpty()
                } else {
                    Localizer.appContext?.let {
                        Localizer.localize(it, "Cuộc trò chuyện mới", "New conversation")
                    } ?: "New conversation"
                }
            }
            // The unread total leaves out the active conversation and any negative counts. For
            // example, counts 2, 5 and 1, where the 5 is active, give 3.
            val unreadSum = merged.sumOf {
                if (it.cid == activeCid || it.unreadCount < 0) 0 else it.unreadCount
            }
            VoiceStateStore.updateState {
                it.copy(
                    conversations = merged,
                    messages = mergedTranscript,
                    pinnedCids = pinned,
                    unreadTotal = unreadSum,
                    chatTargetMode = targetMode,
                    narrateIdeTasks = narrate,
                    autoRoutePinned = autoRoute,
                    activeCid = activeCid,
                    activeConvTitle = activeTitle
                )
            }
            return
        }
        // Pinned ids are pushed when the state has none and prefs have some, or when the dirty
        // flag is set and the lists differ. Otherwise a non-empty state list is kept.
        val needStateUpdate =
            (state.pinnedCids.isEmpty() && pinned.isNotEmpty()) ||
                (pinnedDirty && state.pinnedCids != pinned)
        // The speaker id is always forced to the fixed value, so a state holding any other id
        // triggers an update.
        if (state.chatTargetMode != targetMode ||
            state.speakerId != "Dani" ||
            state.narrateIdeTasks != narrate ||
            state.autoRoutePinned != autoRoute ||
            needStateUpdate
        ) {
            VoiceStateStore.updateState {
                if (needStateUpdate) {
                    it.copy(
                        pinnedCids = pinned,
                        chatTargetMode = targetMode,
                        speakerId = "Dani",
                        narrateIdeTasks = narrate,
                        autoRoutePinned = autoRoute
                    )
                } else {
                    it.copy(
                        chatTargetMode = targetMode,
                        speakerId = "Dani",
                        narrateIdeTasks = narrate,
                        autoRoutePinned = autoRoute
                    )
                }
            }
        }
    }

    /**
     * Runs under historyLock. "new" has no history, a blank id reads the unscoped history file,
     * and other ids read their own cache file. Any error gives an empty list.
     */
    fun loadChatHistory(context: Context, cid: String): List<DaniMessage> = synchronized(historyLock) {
        val targetCid = cid.trim()
        if (targetCid == "new") return emptyList()
        if (targetCid.isEmpty()) return runCatching {
            val file = File(context.applicationContext.filesDir, "chat_history_cache.json")
            if (!file.exists() || file.length() <= 2L) return emptyList()
            parseChatHistory(file.readText(Charsets.UTF_8), "")
        }.getOrDefault(emptyList())
        return runCatching {
            val file = chatCacheFile(context, targetCid) ?: return emptyList()
            if (!file.exists() || file.length() <= 2L) return emptyList()
            parseChatHistory(file.readText(Charsets.UTF_8), targetCid)
        }.getOrDefault(emptyList())
    }

    @Throws(JSONException::class)
    fun parseChatHistory(json: String, fallbackCid: String): ArrayList<DaniMessage> {
        val arr = JSONArray(json)
        val out = ArrayList<DaniMessage>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val text = o.optString("text", "").trim()
            val imageIds = ArrayList<String>()
            // Image ids from image_ids are trimmed, blanks dropped and duplicates removed in
            // order.
            val imageArr = o.optJSONArray("image_ids")
            if (imageArr != null) {
                for (j in 0 until imageArr.length()) {
                    val imageId = imageArr.optString(j, "").trim()
                    if (imageId.isNotEmpty() && imageId !in imageIds) imageIds += imageId
                }
            }
            var imageId = o.optString("image_id", "").trim()
            // A lone image_id becomes the list when the array was empty, and an empty image_id is
            // filled from the first listed id. The two fields therefore agree after reading.
            if (imageId.isNotEmpty() && imageIds.isEmpty()) imageIds += imageId
            if (imageId.isEmpty()) imageId = imageIds.firstOrNull().orEmpty()
            val videoId = o.optString("video_id", "").trim()
            // Attachments are merged from the files array, then the single file object, then the
            // flat file_* fields, with the first occurrence of an id winning. Both file_id/id and
            // filename/name are accepted because the writer uses the shorter keys.
            val files = ArrayList<DaniFileAttachment>()
            val fileArr = o.optJSONArray("files")
            if (fileArr != null) {
                for (j in 0 until fileArr.length()) {
                    val fileObj = fileArr.optJSONObject(j) ?: continue
                    val fileId = fileObj.optString("file_id", fileObj.optString("id", "")).trim()
                    if (fileId.isEmpty() || files.any { it.fileId == fileId }) continue
                    files += DaniFileAttachment(
                        fileId = fileId,
                        fileName = fileObj.optString("filename", fileObj.optString("name", fileId)).trim().ifEmpty { fileId },
                        fileSize = fileObj.optLong("size", 0L).coerceAtLeast(0L),
                        mimeType = fileObj.optString("mime", "application/octet-stream").trim().ifEmpty { "application/octet-stream" }
                    )
                }
            }
            val legacyFileObj = o.optJSONObject("file")
            if (legacyFileObj != null) {
                val fileId = legacyFileObj.optString("file_id", legacyFileObj.optString("id", "")).trim()
                if (fileId.isNotEmpty() && files.none { it.fileId == fileId }) {
                    files += DaniFileAttachment(
                        fileId = fileId,
                        fileName = legacyFileObj.optString("filename", legacyFileObj.optString("name", fileId)).trim().ifEmpty { fileId },
                        fileSize = legacyFileObj.optLong("size", 0L).coerceAtLeast(0L),
                        mimeType = legacyFileObj.optString("mime", "application/octet-stream").trim().ifEmpty { "application/octet-stream" }
                    )
                }
            }
            var fileId = o.optString("file_id", "").trim()
            var fileName = o.optString("file_name", "").trim()
            var fileSize = o.optLong("file_size", 0L).coerceAtLeast(0L)
            var fileMime = o.optString("file_mime", "").trim()
            if (fileId.isNotEmpty() && files.none { it.fileId == fileId }) {
                files += DaniFileAttachment(
                    fileId = fileId,
                    fileName = fileName.ifEmpty { fileId },
                    fileSize = fileSize,
                    mimeType = fileMime.ifEmpty { "application/octet-stream" }
                )
            }
            // Empty flat file fields are filled from the first attachment, so older readers of the
            // flat fields still see a file.
            val firstFile = files.firstOrNull()
            fileId = fileId.ifEmpty { firstFile?.fileId.orEmpty() }
            fileName = fileName.ifEmpty { firstFile?.fileName.orEmpty() }
            fileSize = if (fileSize > 0L) fileSize else firstFile?.fileSize ?: 0L
            fileMime = fileMime.ifEmpty { firstFile?.mimeType.orEmpty() }
            val replyToText = o.optString("reply_to_text", "").trim()
            // Messages with no text, media, file or quoted reply are dropped. For example,
            // {"role":"dani","text":"  "} yields nothing.
            if (text.isNotEmpty() || imageId.isNotEmpty() || imageIds.isNotEmpty() || videoId.isNotEmpty() || fileId.isNotEmpty() || files.isNotEmpty() || replyToText.isNotEmpty()) {
                out += DaniMessage(
                    id = o.optInt("id", i + 1),
                    ts = o.optDouble("ts", 0.0),
                    role = o.optString("role", "dani"),
                    source = o.optString("source", ""),
                    text = text,
                    cid = o.optString("cid", fallbackCid).trim(),
                    ttsId = o.optInt("tts_id", 0),
                    imageId = imageId,
                    imageIds = imageIds,
                    videoId = videoId,
                    fileId = fileId,
                    fileName = fileName,
                    fileSize = fileSize,
                    fileMime = fileMime,
                    files = files,
                    originalText = o.optString("original_text", "").trim(),
                    autoCorrected = o.optBoolean("auto_corrected", false),
                    userEdited = o.optBoolean("user_edited", false),
                    agentName = o.optString("sender_name", o.optString("agent_name", "")).trim(),
                    replyToId = o.optInt("reply_to_id", 0),
                    replyToSender = o.optString("reply_to_sender", "").trim(),
                    replyToText = replyToText,
                    replyToIsIde = o.optBoolean("reply_to_is_ide", false)
                )
            }
        }
        return out
    }

    /**
     * Returns without writing for "new" or an empty list. That also keeps
     * chatHistoryHashForMessages from being called on an empty list.
     */
    fun saveChatHistory(context: Context, cid: String, messages: List<DaniMessage>) {
        val targetCid = cid.trim()
        if (targetCid == "new" || messages.isEmpty()) return
        // A blank cid writes the messages twice: to the active conversation's own file, when there
        // is one, and to the unscoped history file. The active id is used as the fallback cid
        // inside that file.
        if (targetCid.isEmpty()) {
            val activeCid = getActiveConversationId(context)
            if (activeCid.isNotEmpty() && activeCid != "new") saveChatHistory(context, activeCid, messages)
            // Only the newest 120 messages are kept; for example, 150 messages keep the last 120.
            val slice = if (messages.size > 120) messages.takeLast(120) else messages
            val marker = chatHistoryHashForMessages("legacy", slice)
            if (marker == legacyHistoryHash) return
            synchronized(historyLock) {
                if (marker == legacyHistoryHash) return
                runCatching {
                    val target = File(context.applicationContext.filesDir, "chat_history_cache.json")
                    writeFileAtomically(target, serializeChatHistory(activeCid, slice))
                    legacyHistoryHash = marker
                }
            }
            return
        }
        val slice = if (messages.size > 120) messages.takeLast(120) else messages
        val marker = chatHistoryHashForMessages(targetCid, slice)
        // Like the conversation cache, the marker is checked once without the lock and again
        // inside it, so concurrent saves of the same content write at most once.
        val cachedMarker = cacheHashes[targetCid]
        if (cachedMarker == marker) return
        synchronized(historyLock) {
            if (cacheHashes[targetCid] == marker) return
            runCatching {
                // An id that sanitizes to nothing returns without writing and without recording a
                // marker.
                val target = chatCacheFile(context, targetCid) ?: return
                writeFileAtomically(target, serializeChatHistory(targetCid, slice))
                cacheHashes[targetCid] = marker
                // Pruning runs after each successful per-conversation write and spares the file
                // just written.
                pruneCacheFiles(context.applicationContext.filesDir, target)
            }
        }
    }

    @Throws(JSONException::class)
    fun serializeChatHistory(cid: String, messages: List<DaniMessage>): String {
        val arr = JSONArray()
        for (m in messages) {
            val imageIds = m.resolvedImageIds()
            val imageArr = JSONArray()
            for (imageId in imageIds) imageArr.put(imageId)
            val files = m.resolvedFiles()
            val fileArr = JSONArray()
            for (f in files) {
                fileArr.put(JSONObject()
                    .put("id", f.fileId)
                    .put("name", f.fileName)
                    .put("size", f.fileSize)
                    .put("mime", f.mimeType))
            }
            val firstFile = files.firstOrNull()
            arr.put(JSONObject()
                .put("id", m.id)
                .put("ts", m.ts)
                .put("role", m.role)
                .put("source", m.source)
                .put("text", m.text)
                .put("cid", m.cid.ifEmpty { cid })
                .put("tts_id", m.ttsId)
                .put("image_id", m.imageId.ifEmpty { imageIds.firstOrNull().orEmpty() })
                .put("image_ids", imageArr)
                .put("video_id", m.videoId)
                .put("file_id", m.fileId.ifEmpty { firstFile?.fileId.orEmpty() })
                .put("file_name", m.fileName.ifEmpty { firstFile?.fileName.orEmpty() })
                .put("file_size", if (m.fileSize > 0L) m.fileSize else firstFile?.fileSize ?: 0L)
                .put("file_mime", m.fileMime.ifEmpty { firstFile?.mimeType.orEmpty() })
                .put("files", fileArr)
                .put("original_text", m.originalText)
                .put("auto_corrected", m.autoCorrected)
                .put("user_edited", m.userEdited)
                .put("agent_name", m.agentName)
                .put("reply_to_id", m.replyToId)
                .put("reply_to_sender", m.replyToSender)
                .put("reply_to_text", m.replyToText)
                .put("reply_to_is_ide", m.replyToIsIde))
        }
        return arr.toString()
    }

    @Throws(IOException::class)
    fun writeFileAtomically(target: File, text: String) {
        val tmp = File(target.parentFile, "${target.name}.tmp")
        tmp.writeText(text, Charsets.UTF_8)
        if (!tmp.renameTo(target)) {
            target.writeText(text, Charsets.UTF_8)
            tmp.delete()
        }
    }

    /**
     * Keeps at most 20 chat_cache_*.json files by deleting the oldest by modification time, never
     * the kept file. For example, 23 files lead to three deletions, and a failed delete does not
     * count toward them. Any error ends pruning silently.
     */
    fun pruneCacheFiles(dir: File, keep: File) {
        try {
            val files = dir.listFiles { f -> f.name.startsWith("chat_cache_") && f.name.endsWith(".json") } ?: return
            val max = 20
            if (files.size <= max) return
            files.sortedBy { it.lastModified() }.let { sorted ->
                var toDelete = sorted.size - max
                for (f in sorted) {
                    if (toDelete <= 0) break
                    if (f.name == keep.name) continue
                    if (f.delete()) toDelete -= 1
                }
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Any stored value other than "ide", compared after trimming and ignoring case, reads as
     * "dani".
     */
    fun getChatTargetMode(context: Context): String {
        val m = getPrefs(context).getString("chat_target_mode", "dani")?.trim().orEmpty().lowercase()
        return if (m == "ide") "ide" else "dani"
    }

    /**
     * Unlike the other setters, this one also pushes the new mode into VoiceStateStore right after
     * writing it.
     */
    fun setChatTargetMode(context: Context, v: String) {
        val mode = if (v.trim().equals("ide", true)) "ide" else "dani"
        getPrefs(context).edit().putString("chat_target_mode", mode).apply()
        VoiceStateStore.updateState { it.copy(chatTargetMode = mode) }
    }

    /**
     * Synchronized on the object, so concurrent first calls cannot create and store two different
     * ids. Once written, the same UUID is returned until the preference is cleared.
     */
    @Synchronized
    fun getPersistentDeviceId(context: Context): String {
        val cur = getPrefs(context).getString("persistent_device_id", "")?.trim().orEmpty()
        if (cur.isNotEmpty()) return cur
        return UUID.randomUUID().toString().also { fresh ->
            getPrefs(context).edit().putString("persistent_device_id", fresh).apply()
        }
    }

}
