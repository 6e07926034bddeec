/*
 * Finishes an AI-config save on the UI side: unless the activity is finishing, it clears the
 * shared saving flag and re-enables and relabels the save button. It then re-applies the API form
 * style, runs the optional after callback and shows a toast with either the given message or an
 * offline notice. The saving flag is a Ref shared with the code that started the save, so
 * resetting it here is visible to that code.
 */
package app.ui2

import android.app.Activity
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import java.util.LinkedHashMap

class AiConfigSaveRunnable(
    private val ctx: Activity,
    private val saving: Ref.BooleanRef,
    private val saveBtn: TextView,
    private val after: (() -> Unit)?,
    private val resp: JSONObject?,
    private val msg: String,
    private val tb: Ref.ObjectRef<String>,
    private val useSupercar: Boolean,
    private val troubleshootStart: TextView,
    private val apiKeyInput: TextView,
    private val activeTh: LinearLayout,
    private val th: LinkedHashMap<*, *>,
    private val rl: Ref.ObjectRef<String>,
    private val bg: TextView,
    private val phoneInput: EditText,
    private val emailInput: EditText
) : Runnable {
    override fun run() {
        // Returns before touching any views when the activity is finishing, so in that case the
        // saving flag stays set.
        if (ctx.isFinishing) return
        saving.element = false
        saveBtn.isEnabled = true
        saveBtn.setAlpha(1.0f)
        saveBtn.text = Localizer.appContext?.let { Localizer.text(it, "Lưu cấu hình AI", "Save AI Config") } ?: "Save AI Config"
        PairingDialogs.applyApiFormStyle(tb, useSupercar, troubleshootStart, apiKeyInput, activeTh, th, rl, ctx, bg, phoneInput, emailInput)
        after?.invoke()
        // A null response, or one whose ok is missing or false, counts as not saved on the server,
        // and the toast then says the config was kept locally.
        val ok = resp != null && resp.optBoolean("ok", false)
        val outMsg = if (ok) msg else Localizer.appContext?.let {
            Localizer.text(it, "Đã lưu cục bộ (máy chủ ngoại tuyến – sẽ áp dụng khi kết nối)", "Saved locally (server offline – will apply when connected)")
        } ?: "Saved locally (server offline – will apply when connected)"
        Toast.makeText(ctx, outMsg, Toast.LENGTH_SHORT).show()
    }
}
