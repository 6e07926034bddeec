/*
 * Drives MainActivity under Robolectric with native graphics through the attachment flow, from the
 * composer's Attach button through staging and the photo editor to upload. Each test launches the
 * activity with the composer open and picks a row on the attach sheet. It then answers the picker
 * intent that row started with files written into the app cache, and waits for the activity's
 * stagedPhotos, stagedVideo or stagedFile to change. Tests that send first pair with a StandIn,
 * whose state() JSON then lists the uploads the activity made. VoiceStateStore.state is global, so
 * it is reset before every test, and tearDown hands the remembered StandIn to endSync.
 */
package com.cysarel

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.media.ExifInterface
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.ui2.AnnotationTool
import app.ui2.AssistantSession
import app.ui2.ComposerAction
import app.ui2.CropView
import app.ui2.DaniUiSnapshot
import app.ui2.MarkupItem
import app.ui2.PairingStore
import app.ui2.PendingMediaUpload
import app.ui2.StandIn
import app.ui2.UploadProgressListener
import app.ui2.VoiceStateStore
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import kotlin.jvm.internal.Ref

/** Attachments: the attach sheet, staging, the photo editor and the uploads, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AttachmentsTest {
    /**
     * A getter, so every use reads the application of the running test instead of one captured
     * when the instance was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set only by pairWithStandIn; in tests that never send it stays null, and tearDown passes
     * that null to endSync.
     */
    private var standIn: StandIn? = null

    /**
     * Runs before every test so that messages and pending uploads left in the global store by an
     * earlier test cannot reach this test's assertions.
     */
    @Before
    fun freshState() {
        VoiceStateStore.state = DaniUiSnapshot()
    }

    @After
    fun tearDown() {
        endSync(standIn)
    }

    /**
     * Creates a StandIn, remembers it for tearDown, and saves a pairing with its url, token and
     * key under the given pc id; each sending test calls this before launch().
     */
    private fun pairWithStandIn(pcId: String): StandIn {
        val s = StandIn()
        standIn = s
        PairingStore.savePairing(app, "Stand-in", s.url, "", "", s.token, pcId, s.key)
        return s
    }

    /**
     * Launches MainActivity and clicks the idle capsule row, so the inline composer bar is open
     * before any test looks inside it.
     */
    private fun launch(): MainActivity {
        val a = launchMain().get()
        // The attach button lives in the open composer.
        a.capsuleIdleRow.performClick()
        return a
    }

    /**
     * Shorthand for the shared waitFor with 20 as its second argument; the first argument names
     * the condition being waited on.
     */
    private fun waitFor(what: String, cond: () -> Boolean) = waitFor(what, 20, cond)

    /**
     * Collects the text of every TextView under root, depth first in child order, so assertions
     * can compare labels in the order they are laid out.
     */
    private fun texts(root: View): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (v is TextView) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    /**
     * Depth-first search that returns the first view, root included, accepted by match, and throws
     * AssertionError when there is none.
     */
    private fun <T : View> find(root: View, match: (View) -> Boolean): T {
        fun walk(v: View): View? {
            if (match(v)) return v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))?.let { return it }
            return null
        }
        // The cast is unchecked, so a wrong T surfaces only as a ClassCastException where the
        // caller uses the result.
        @Suppress("UNCHECKED_CAST")
        return (walk(root) ?: throw AssertionError("no such view")) as T
    }

    /**
     * Robolectric's record of the last dialog shown; the sheet, the editor and the size-limit
     * dialog are all found this way, so it is read after the click that opens them.
     */
    private fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

    private fun clickText(root: View, text: String) {
        val label = find<TextView>(root) { it is TextView && it.text.toString() == text }
        // A sheet row listens on the row around its label.
        var v: View = label
        // Climbs parents until one has a click listener; a label with no listening ancestor fails
        // with a cast error once the climb passes the root view.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
    }

    /** Opens the attach sheet and picks [row]; the picker the row started is returned. */
    private fun pickFromSheet(a: MainActivity, row: String): Intent {
        // The Attach button is found by content description inside the composer bar that launch()
        // opened.
        find<View>(a.inlineComposerBar!!) { it.contentDescription == "Attach" }.performClick()
        clickText(latestDialog().window!!.decorView, row)
        // Reading the next started-for-result activity removes it from Robolectric's queue, so
        // each picker intent can be taken only once.
        return shadowOf(a).nextStartedActivityForResult.intent
    }

    /**
     * Delivers RESULT_OK with data to the given picker intent; a null data is used for the camera,
     * whose photo is read from the output URI instead.
     */
    private fun answer(a: MainActivity, picker: Intent, data: Intent?) {
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, data)
    }

    /** A JPEG of [w]x[h], its left half red and its right half blue. */
    private fun jpeg(name: String, w: Int, h: Int): File {
        val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        // Blue fill, then red over x from 0 to w/2: for 400x200 the red covers columns 0 to 199, a
        // split the editor test relies on after its quarter turn.
        c.drawColor(Color.BLUE)
        c.drawRect(0f, 0f, w / 2f, h.toFloat(), Paint().apply { color = Color.RED })
        val f = File(app.cacheDir, name)
        // Saved at JPEG quality 90 into the cache dir, where the file URIs given to the pickers
        // point.
        f.outputStream().use { b.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return f
    }

    /**
     * Builds a multi-pick result with one file URI per item in ClipData; files must not be empty,
     * since files[0] becomes the clip's first item.
     */
    private fun clip(vararg files: File): Intent {
        val data = Intent()
        data.clipData = ClipData.newRawUri("", Uri.fromFile(files[0])).apply {
            for (f in files.drop(1)) addItem(ClipData.Item(Uri.fromFile(f)))
        }
        return data
    }

    /**
     * Fills size bytes cycling 0 to 250, content that is not a valid image or video, for tests
     * that need bytes that fail to decode or only a given length.
     */
    private fun bytesFile(name: String, size: Int): File =
        File(app.cacheDir, name).apply { writeBytes(ByteArray(size) { (it % 251).toByte() }) }

    /**
     * Reads the StandIn's state JSON afresh and keeps uploads of one kind such as images, video or
     * file; called inside waitFor it polls until an upload arrives.
     */
    private fun uploads(s: StandIn, kind: String): List<JSONObject> {
        val all = s.state().getJSONArray("uploads")
        return (0 until all.length()).map { all.getJSONObject(it) }.filter { it.getString("kind") == kind }
    }

    private fun send(a: MainActivity, caption: String) {
        a.etComposerInput!!.setText(caption)
        // Asserting the send button is visible first means the test fails here if staging did not
        // show it, even when the caption is empty.
        assertEquals(View.VISIBLE, a.btnComposerSend.visibility)
        a.btnComposerSend.performClick()
    }

    /**
     * The sheet is read after the Gallery pick: its dialog is still the latest but no longer
     * showing, so its labels can be listed in order and its closing checked.
     */
    @Test
    fun attachButtonOpensTheSheetOfPickers() {
        val a = launch()
        val picker = pickFromSheet(a, "Gallery")
        assertEquals(listOf("Camera", "Gallery", "Video", "File"),
            texts(latestDialog().window!!.decorView).filter { it in setOf("Camera", "Gallery", "Video", "File") })
        assertFalse(latestDialog().isShowing)
        // Gallery asks for any image type through ACTION_GET_CONTENT with multiple selection
        // allowed.
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        assertEquals("image/*", picker.type)
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
    }

    @Test
    fun cameraPhotoIsStagedAfterCameraAccess() {
        val a = launch()
        find<View>(a.inlineComposerBar!!) { it.contentDescription == "Attach" }.performClick()
        clickText(latestDialog().window!!.decorView, "Camera")
        // Without camera access it is asked for first; the camera starts on the answer.
        assertEquals(4405, shadowOf(a).lastRequestedPermission.requestCode)
        // Before the grant, a result request with the same code is already recorded, so it is
        // taken here to leave the queue for the camera intent read after the grant.
        assertEquals(4405, shadowOf(a).nextStartedActivityForResult.requestCode)
        // The grant is recorded in the shadow application before the callback is called by hand,
        // so a permission check made during the callback sees CAMERA as granted.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        a.onRequestPermissionsResult(4405, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val camera = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        @Suppress("DEPRECATION")
        val out = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The output Uri must be a content URI of the app's file provider under the capture path,
        // ending in the capture's file name.
        assertEquals("content://com.cysarel.fileprovider/capture/" + out.lastPathSegment, out.toString())

        // The camera app writes the photo through the provider.
        app.contentResolver.openOutputStream(out, "w")!!.use { it.write(jpeg("cam.jpg", 640, 480).readBytes()) }
        // The camera result carries no data; the photo is already at the output URI the activity
        // chose.
        answer(a, camera, null)
        waitFor("the camera photo staged") { a.stagedPhotos.size == 1 }
        val photo = a.stagedPhotos[0]
        // The final bytes are checked at the start of the JPEG stream, not decoded.
        assertEquals(0xFF.toByte(), photo.finalJpegBytes[0])
        assertEquals(0xD8.toByte(), photo.finalJpegBytes[1])
        // The preview is checked at 240 px wide, smaller than the 640 px photo.
        assertEquals(240, photo.previewBitmap.width)
        assertEquals(View.VISIBLE, a.stagedStripScroll.visibility)
        assertEquals(1, a.stagedStrip.childCount)
        // After staging, no file with the capture's name is left in the cache's camera_captures
        // directory.
        assertFalse(File(File(app.cacheDir, "camera_captures"), out.lastPathSegment!!).exists())
    }

    @Test
    fun galleryPhotosAreStagedAndOneRemoved() {
        val a = launch()
        val picker = pickFromSheet(a, "Gallery")
        val turned = jpeg("turned.jpg", 300, 200)
        // Tagging ROTATE_90 on the 300x200 file means the upright photo is 200x300.
        ExifInterface(turned.path).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        // At 3200x1000 the long side is twice 1600, so the staged source is expected at 1600x500.
        val wide = jpeg("wide.jpg", 3200, 1000)
        answer(a, picker, clip(turned, wide))
        waitFor("two photos staged") { a.stagedPhotos.size == 2 }
        assertEquals(2, a.stagedStrip.childCount)
        // Turned upright by its EXIF; sized down to 1600 px on the long side.
        val sizes = a.stagedPhotos.map { it.sourceBitmap.width to it.sourceBitmap.height }.toSet()
        // Compared as a set, so the check holds whichever photo is staged first.
        assertEquals(setOf(200 to 300, 1600 to 500), sizes)

        val keep = a.stagedPhotos[1]
        // Removing the first strip cell must leave exactly the second photo, the same object, in
        // stagedPhotos.
        find<View>(a.stagedStrip.getChildAt(0)) { it.contentDescription == "Remove" }.performClick()
        assertEquals(listOf(keep), a.stagedPhotos)
        assertEquals(1, a.stagedStrip.childCount)
        // One photo still staged keeps the send button visible.
        assertEquals(View.VISIBLE, a.btnComposerSend.visibility)
    }

    @Test
    fun editorCropsTurnsAndDrawsOnAStagedPhoto() {
        val a = launch()
        answer(a, pickFromSheet(a, "Gallery"), clip(jpeg("edit.jpg", 400, 200)))
        waitFor("the photo staged") { a.stagedPhotos.size == 1 }
        val photo = a.stagedPhotos[0]
        // The bytes before editing are kept to show that Done re-encodes the photo.
        val before = photo.finalJpegBytes
        find<View>(a.stagedStrip) { it.contentDescription == "Edit photo" }.performClick()
        val editor = latestDialog()
        val root = editor.window!!.decorView
        // Idling the main looper lets the editor dialog lay out, so the CropView has a size before
        // edge positions are worked out from it.
        shadowOf(Looper.getMainLooper()).idle()
        val canvas = find<CropView>(root) { it is CropView }
        assertTrue(canvas.width > 0)

        // A quarter turn: the red left half is on top now.
        find<View>(root) { it.contentDescription == "Rotate" }.performClick()
        assertEquals(90, canvas.rotationDegrees)
        // The crop frame's bottom edge dragged up to the middle of the photo.
        val bottom = bottomEdgeY(canvas)
        drag(canvas, canvas.width / 2f, bottom, bottom - (bottom - topEdgeY(canvas)) / 2f)
        assertEquals(0.5f, canvas.cropRect.bottom, 0.02f)

        // A line drawn with the pen; undo then shows.
        clickText(root, "Draw")
        // Choosing Draw switches the CropView to the pen, so the following drag makes a stroke
        // instead of moving the crop frame.
        assertEquals(AnnotationTool.PEN, canvas.mode)
        // A short vertical stroke at 40% of the width near the top of the photo, inside the kept
        // half.
        drag(canvas, canvas.width * 0.4f, topEdgeY(canvas) + 10f, topEdgeY(canvas) + 40f)
        assertEquals(1, canvas.strokes.size)
        assertTrue(find<View>(root) { it.contentDescription == "Undo" }.isEnabled)

        clickText(root, "Done")
        waitFor("the edit applied") { !editor.isShowing }
        assertFalse(before.contentEquals(photo.finalJpegBytes))
        val edited = BitmapFactory.decodeByteArray(photo.finalJpegBytes, 0, photo.finalJpegBytes.size)
        // Turned, the 400x200 photo is 200x400; keeping the top half gives 200x200.
        assertEquals(200, edited.width)
        assertEquals(200, edited.height)
        // A pixel near the top-left corner: the quarter turn put the red half on top and the crop
        // kept the top, so it must be strongly red with little blue.
        val corner = edited.getPixel(5, 5)
        assertTrue(Color.red(corner) > 200 && Color.blue(corner) < 60)
        // The rotation stays on the photo as well, and its detections hold one MarkupItem, made
        // with the pen.
        assertEquals(90, photo.rotationDegrees)
        assertEquals(listOf(AnnotationTool.PEN), photo.detections.map { (it as MarkupItem).tool })
    }

    private fun topEdgeY(v: CropView): Float = edgeY(v, 0f)

    private fun bottomEdgeY(v: CropView): Float = edgeY(v, 1f)

    /** Where a normalised y of the turned photo lies in the view (the photo is centred and fitted). */
    private fun edgeY(v: CropView, y: Float): Float {
        // Space is the view size minus 18 dp of padding on each side; the scale fits a 200x400
        // photo. For a 1000x1000 px view at density 1 the space is 964 by 964, scale min(4.82,
        // 2.41) = 2.41, drawn height 964, top (1000 - 964) / 2 = 18, so y = 1 maps to 982.
        val src = v.width.toFloat() - 2 * 18f * app.resources.displayMetrics.density
        val avail = v.height.toFloat() - 2 * 18f * app.resources.displayMetrics.density
        // Turned, the 400x200 photo is 200 wide and 400 high.
        val scale = minOf(src / 200f, avail / 400f)
        val h = 400f * scale
        return (v.height - h) / 2f + y * h
    }

    /**
     * Sends a down, five moves in equal steps and an up along one vertical line at x, 10 ms apart,
     * so the view sees a continuous drag ending at toY after 60 ms.
     */
    private fun drag(v: View, x: Float, fromY: Float, toY: Float) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0))
        for (i in 1..5) v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 5f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, toY, 0))
    }

    @Test
    fun photosGoWithTheTypedText() {
        val s = pairWithStandIn("pc-photos")
        val a = launch()
        answer(a, pickFromSheet(a, "Gallery"), clip(jpeg("p1.jpg", 320, 240), jpeg("p2.jpg", 240, 320)))
        waitFor("two photos staged") { a.stagedPhotos.size == 2 }
        // Total size of both final JPEGs; the upload's bytes field must equal it, so the upload
        // carries exactly the staged bytes.
        val sent = a.stagedPhotos.sumOf { it.finalJpegBytes.size }
        send(a, "what is in these")
        // Sending clears the staged photos and hides the strip at once, before the upload has
        // arrived.
        assertTrue(a.stagedPhotos.isEmpty())
        assertEquals(View.GONE, a.stagedStripScroll.visibility)
        waitFor("the photos at the stand-in") { uploads(s, "images").isNotEmpty() }
        // single(): both photos must arrive in one images upload with two names, not one upload
        // each.
        val up = uploads(s, "images").single()
        assertEquals(2, up.getJSONArray("names").length())
        assertEquals(sent, up.getInt("bytes"))
        assertEquals("what is in these", up.getJSONObject("meta").getString("text"))
        // The message list then gets a user message holding both image ids.
        waitFor("the user's message with both images") { a.snapshot.messages.any { it.role == "user" && it.imageIds.size == 2 } }
    }

    @Test
    fun videoGoesTranscodedOrAsPicked() {
        val s = pairWithStandIn("pc-video")
        val a = launch()
        // Not a video a decoder can read: the transcode falls back to the picked bytes.
        val clipFile = bytesFile("clip.mp4", 3000)
        answer(a, pickFromSheet(a, "Video"), Intent().setData(Uri.fromFile(clipFile)))
        // The strip is redrawn in a task the staging thread posts after setting the video.
        waitFor("the video staged and shown") { a.stagedVideo != null && a.stagedStrip.childCount == 1 }
        // The staged temp file holds all 3000 picked bytes, since the transcode fell back to them.
        assertEquals(3000L, a.stagedVideo!!.tempFile.length())
        send(a, "look")
        waitFor("the video at the stand-in") { uploads(s, "video").isNotEmpty() }
        val up = uploads(s, "video").single()
        assertEquals(3000, up.getInt("bytes"))
        assertEquals("look", up.getJSONObject("meta").getString("text"))
        // The pending upload row is removed once the video has arrived.
        waitFor("the upload row gone") { a.snapshot.pendingUploads.isEmpty() }
    }

    @Test
    fun fileIsSent() {
        val s = pairWithStandIn("pc-file")
        val a = launch()
        val notes = File(app.cacheDir, "notes.txt").apply { writeText("shopping list\n".repeat(100)) }
        answer(a, pickFromSheet(a, "File"), Intent().setData(Uri.fromFile(notes)))
        waitFor("the file staged") { a.stagedFile != null }
        assertEquals("notes.txt", a.stagedFile!!.fileName)
        assertTrue(texts(a.stagedStrip).any { it.contains("notes.txt") })
        // An empty caption still sends the staged file.
        send(a, "")
        // Its row shows at once, at 0%, until the file is in.
        assertEquals(listOf(0 to "notes.txt"), a.snapshot.pendingUploads.map { it.progressPct to it.fileName })
        waitFor("the file at the stand-in") { uploads(s, "file").isNotEmpty() }
        val up = uploads(s, "file").single()
        assertEquals(listOf("notes.txt"), listOf(up.getJSONArray("names").getString(0)))
        // The upload's byte count must equal the picked file's length: 1400 bytes for 100 lines of
        // 14 characters.
        assertEquals(notes.length().toInt(), up.getInt("bytes"))
        waitFor("the file's message, its row gone") { a.snapshot.messages.any { it.fileName == "notes.txt" } && a.snapshot.pendingUploads.isEmpty() }
    }

    @Test
    fun aFailedUploadLeavesItsRowAndNoUploadingStatus() {
        val s = pairWithStandIn("pc-failed")
        val a = launch()
        answer(a, pickFromSheet(a, "File"), Intent().setData(Uri.fromFile(bytesFile("report.pdf", 2000))))
        waitFor("the file staged") { a.stagedFile != null }
        // The computer stops before the file is in.
        s.close()
        send(a, "")
        // Right after the click the header shows the uploading note, before any failure is known.
        assertEquals("Uploading file to Dani...", a.tvHeaderWhisper.text.toString())
        waitFor("the failed row") { texts(a.listMessages).contains("Upload failed — Tap to remove") }
        // After the failure the header note no longer starts with Uploading and the live task bar
        // stays hidden.
        assertFalse(a.tvHeaderWhisper.text.toString().startsWith("Uploading"))
        assertEquals(View.GONE, a.liveTaskBar.container.visibility)
    }

    @Test
    fun uploadRowPercentOnlyRisesThenProcessing() {
        // What an upload's progress does to its row (UploadProgressListener into the store).
        val row = PendingMediaUpload(localId = "up1", createdAtSec = 0.0, isVideo = false, captionText = "", totalBytes = 10L,
            cid = "c1", replyToId = 0, replyToSender = "", replyToText = "", replyToIsIde = false)
        // The global store holds only this row, so reports for up1 can change nothing else.
        VoiceStateStore.state = DaniUiSnapshot(pendingUploads = listOf(row))
        // The listener gets an IntRef holding -1, a LongRef and the row's localId up1; each call
        // passes a percent.
        val progress = UploadProgressListener(Ref.IntRef().apply { element = -1 }, Ref.LongRef(), "up1")
        // Reads the single row's percent and status from the global store after each report.
        fun shown() = VoiceStateStore.state.pendingUploads.single().let { it.progressPct to it.status }
        progress(40)
        assertEquals(40 to "uploading", shown())
        // A late lower report leaves the ring where it was.
        progress(30)
        assertEquals(40 to "uploading", shown())
        // The last bytes are in: the computer is taking it in.
        progress(97)
        assertEquals(97 to "processing", shown())
    }

    @Test
    fun fileOverThePlansLimitIsRefusedBeforeSending() {
        val s = pairWithStandIn("pc-limit")
        val a = launch()
        // The free plan allows 5 MiB.
        answer(a, pickFromSheet(a, "File"), Intent().setData(Uri.fromFile(bytesFile("huge.bin", 6 * 1024 * 1024))))
        waitFor("the size-limit dialog") { latestDialog().isShowing && texts(latestDialog().window!!.decorView).contains("File too large") }
        val shown = texts(latestDialog().window!!.decorView)
        assertTrue(shown.contains("This file is 6 MB; your plan allows up to 5 MB. Upgrade your plan to send larger files."))
        assertTrue(shown.contains("Upgrade plan"))
        // Refused before staging: nothing is staged or uploaded and the strip stays hidden.
        assertNull(a.stagedFile)
        assertEquals(View.GONE, a.stagedStripScroll.visibility)
        assertTrue(uploads(s, "file").isEmpty())
        // listFiles() returns null when staged_media does not exist, and orEmpty counts that as no
        // copy left.
        assertFalse(File(app.cacheDir, "staged_media").listFiles().orEmpty().any { it.name.endsWith("huge.bin") })
        // The pointer: the plans open in its place.
        val limitDialog = latestDialog()
        clickText(limitDialog.window!!.decorView, "Upgrade plan")
        assertFalse(limitDialog.isShowing)
        // A different dialog, the plans, is now the latest and showing.
        assertTrue(latestDialog() !== limitDialog && latestDialog().isShowing)
    }

    @Test
    fun anUnreadablePhotoIsNotStaged() {
        val a = launch()
        answer(a, pickFromSheet(a, "Gallery"), clip(bytesFile("broken.jpg", 500)))
        // The latest toast is polled because decoding fails off the main thread before the toast
        // appears.
        waitFor("the toast") { org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == "Unable to read image" }
        assertTrue(a.stagedPhotos.isEmpty())
        assertEquals(View.GONE, a.stagedStripScroll.visibility)
    }

    @Test
    fun aStagedFileHandedToTheMicKeepsItsCopy() {
        val a = launch()
        answer(a, pickFromSheet(a, "File"), Intent().setData(Uri.fromFile(bytesFile("q.pdf", 2000))))
        waitFor("the file staged") { a.stagedFile != null }
        val staged = a.stagedFile!!
        // The mic with a staged file: the file waits for the spoken question.
        ComposerAction(a, 6).invoke()
        assertNull(a.stagedFile)
        // The same object moves to AssistantSession.pendingFile, and its temp file stays on disk.
        assertEquals(staged, AssistantSession.pendingFile)
        assertTrue(staged.tempFile.exists())
        assertEquals(View.GONE, a.stagedStripScroll.visibility)
        // AssistantSession is global, so its pending file is cleared before the next test runs.
        AssistantSession.clearPendingFile(true)
    }
}
