/*
 * Drives pairing and the paired-computers list through MainActivity's menu sheets and drawer under
 * Robolectric. The helpers find views by their text inside the latest dialog's window. click
 * climbs from a label to the nearest ancestor with a click listener, since labels sit inside rows
 * that take the tap. Each pairing must pass the terms sheet before it completes. Success is read
 * from the latest toast and from PairingStore. Tests that talk to a StandIn open it with use, so
 * it closes as the test ends, and tearDown then stops the poll loop.
 */
package com.cysarel

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.net.Uri
import android.os.Looper
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import app.ui2.ApiClient
import app.ui2.DaniUiSnapshot
import app.ui2.Labels
import app.ui2.PairingStore
import app.ui2.StandIn
import app.ui2.VoiceStateStore
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import java.time.Duration
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** Pairing with a computer and the paired computers, each from MainActivity's menu or drawer. */
@RunWith(RobolectricTestRunner::class)
class PairingTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun freshState() {
        VoiceStateStore.state = DaniUiSnapshot()
    }

    @After
    fun tearDown() = endSync(null)

    private fun launch(): MainActivity {
        return launchMain().get()
    }

    /** Opens the app menu and picks [row]. */
    private fun menu(a: MainActivity, row: String) {
        a.btnMenu.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The looper is idled first so the menu sheet is shown and is the latest dialog.
        click(sheet(), row)
    }

    private fun sheet(): Dialog = ShadowDialog.getLatestDialog()

    /**
     * Lists root first and then every descendant, depth first. A view that is not a group yields
     * only itself.
     */
    private fun views(root: View): List<View> =
        if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else listOf(root)

    private fun texts(d: Dialog) = views(d.window!!.decorView).filterIsInstance<TextView>().map { it.text.toString() }

    /** Taps what shows [text]: the view itself, or the row around it that takes the tap. */
    private fun click(d: Dialog, text: String) {
        // This is an exact, whole-text match. first() throws NoSuchElementException when nothing
        // matches.
        var v: View? = views(d.window!!.decorView).filterIsInstance<TextView>().first { it.text.toString() == text }
        // If no ancestor has a listener, v ends as null and the !! below throws.
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        v!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * EditTexts without a hint are skipped by the safe call, not matched.
     */
    private fun field(d: Dialog, hint: String) =
        views(d.window!!.decorView).filterIsInstance<EditText>().first { it.hint?.toString() == hint }

    private fun acceptTerms() {
        val terms = sheet()
        assertTrue(texts(terms).contains("Terms of use"))
        // The agreement row is tapped before the pair button, in that order.
        click(terms, "I have read and agree to the terms")
        click(terms, "Agree and pair")
    }

    /**
     * Null when no toast has been shown yet.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()

    /** Two computers on the Pro plan (room for two), Office in use; neither answers. */
    private fun twoComputers() {
        // The plan is written straight into the shared preferences under "subscription_tier".
        PairingStore.getPrefs(app).edit().putString("subscription_tier", "pro").apply()
        PairingStore.savePairing(app, "Laptop", "http://127.0.0.1:9", "", "", "t1", "pc-laptop", null)
        PairingStore.savePairing(app, "Office", "http://127.0.0.1:7", "", "", "t2", "pc-office", null)
    }

    @Test
    fun pairByScanningTheComputersQr() = StandIn().use { s ->
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Permission and a back camera are set up before launch, so the scanner has a camera to
        // open.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        val a = launch()
        menu(a, "Scan QR to pair")
        val scanner = sheet()
        val texture = views(scanner.window!!.decorView).filterIsInstance<TextureView>().single()
        // The preview's surface comes; the back camera opens and its frames go to the reader.
        val listener = texture.surfaceTextureListener!!
        // Calling the listener by hand stands for the preview surface becoming available, which
        // starts the camera.
        listener.onSurfaceTextureAvailable(SurfaceTexture(0), 720, 1280)
        // Reads the camera that the listener opened, from its captured "cameraHolder" reference.
        // The !! fails if no camera was opened.
        val camera = ReflectionHelpers.getField<Ref.ObjectRef<Camera?>>(listener, "cameraHolder").element!!
        val size = camera.parameters.previewSize
        // The QR matrix is made the preview's size, so each luminance byte maps to one matrix
        // cell.
        val qr = QRCodeWriter().encode(s.qr, BarcodeFormat.QR_CODE, size.width, size.height)
        // A preview frame (NV21): luminance first, dark where the code's modules are.
        val frame = ByteArray(size.width * size.height * 3 / 2) { i ->
            if (i >= size.width * size.height) -128 else if (qr.get(i % size.width, i / size.width)) 16 else -21
        }
        // The scanner is expected to close at once on this frame, with no waiting.
        shadowOf(camera).invokePreviewCallback(frame)
        assertFalse(scanner.isShowing)
        acceptTerms()
        waitFor("the pairing to finish") { toast() == "Paired successfully with Dani stand-in" }
        assertEquals(s.url, PairingStore.getPrimaryUrl(app))
        assertEquals(s.token, PairingStore.getAuthToken(app))
        // The StandIn's key read from the code is stored as the E2EE key.
        assertEquals(s.key, PairingStore.getE2eeKey(app))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun pairFromAQrImage() = StandIn().use { s ->
        val a = launch()
        menu(a, "Pair from a QR image")
        // The picker is not run; its result is handed back below with the same intent.
        val picker = shadowOf(a).nextStartedActivityForResult
        assertEquals(4322, picker.requestCode)
        val qr = QRCodeWriter().encode(s.qr, BarcodeFormat.QR_CODE, 600, 600)
        val image = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888)
        // The test runs in native graphics mode, so setPixel and the PNG compression work on real
        // pixels.
        for (x in 0 until 600) for (y in 0 until 600) image.setPixel(x, y, if (qr.get(x, y)) Color.BLACK else Color.WHITE)
        val file = File(app.cacheDir, "qr.png")
        file.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The image's file Uri is returned as the picker's result.
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The terms sheet appears only after the image has been read, so the test waits for it.
        waitFor("the terms") { texts(sheet()).contains("Terms of use") }
        acceptTerms()
        waitFor("the pairing to finish") { toast() == "Paired successfully with Dani stand-in" }
        assertEquals(s.key, PairingStore.getE2eeKey(app))
    }

    @Test
    fun pairByTypingTheAddressAndToken() = StandIn().use { s ->
        val a = launch()
        menu(a, "Paired computers")
        val computers = sheet()
        click(computers, "Connect")
        // No address: refused, nothing else opens.
        assertEquals("Enter at least one server URL", toast())
        assertTrue(sheet() === computers)
        field(computers, "LAN address, e.g. 192.168.1.5:18788").setText(s.url)
        field(computers, "Token").setText(s.token)
        click(computers, "Connect")
        acceptTerms()
        // Typing an address ends with a different toast from the QR paths.
        waitFor("the ping") { toast() == "Connected to Hey Dani Server!" }
        assertTrue(PairingStore.isPaired(app))
        assertFalse(computers.isShowing)
    }

    @Test
    fun pairingOverTheLimitOffersToReplaceThenRegistersAndSyncs() = StandIn().use { s ->
        twoComputers()
        // Both the local plan and the StandIn's plan are pro, and the two saved computers fill
        // that room, so a third hits the limit.
        s.call("POST", "/__test/tier", JSONObject().put("tier", "pro"))
        val a = launch()
        menu(a, "Paired computers")
        // The pairing code is the QR's text.
        val computers = sheet()
        field(computers, "Or paste a pairing code").setText(s.qr)
        click(computers, "Use code")
        waitFor("the limit dialog") { texts(sheet()).contains("Computer limit reached") }
        // Laptop is replaced. Afterwards the new computer is first in the saved list and Office
        // stays second.
        click(sheet(), "Replace Laptop")
        acceptTerms()
        waitFor("the pairing to finish") { toast() == "Paired successfully with Dani stand-in" }
        val pcId = JSONObject(s.qr).getString("pc_id")
        assertEquals(listOf(pcId, "pc-office"), PairingStore.loadPairedPcs(app).map { it.pcId })
        // The phone is registered with the computer, and the account's computers came back.
        val devices = s.state().getJSONArray("devices")
        // Pairing also registered this phone's persistent device id with the StandIn.
        assertTrue((0 until devices.length()).any { devices.getJSONObject(it).getString("device_id") == PairingStore.getPersistentDeviceId(app) })
        assertTrue(PairingStore.getLinkedPcsJson(app).contains(pcId))
    }

    @Test
    fun pairingFromTheDrawerOverTheLimitOpensTheLimitSheet() {
        // The free plan's one computer is saved; its pairing was cleared, so the drawer offers to pair.
        PairingStore.savePairing(app, "Laptop", "http://127.0.0.1:9", "", "", "t1", "pc-laptop", null)
        PairingStore.clearPairing(app)
        val a = launch()
        a.btnDrawerMenu.performClick()
        // Gives the drawer 600 ms of looper time to open before its row is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        views(a.sessionDrawer!!).filterIsInstance<TextView>().first { it.text.toString() == "Pair with Dani on your computer" }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(texts(sheet()).contains("Computer limit reached"))
        // Opening the limit sheet leaves the drawer fully closed, an exact 0 with no tolerance.
        assertEquals(0f, a.sessionDrawer!!.openFraction, 0f)
    }

    @Test
    fun switchToAnotherComputer() {
        twoComputers()
        val a = launch()
        menu(a, "Paired computers")
        val computers = sheet()
        // Names start hidden; the eye shows them.
        val hidden = Labels.PairedPcLabels.maskName("Laptop")
        assertTrue(texts(computers).contains(hidden))
        // The row is the third ancestor of the name label, so this depends on the row's view
        // nesting.
        val row = views(computers.window!!.decorView).filterIsInstance<TextView>().first { it.text.toString() == hidden }.parent.parent.parent as ViewGroup
        views(row).first { it.contentDescription == "Show or hide" }.performClick()
        assertTrue(texts(computers).contains("Laptop"))
        click(computers, "Laptop")
        assertEquals("Switched to Laptop", toast())
        // The switch changes the active pc id in PairingStore, not only the toast.
        assertEquals("pc-laptop", PairingStore.getPairedPcId(app))
        assertFalse(computers.isShowing)
    }

    @Test
    fun removeAComputerThenClearPairing() {
        twoComputers()
        val a = launch()
        menu(a, "Paired computers")
        val computers = sheet()
        val hidden = Labels.PairedPcLabels.maskName("Laptop")
        val row = views(computers.window!!.decorView).filterIsInstance<TextView>().first { it.text.toString() == hidden }.parent.parent.parent as ViewGroup
        // Removing keeps the sheet open and refreshes it: only Office remains, and Laptop's masked
        // label is gone.
        views(row).first { it.contentDescription == "Remove" }.performClick()
        assertEquals("Removed Laptop", toast())
        assertEquals(listOf("pc-office"), PairingStore.loadPairedPcs(app).map { it.pcId })
        assertFalse(texts(computers).contains(hidden))
        click(computers, "Clear pairing")
        assertEquals("Pairing cleared", toast())
        // Clearing the pairing leaves the store unpaired.
        assertFalse(PairingStore.isPaired(app))
    }

    @Test
    fun securitySheetListsTheDevicesAndTheLockRefusesOnFree() = StandIn().use { s ->
        PairingStore.savePairing(app, "Dani stand-in", s.url, "", "", s.token, JSONObject(s.qr).getString("pc_id"), s.key)
        // The device is registered before launch so the security sheet can list it as this device.
        ApiClient.registerDevice(app, null)
        val a = launch()
        menu(a, "Device Lock & Security")
        val security = sheet()
        // The device list loads from the StandIn, so the test waits for it.
        waitFor("the devices") { texts(security).contains("This device") }
        val lock = views(security.window!!.decorView).filterIsInstance<Switch>().single()
        // With no plan set, turning the lock on is refused. The toast shows, the switch stays off,
        // and the StandIn's device_locked stays false.
        lock.performClick()
        assertEquals("Device Lock requires a Premium plan.", toast())
        assertFalse(lock.isChecked)
        assertFalse(s.state().getBoolean("device_locked"))
    }
}
