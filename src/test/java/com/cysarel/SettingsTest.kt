package com.cysarel

import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.ui2.DaniUiSnapshot
import app.ui2.LivePatchManager
import app.ui2.PairingStore
import app.ui2.StandIn
import app.ui2.ToggleRow
import app.ui2.VoiceStateStore
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * The settings sheet's jobs (J1–J6, I1, I2), each from the header's chip of MainActivity as the
 * launcher starts it, paired with the computer-side stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * A getter rather than a stored value, so each access reads the application Robolectric set up
     * for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var standIn: StandIn
    /**
     * Set by launch; aThemeRecreatesTheScreenInIt reads it again after each recreation to reach
     * the new activity instance.
     */
    private lateinit var controller: ActivityController<MainActivity>

    @Before
    fun pairWithStandIn() {
        // The store and the live patch are process-wide; each test starts from the defaults.
        VoiceStateStore.state = DaniUiSnapshot()
        // Parsing an empty object gives a patch that overrides nothing, so the built-in texts show
        // until a test fetches one.
        LivePatchManager.current = LivePatchManager.parsePatch(JSONObject())
        // Clears the fetching flag, so one left set by an earlier test in this process cannot hold
        // off this test's refresh.
        LivePatchManager.fetching.set(false)
        standIn = StandIn()
        // Pairs before any activity starts, so launch finds a paired computer.
        PairingStore.savePairing(app, "Stand-in", standIn.url, "", "", standIn.token, "pc-settings", standIn.key)
    }

    @After
    fun tearDown() {
        endSync(standIn)
    }

    private fun launch(): MainActivity {
        controller = launchMain()
        return controller.get()
    }

    /** Taps the header's "who answers" chip, which opens the settings sheet. */
    private fun openSettings(a: MainActivity): Dialog {
        // Idling runs the tap's pending main-looper work, so the sheet is shown before sheet()
        // looks for it.
        a.tvTargetMode.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return sheet()
    }

    /**
     * The most recently shown dialog, so after a tap that opens another sheet (terms, feedback,
     * the reopened settings) this returns that one.
     */
    private fun sheet(): Dialog = ShadowDialog.getLatestDialog()

    /**
     * Depth-first with each parent before its children, so first { } picks the outermost match in
     * tree order.
     */
    private fun views(root: View): List<View> =
        if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else listOf(root)

    /**
     * Only texts that are shown count, so labels in hidden parts of the sheet never satisfy a
     * contains check.
     */
    private fun texts(d: Dialog) = views(d.window!!.decorView).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    /** Taps what shows [text]: the view itself, or the row around it that takes the tap. */
    private fun click(d: Dialog, text: String) {
        // Matches the whole text exactly; first throws if no TextView shows it.
        var v: View? = views(d.window!!.decorView).filterIsInstance<TextView>().first { it.text.toString() == text }
        // Climbs from the label to the nearest ancestor with a click listener, for example from a
        // row's title to the row itself; if none has one, v ends null and the !! below fails the
        // test.
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        v!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Exact match on the hint, which is how the empty API key field is found by its masked hint.
     */
    private fun field(d: Dialog, hint: String) =
        views(d.window!!.decorView).filterIsInstance<EditText>().first { it.hint?.toString() == hint }

    /**
     * Null when no toast has been shown yet, which keeps waitFor polling.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()

    /** The settings the stand-in was sent, merged in order. */
    private fun sentSettings(): JSONObject {
        val posts = standIn.state().getJSONArray("settings_posts")
        val out = JSONObject()
        for (i in 0 until posts.length()) {
            val p = posts.getJSONObject(i)
            // put overwrites, so a key sent twice keeps its last value: play_on_phone sent false
            // and then true reads true.
            for (k in p.keys()) out.put(k, p.get(k))
        }
        return out
    }

    @Test
    fun eachSwitchStoresItsSettingAndTellsTheComputer() {
        val a = launch()
        val d = openSettings(a)
        val prefs = PairingStore.getPrefs(app)
        // Each switch's title mapped to the key it is stored under; the same key is expected in
        // what the computer receives.
        val switches = mapOf(
            "Voice" to "voice_enabled", "Play on the computer" to "play_on_pc", "Play on the phone" to "play_on_phone",
            "Narrate IDE tasks" to "narrate_ide_tasks", "Auto-route to pinned conversations" to "auto_route_pinned",
        )
        for ((title, key) in switches) {
            val row = views(d.window!!.decorView).filterIsInstance<ToggleRow>().first { r -> views(r).any { it is TextView && it.text == title } }
            // Every switch here starts on, so each tap must turn it off.
            assertTrue(row.switch.isChecked)
            row.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertFalse(title, row.switch.isChecked)
            // Defaulting to true means a key that was never stored fails, so the tap must have
            // written false.
            assertFalse(title, prefs.getBoolean(key, true))
        }
        // optBoolean defaults to true, so a switch the computer never heard about keeps the wait
        // going.
        waitFor("the computer to hear every switch") { switches.values.all { sentSettings().optBoolean(it, true) == false } }
        // Running in the background is the phone's own: the voice service stops.
        click(d, "Run in background")
        assertFalse(PairingStore.isVoiceNotifyServiceEnabled(app))
        assertFalse(VoiceStateStore.state.serviceEnabled)
    }

    @Test
    fun aBrainSourceIsSavedToTheComputerOrKeptLocallyWhenItIsOff() {
        // Another phone already chose Claude with a key on this computer.
        standIn.call("POST", "/api/dani/settings", JSONObject().put("action", "set_settings")
            .put("dani_brain_source", "api").put("dani_api_provider", "anthropic").put("dani_api_key", "sk-other"))
        val a = launch()
        val d = openSettings(a)
        // The form fills from the computer after the sheet opens, hence the wait.
        waitFor("the form to take the computer's choice") { texts(d).contains("API · Claude") }
        assertTrue(texts(d).contains("An API key is saved; leave the field empty to keep it."))
        click(d, "OpenAI")
        // The model still held Claude's default, so it follows the provider.
        assertEquals("gpt-4o-mini", field(d, "gpt-4o-mini").text.toString())
        field(d, "••••••••").setText("sk-test-123")
        click(d, "Save AI Config")
        waitFor("the saved config") { toast() == "Saved & synced AI brain config to server" }
        val remote = standIn.state().getJSONObject("settings")
        assertEquals("api", remote.getString("dani_brain_source"))
        assertEquals("openai", remote.getString("dani_api_provider"))
        assertEquals("gpt-4o-mini", remote.getString("dani_api_model"))
        assertTrue(texts(d).contains("API · OpenAI"))

        // With the computer gone, the next choice can only be saved locally.
        standIn.close()
        click(d, "Direct at Agent")
        waitFor("the local save") { toast() == "Saved locally (server offline – will apply when connected)" }
        assertEquals("agent", PairingStore.getBrainSource(app))
        assertTrue(texts(d).contains("Direct Agent"))
    }

    @Test
    fun switchingTheLanguageChangesTheTexts() {
        val a = launch()
        assertEquals("Message Dani", a.etComposerInput!!.hint.toString())
        click(openSettings(a), "Language · English")
        // The first item of the language list, which the toast then names.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("✓ Tiếng Việt", toast())
        assertEquals("vi", PairingStore.getAppLanguage(app))
        // The screen, the drawer and the reopened sheet speak Vietnamese.
        assertEquals("Nhắn cho Dani", a.etComposerInput!!.hint.toString())
        assertEquals("Dani đang chờ bạn", a.tvEmptyTitle.text.toString())
        assertEquals("Hỏi Dani", a.tvCapsuleHint.text.toString())
        assertTrue(views(a.sessionDrawer!!).any { it is TextView && it.text == "Cuộc trò chuyện" })
        // sheet() here is the settings sheet reopened after the language change.
        assertTrue(texts(sheet()).containsAll(listOf("Cài đặt", "Ngôn ngữ · Tiếng Việt")))
        waitFor("the computer to hear the language") { sentSettings().optString("lang") == "vi" }
    }

    @Test
    fun aThemeRecreatesTheScreenInIt() {
        var a = launch()
        assertFalse(a.isDark)
        // Each option with whether the screen should then be dark; System is expected light here.
        for ((option, dark) in listOf("Dark" to true, "Light" to false, "System" to false)) {
            click(openSettings(a), option)
            // A theme choice recreates the activity; assertNotSame proves the controller now holds
            // a new instance.
            val recreated = controller.get()
            assertNotSame(a, recreated)
            a = recreated
            // Two seconds of looper time let the work delayed after recreation run before isDark
            // is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            assertEquals(option, dark, a.isDark)
            assertEquals(option.lowercase(), PairingStore.getAppThemeMode(app))
        }
        // "System" goes to the computer as light.
        fun sentThemes(): List<String> {
            val posts = standIn.state().getJSONArray("settings_posts")
            return (0 until posts.length()).map { posts.getJSONObject(it) }.filter { it.has("theme") }.map { it.getString("theme") }
        }
        // One post per choice, in order, with System sent as light.
        waitFor("the computer to hear each theme") { sentThemes() == listOf("dark", "light", "light") }
    }

    @Test
    fun termsPrivacyAndLicencesOpen() {
        val a = launch()
        // Each document opens in its own sheet, so the settings are reopened before every tap.
        click(openSettings(a), "Terms of service")
        assertTrue(texts(sheet()).containsAll(listOf("Terms of service", "WHAT HEY DANI IS", "NO WARRANTY")))
        click(openSettings(a), "Privacy policy")
        assertTrue(texts(sheet()).containsAll(listOf("Privacy policy", "WHAT IS SENT", "PERMISSIONS")))
        click(openSettings(a), "Third-party licenses")
        assertTrue(texts(sheet()).containsAll(listOf("Third-party licenses", "ZXing", "AndroidX Media3", "Apache License 2.0")))
    }

    @Test
    fun feedbackReachesTheComputerAndAOneCharacterMessageIsRefused() {
        val a = launch()
        click(openSettings(a), "Send feedback")
        val form = sheet()
        val message = field(form, "What would you like to tell us?")
        // Three characters typed, but only one left after trimming, so the form refuses it and
        // nothing is posted.
        message.setText(" a ")
        click(form, "Send feedback")
        assertEquals("Please enter your feedback (at least 2 characters)", toast())
        assertEquals(0, standIn.state().getJSONArray("feedback").length())

        // The topic tapped as Bug reaches the computer as bug.
        click(form, "Bug")
        message.setText("The mic button is hard to find")
        field(form, "Email or contact (optional)").setText("me@example.test")
        click(form, "Send feedback")
        waitFor("the feedback to arrive") { toast() == "Thanks for your feedback!" }
        assertFalse(form.isShowing)
        val sent = standIn.state().getJSONArray("feedback").getJSONObject(0)
        assertEquals("bug", sent.getString("topic"))
        assertEquals("The mic button is hard to find", sent.getString("message"))
        assertEquals("me@example.test", sent.getString("contact"))
        // The app language was left at its default, so the feedback carries en.
        assertEquals("en", sent.getString("lang"))
    }

    @Test
    fun aNewerVersionOnTheComputerShowsAndDownloadsFromIt() {
        standIn.call("POST", "/__test/app_version", JSONObject().put("version", "1.0.42"))
        val a = launch()
        val d = openSettings(a)
        click(d, "Check for updates")
        waitFor("the update check") { toast() == "Hey Dani v1.0.42 is available!" }
        assertTrue(texts(d).containsAll(listOf("New update v1.0.42", "Update v1.0.42")))
        click(d, "Update v1.0.42")
        // Tapping update closes the sheet before the download starts.
        assertFalse(d.isShowing)
        assertEquals("Downloading update in browser – tap Open when finished to install", toast())
        var opened: Intent? = null
        // nextStartedActivity hands each intent out once, so it is kept in opened for the checks
        // below.
        waitFor("the browser download") { opened = shadowOf(a).nextStartedActivity; opened != null }
        assertEquals(Intent.ACTION_VIEW, opened!!.action)
        // The download comes from the paired computer's url with the version; the value after t=
        // is not checked.
        assertTrue(opened!!.dataString!!, opened!!.dataString!!.startsWith(standIn.url + "/download/acme?v=1.0.42&t="))
        // With the computer unreachable, the check says so in the app's language.
        standIn.close()
        click(openSettings(a), "Check for updates")
        waitFor("the failed check") { toast() == "Could not reach the update server" }
    }

    @Test
    fun refreshingContentAppliesTheComputersPatch() {
        // patch_seq 3 is the number the refresh toast shows as #3.
        standIn.call("POST", "/__test/patch", JSONObject().put("patch", JSONObject().put("patch_seq", 3)
            .put("ui", JSONObject().put("empty_title", "Good morning").put("empty_subtitle", "Ask about your day")
                .put("banner", "Maintenance window 22:00-23:00"))))
        val a = launch()
        assertEquals("Dani is here for you", a.tvEmptyTitle.text.toString())
        assertEquals(View.GONE, a.tvPatchBanner.visibility)
        click(openSettings(a), "Refresh content")
        waitFor("the patch") { a.tvEmptyTitle.text.toString() == "Good morning" }
        assertEquals("Ask about your day", a.tvEmptyHint.text.toString())
        assertEquals(View.VISIBLE, a.tvPatchBanner.visibility)
        assertEquals("Maintenance window 22:00-23:00", a.tvPatchBanner.text.toString())
        assertEquals("Content updated (#3)", toast())
        // The applied patch is also stored as raw JSON in its own shared preferences.
        assertTrue(app.getSharedPreferences("cysarel_live_patch", 0).getString("raw_patch_json", "")!!.contains("Good morning"))
    }
}
