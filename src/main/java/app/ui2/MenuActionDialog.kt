/*
 * Runs one menu choice chosen by the type code. Every branch first dismisses the given dialog,
 * then opens another dialog, a permission request, a system picker or a sheet for the activity.
 * Several codes share a target: 0, 10 and any unknown code open the upgrade dialog; 1 and 9 open
 * licenses; 2 and 11 privacy; 3 and 13 terms. Code 12 builds a device security sheet from
 * PairingDialogs helpers and PairingStore values. It wires a lock switch to
 * DeviceLockSwitchListener, loads the device list, then presents the sheet.
 */
package app.ui2

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Typeface
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import app.ui2.PairingCallbacks.callback
import app.ui2.PairingDialogs.Upgrade.showUpgradeDialog
import app.ui2.PairingDialogs.addDragHandle
import app.ui2.PairingDialogs.createCloseButton
import app.ui2.PairingDialogs.createRoundedPanel
import app.ui2.PairingDialogs.createSheetHeader
import app.ui2.PairingDialogs.loadDeviceList
import app.ui2.PairingDialogs.presentSheet
import app.ui2.PairingDialogs.showAccountSyncDialog
import app.ui2.PairingDialogs.showDonationDialog
import app.ui2.PairingDialogs.showPairingQrDialog
import app.ui2.PairingDialogs.showPrivacyPolicy
import app.ui2.PairingDialogs.showTermsOfService
import app.ui2.PairingDialogs.showThirdPartyLicenses

class MenuActionDialog(
        private val dialog: Dialog,
        private val activity: Activity,
        private val type: Int
) : () -> Unit, java.io.Serializable {
    /**
     * The code is fixed at construction, so each instance always performs the same action whenever
     * it is invoked.
     */
    override fun invoke() {
        when (type) {

            0 -> {
                dialog.dismiss()
                showUpgradeDialog(activity)
            }

            1 -> {
                dialog.dismiss()
                showThirdPartyLicenses(activity)
            }

            2 -> {
                dialog.dismiss()
                showPrivacyPolicy(activity)
            }

            3 -> {
                dialog.dismiss()
                showTermsOfService(activity)
            }

            4 -> {
                dialog.dismiss()
                // A finishing activity gets neither the permission request nor the QR dialog.
                if (!activity.isFinishing) {
                    // Clears the shared PairingCallbacks.callback so the QR flow starts without
                    // one left over from an earlier flow.
                    callback = null
                    if (activity.checkSelfPermission(Manifest.permission.CAMERA) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                        // Without the camera permission only the request is made and no QR dialog
                        // opens here. The answer arrives in the activity's permission result
                        // callback under code 4321.
                        activity.requestPermissions(arrayOf(Manifest.permission.CAMERA), 4321)
                    } else {
                        showPairingQrDialog(activity)
                    }
                }
            }

            5 -> {
                dialog.dismiss()
                try {
                    // Opens a picker for any openable image. The chosen item comes back through
                    // the activity's result callback with code 4322.
                    val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                        type = "image/*"
                        addCategory(Intent.CATEGORY_OPENABLE)
                    }
                    activity.startActivityForResult(intent, 4322)
                } catch (error: Throwable) {
                    // A failure to start the picker, for example no app handling the intent, only
                    // shows a toast. It uses the exception message, or a fixed text when the
                    // message is null.
                    Toast.makeText(activity, error.message ?: "Unable to open gallery", Toast.LENGTH_SHORT).show()
                }
            }

            6 -> {
                dialog.dismiss()
                LivePatchManager.refreshPatch(activity, true, ToggleHandler(activity, 4))
            }

            7 -> {
                dialog.dismiss()
                showAccountSyncDialog(activity)
            }

            8 -> {
                dialog.dismiss()
                showDonationDialog(activity)
            }

            9 -> {
                dialog.dismiss()
                showThirdPartyLicenses(activity)
            }

            10 -> {
                dialog.dismiss()
                showUpgradeDialog(activity)
            }

            11 -> {
                dialog.dismiss()
                showPrivacyPolicy(activity)
            }

            12 -> {
                dialog.dismiss()
                // Checked before building a Dialog, because showing a window on a finishing or
                // destroyed activity fails.
                if (activity.isFinishing || activity.isDestroyed) return
                val isDark = ThemeColors.isDarkMode(activity)

                val localDialog = Dialog(activity)
                localDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                localDialog.setCanceledOnTouchOutside(true)

                // container receives only the header. The body is built separately and both are
                // handed to presentSheet at the end.
                val container = createSheetHeader(activity, 0f, 0f)
                val headerLayout = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(ShapeTools.dpToPx(activity, 18f), 0, ShapeTools.dpToPx(activity, 18f), ShapeTools.dpToPx(activity, 10f))
                }
                addDragHandle(activity, headerLayout, 12f)

                val titleRow = LinearLayout(activity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                }
                val titleText = TextView(activity).apply {
                    text = Localizer.localize(activity, "Khóa thiết bị & Bảo mật (AES-256-GCM)", "Device Lock & Security (AES-256-GCM)")
                    textSize = 16.5f
                    setTypeface(typeface, Typeface.BOLD)
                    setTextColor(ThemeColors.textPrimary(isDark))
                    setSingleLine(true)
                    ellipsize = android.text.TextUtils.TruncateAt.END
                }
                // Zero width with weight 1 lets the title take all space left of the close button
                // and ellipsize there instead of pushing the button out.
                titleRow.addView(
                    titleText,
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                        marginEnd = ShapeTools.dpToPx(activity, 8f)
                    }
                )
                // The close button is bound to localDialog, the new sheet, not to the menu dialog
                // dismissed above.
                val closeButton = createCloseButton(activity, localDialog)
                titleRow.addView(closeButton, LinearLayout.LayoutParams(ShapeTools.dpToPx(activity, 34f), ShapeTools.dpToPx(activity, 34f)))
                headerLayout.addView(titleRow)
                container.addView(headerLayout)

                val body = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(ShapeTools.dpToPx(activity, 18f), ShapeTools.dpToPx(activity, 2f), ShapeTools.dpToPx(activity, 18f), ShapeTools.dpToPx(activity, 20f))
                }

                val secureStorePanel = createRoundedPanel(activity, 14f)
                // These four values are read once when the sheet is built, so the badge and
                // descriptor do not change while the sheet stays open.
                val isE2eeEnabled = PairingStore.hasE2eeKey(activity)
                val pairedPcId = PairingStore.getPairedPcId(activity)
                val currentDeviceId = PairingStore.getPersistentDeviceId(activity)
                val currentDeviceName = PairingStore.getDeviceName()

                val securityBadge = TextView(activity).apply {
                    text = if (isE2eeEnabled) {
                        Localizer.localize(activity, "AES-256-GCM E2EE Đang hoạt động", "AES-256-GCM E2EE Active")
                    } else {
                        Localizer.localize(activity, "Chưa có khóa AES-256-GCM (Quét lại QR v2 để bật)", "No AES-256-GCM key yet (Scan QR v2 to enable)")
                    }
                    textSize = 13.8f
                    setTypeface(typeface, Typeface.BOLD)
                    // With a stored key the badge uses one of two fixed ARGB values picked by
                    // theme; otherwise it uses the normal primary text color.
                    setTextColor(
                        if (isE2eeEnabled) {
                            if (isDark) 0xFF34D399.toInt() else 0xFF059669.toInt()
                        } else {
                            ThemeColors.textPrimary(isDark)
                        }
                    )
                }
                secureStorePanel.addView(securityBadge)

                val pairDescriptor = TextView(activity).apply {
                    // Example: name "Phone", id "a1b2c3d4e5f6" and pc id "pc9" give "Phone ·
                    // a1b2c3d4 · pc_id: pc9". An empty pc id drops the last part, and an id
                    // shorter than 8 characters is shown whole.
                    val detailString = buildString {
                        append(currentDeviceName)
                        append(" · ")
                        append(currentDeviceId.take(8))
                        if (pairedPcId.isNotEmpty()) {
                            append(" · pc_id: ")
                            append(pairedPcId)
                        }
                    }
                    text = detailString
                    textSize = 12f
                    setTextColor(ThemeColors.textSecondary(isDark))
                }
                secureStorePanel.addView(
                    pairDescriptor,
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { topMargin = ShapeTools.dpToPx(activity, 4f) }
                )
                body.addView(
                    secureStorePanel,
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { bottomMargin = ShapeTools.dpToPx(activity, 10f) }
                )

                val lockRow = createRoundedPanel(activity, 14f)
                val lockLine = LinearLayout(activity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(ShapeTools.dpToPx(activity, 4f), ShapeTools.dpToPx(activity, 4f), ShapeTools.dpToPx(activity, 4f), ShapeTools.dpToPx(activity, 4f))
                }
                val lockInfoCol = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    val lockTitle = TextView(activity).apply {
                        text = Localizer.localize(activity, "Khóa thiết bị (Premium)", "Device Lock (Premium)")
                        textSize = 13.8f
                        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                        setTextColor(ThemeColors.textPrimary(isDark))
                    }
                    addView(lockTitle)
                    val lockDescriptor = TextView(activity).apply {
                        text = Localizer.localize(activity, "Chỉ cho phép thiết bị đã đăng ký gửi lệnh điều khiển.", "Restrict PC control commands to registered devices only.")
                        textSize = 11.8f
                        setTextColor(ThemeColors.textSecondary(isDark))
                    }
                    addView(lockDescriptor)
                }
                lockLine.addView(
                    lockInfoCol,
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                        marginEnd = ShapeTools.dpToPx(activity, 8f)
                    }
                )
                // isChecked is set before any listener exists, so loading the stored lock state
                // does not fire DeviceLockSwitchListener.
                val lockSwitch = Switch(activity).apply {
                    val currentStateValue = PairingStore.isDeviceLocked(activity)
                    isChecked = currentStateValue
                }
                lockLine.addView(lockSwitch)
                lockRow.addView(lockLine)
                body.addView(
                    lockRow,
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { bottomMargin = ShapeTools.dpToPx(activity, 12f) }
                )

                val listHeader = TextView(activity).apply {
                    text = Localizer.localize(activity, "Thiết bị đã kết nối", "Connected Devices")
                    textSize = 13f
                    setTypeface(typeface, Typeface.BOLD)
                    setTextColor(ThemeColors.textSecondary(isDark))
                }
                body.addView(
                    listHeader,
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { bottomMargin = ShapeTools.dpToPx(activity, 6f) }
                )

                // listPanel starts empty. It is passed both to the switch listener and to
                // loadDeviceList, which fills it.
                val listPanel = createRoundedPanel(activity, 14f)
                body.addView(listPanel, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ))

                // The listener is attached only after listPanel exists because it receives that
                // panel along with the current device id and name.
                lockSwitch.setOnCheckedChangeListener(DeviceLockSwitchListener(activity, lockSwitch, listPanel, isDark, currentDeviceId, currentDeviceName))

                // Fills the device list into listPanel before the sheet is shown.
                loadDeviceList(activity, listPanel, currentDeviceId, currentDeviceName, isDark)

                // Shows localDialog with the header container and the body. Nothing here keeps a
                // reference to the sheet afterwards.
                presentSheet(activity, localDialog, container, body)
            }

            13 -> {
                dialog.dismiss()
                showTermsOfService(activity)
            }

            // Default fallback for any unexpected positions
            else -> {
                // Any code outside 0–13 gets the same result as 0 and 10.
                dialog.dismiss()
                showUpgradeDialog(activity)
            }
        }
    }
}
