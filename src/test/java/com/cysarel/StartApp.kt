package com.cysarel

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.ui2.PairingStore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start command (README), not part of the normal test run:
 *
 *     mvn -q -o test -Dtest=StartApp [-Dpair=http://127.0.0.1:PORT -Dtoken=TOKEN] [-Dsay="text"] [-Dpng=FILE]
 *
 * Starts the activity the manifest's launcher intent names, under Robolectric, lets it settle,
 * writes the screen to a PNG (target/screen.png unless -Dpng says otherwise) and prints the texts
 * that show. With -Dpair/-Dtoken it first pairs with that computer (the stand-in in stubs/); with
 * -Dsay it then types and sends that text and waits for the reply.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val pair = System.getProperty("pair").orEmpty()
        if (pair.isNotEmpty()) {
            PairingStore.savePairing(app, "", pair, "", "", System.getProperty("token").orEmpty(), null, null)
        }
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launcher.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(cls, launcher).setup().get()
        settle(6000)
        val say = System.getProperty("say").orEmpty()
        if (say.isNotEmpty() && activity is MainActivity) {
            activity.capsuleIdleRow.performClick()
            activity.etComposerInput!!.setText(say)
            activity.btnComposerSend.performClick()
            val before = activity.snapshot.messages.size
            settle(15000) { activity.snapshot.messages.size > before && activity.snapshot.messages.last().role != "user" }
        }

        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val png = File(System.getProperty("png") ?: "target/screen.png").absoluteFile
        png.parentFile?.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: $png (${decor.width}x${decor.height})")
        printTexts(decor)
    }

    /** Runs the main looper in step with real time, so replies from the computer come in. */
    private fun settle(ms: Long, done: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end && !done()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }

    private fun printTexts(v: View) {
        if (!v.isShown) return
        if (v is TextView) {
            val text = v.text.toString().ifBlank { v.hint?.toString().orEmpty() }.trim()
            if (text.isNotEmpty()) println("  " + text.replace("\n", " / "))
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) printTexts(v.getChildAt(i))
    }
}
