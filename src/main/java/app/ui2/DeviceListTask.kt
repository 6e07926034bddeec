package app.ui2

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import org.json.JSONObject

/**
 * The connected-devices list of the Device Lock sheet. Kind 0 (off the UI thread, from a row's
 * remove button) removes one device on the computer, then reloads the list through
 * [DevicesLoader], which ends in kind 1. Kind 1 (UI thread) fills the container from the
 * /api/devices answer and marks this phone.
 */
class DeviceListTask(
    private val activity: Activity,
    private val container: LinearLayout,
    private val payload: Any?,
    private val devId: String,
    private val devName: String,
    private val isDark: Boolean,
    private val kind: Int,
) : Runnable {
    constructor(
        activity: Activity,
        container: LinearLayout,
        targetId: String,
        devId: String,
        devName: String,
        isDark: Boolean,
    ) : this(activity, container, targetId, devId, devName, isDark, 0)

    override fun run() {
        when (kind) {
            0 -> {
                val resp = ApiClient.request(activity, "POST", "/api/devices/remove", JSONObject().put("device_id", payload as String))
                if (!resp.optBoolean("ok", false)) {
                    val text = resp.optString("message", resp.optString("error", "")).ifEmpty {
                        Localizer.localize(activity, "Không thể gỡ thiết bị.", "Could not remove the device.")
                    }
                    activity.runOnUiThread { Toast.makeText(activity, text, Toast.LENGTH_SHORT).show() }
                }
                DevicesLoader(activity, container, devId, devName, isDark).run()
            }
            1 -> show(payload as JSONObject?)
        }
    }

    private fun show(resp: JSONObject?) {
        if (activity.isFinishing || activity.isDestroyed) return
        container.removeAllViews()
        val devices = resp?.optJSONArray("devices")
        if (resp == null || !resp.optBoolean("ok", false) || devices == null || devices.length() == 0) {
            val empty = if (resp?.optBoolean("ok", false) == true) {
                Localizer.localize(activity, "Chưa có thiết bị nào.", "No devices yet.")
            } else {
                Localizer.localize(activity, "Không tải được danh sách thiết bị.", "Could not load the devices.")
            }
            container.addView(label(empty, ThemeColors.textSecondary(isDark), false))
            return
        }
        for (i in 0 until devices.length()) {
            val device = devices.optJSONObject(i) ?: continue
            val id = device.optString("device_id", "").trim()
            if (id.isEmpty()) continue
            val current = id == devId
            val name = device.optString("device_name", "").trim().ifEmpty { if (current) devName else id }
            val row = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(12), dp(10), dp(12), dp(10))
            }
            row.addView(
                label(name, ThemeColors.textPrimary(isDark), current),
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
            )
            // This phone is only marked; the others can be removed.
            if (current) {
                row.addView(label(Localizer.localize(activity, "Thiết bị này", "This device"), ThemeColors.textSecondary(isDark), false))
            } else {
                row.addView(label(Localizer.localize(activity, "Gỡ", "Remove"), Color.parseColor("#EF4444"), true).apply {
                    setPadding(dp(10), dp(4), 0, dp(4))
                    setOnClickListener(ActionClickListener(activity, container, id, devId, devName, isDark))
                })
            }
            container.addView(row)
        }
    }

    private fun label(text: String, color: Int, bold: Boolean) = TextView(activity).apply {
        this.text = text
        textSize = 14f
        setTextColor(color)
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }

    private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()
}
