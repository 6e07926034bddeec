/*
 * Drives MainActivity's account, plan and donation sheets under Robolectric against a StandIn
 * process, tapping rows by their visible text and checking what the sheets show and what
 * PairingStore keeps. Tests that need a computer pair with a fresh StandIn through
 * pairWithStandIn, and tearDown passes it to endSync. The helpers walk a dialog's view tree: views
 * flattens it, texts keeps the visible TextViews that are not inputs, and click climbs from a
 * matching text to the nearest ancestor that has a click listener. Answers from the network come
 * later, so they are awaited with waitFor instead of being asserted at once.
 */
package com.cysarel

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.ui2.DaniUiSnapshot
import app.ui2.PairingStore
import app.ui2.StandIn
import app.ui2.ToastFallbackRunnable
import app.ui2.VoiceStateStore
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowToast

/** Account, Google sign-in, plans, the licence key and donation, from MainActivity's menu. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * A getter, so the current application is read each time it is used.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Stays null in tests that never pair, such as the donation test, and endSync then gets null.
     */
    private var standIn: StandIn? = null

    @Before
    fun freshState() {
        VoiceStateStore.state = DaniUiSnapshot()
    }

    @After
    fun tearDown() {
        endSync(standIn)
    }

    /** Starts the computer-side stand-in on a free loopback port and pairs with it. */
    private fun pairWithStandIn(): StandIn {
        val s = StandIn()
        standIn = s
        PairingStore.savePairing(app, "Dani stand-in", s.url, "", "", s.token, JSONObject(s.qr).getString("pc_id"), s.key)
        return s
    }

    /** Opens the app menu and picks [row]. */
    private fun menu(a: MainActivity, row: String): Dialog {
        a.btnMenu.performClick()
        // Runs the posted work so the menu sheet exists before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        click(sheet(), row)
        // Read again after the tap, so this is the sheet that the row opened, not the menu.
        return sheet()
    }

    private fun sheet(): Dialog = ShadowDialog.getLatestDialog()

    private fun views(root: View): List<View> =
        if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else listOf(root)

    /** The texts [d] shows (inputs aside), hidden panels left out. */
    private fun texts(d: Dialog) = views(d.window!!.decorView).filter { it is TextView && it !is EditText && shown(it) }.map { (it as TextView).text.toString() }

    /**
     * The walk ends with true at a parent that is not a View, so a view counts as shown only if it
     * and every View above it are VISIBLE.
     */
    private fun shown(v: View): Boolean = v.visibility == View.VISIBLE && (v.parent as? View)?.let { shown(it) } ?: true

    /** Taps what shows [text]: the view itself, or the row around it that takes the tap. */
    private fun click(d: Dialog, text: String) {
        // first throws if no text matches exactly.
        var v: View? = views(d.window!!.decorView).filterIsInstance<TextView>().first { it.text.toString() == text }
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        // Fails here if neither the text nor any ancestor takes taps.
        v!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun field(d: Dialog, hint: String) =
        views(d.window!!.decorView).filterIsInstance<EditText>().first { it.hint?.toString() == hint }

    @Test
    fun signInWithEmailAndPassword() {
        val s = pairWithStandIn()
        s.call("POST", "/api/account/register", JSONObject().put("email", "an@example.test").put("password", "secret1"))
        val account = menu(launchMain().get(), "Account & sync")
        field(account, "Email").setText("an@example.test")
        field(account, "Password").setText("wrong-1")
        click(account, "Sign in")
        waitFor("the refusal") { texts(account).contains("Wrong email or password.") }
        // After the refused password no session is kept.
        assertFalse(PairingStore.hasAccountSession(app))
        field(account, "Password").setText("secret1")
        click(account, "Sign in")
        waitFor("the account") { texts(account).contains("Sign out") }
        assertTrue(texts(account).contains("an@example.test"))
        assertTrue(PairingStore.getAccountSessionToken(app).isNotEmpty())
    }

    @Test
    fun createAnAccount() {
        pairWithStandIn()
        val account = menu(launchMain().get(), "Account & sync")
        field(account, "Email").setText("new@example.test")
        // Five characters, one short of the six the message asks for.
        field(account, "Password").setText("12345")
        click(account, "Create account")
        // Refused here, before anything is sent.
        assertTrue(texts(account).contains("Enter email and a password of at least 6 characters."))
        field(account, "Password").setText("123456")
        field(account, "Display name (to create an account)").setText("New")
        click(account, "Create account")
        waitFor("the account") { texts(account).contains("Sign out") }
        assertTrue(texts(account).containsAll(listOf("New", "new@example.test")))
        assertEquals("new@example.test", PairingStore.getAccountEmail(app))
    }

    @Test
    fun googleSignInEndsInTheBrowserAndTheExchange() {
        val s = pairWithStandIn()
        // A phone without a credential provider: Credential Manager fails, the computer's Google
        // page opens instead.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        val controller = launchMain()
        val a = controller.get()
        val account = menu(a, "Account & sync")
        click(account, "Sign in with Google")
        // peek leaves the intent in place; the next line takes it.
        waitFor("the browser") { shadowOf(a).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val page = shadowOf(a).nextStartedActivity.data.toString()
        // The url is the failure message, so a mismatch prints it.
        assertTrue(page, page.startsWith(s.url + "/api/auth/google/start?"))
        // The page signs in and sends the browser to cysarel://google-auth, which ShareLinkActivity
        // forwards to MainActivity.
        val back = (URL(page).openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false }.getHeaderField("Location")
        Robolectric.buildActivity(ShareLinkActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(back))).create()
        // Robolectric only records started activities, so the intent that ShareLinkActivity
        // forwarded is taken from the application and delivered to the running activity as a new
        // intent.
        controller.newIntent(shadowOf(app).nextStartedActivity)
        waitFor("the exchange") { texts(account).contains("Sign out") }
        assertEquals("user@example.test", PairingStore.getAccountEmail(app))
    }

    @Test
    fun syncShowsTheFreePlanAndTheComputers() {
        val s = pairWithStandIn()
        val a = launchMain().get()
        // A plan the computer no longer gives.
        PairingStore.getPrefs(app).edit().putString("subscription_tier", "pro").apply()
        val account = menu(a, "Account & sync")
        // Shown from the stored preference before anything is asked from the computer.
        assertTrue(texts(account).contains("Plan: Pro"))
        click(account, "Sync")
        waitFor("the sync") { texts(account).contains("Plan: Free") }
        assertTrue(texts(account).contains("Dani stand-in · In use"))
        assertTrue(PairingStore.getLinkedPcsJson(app).contains(JSONObject(s.qr).getString("pc_id")))
    }

    @Test
    fun signOutClearsTheAccount() {
        val s = pairWithStandIn()
        val resp = s.call("POST", "/api/account/register", JSONObject().put("email", "an@example.test").put("password", "secret1"))
        val token = resp.getJSONObject("account").getString("session_token")
        // The session token from the register answer is stored as if the user had signed in, so
        // sign-out has a live session to end.
        PairingStore.saveAccount(app, "an@example.test", "", token, "free")
        val account = menu(launchMain().get(), "Account & sync")
        click(account, "Sign out")
        waitFor("the sign-in form") { texts(account).contains("Sign in") }
        assertFalse(PairingStore.hasAccountSession(app))
        // The computer forgot the session too.
        assertTrue(s.call("POST", "/api/account/sync", JSONObject().put("session_token", token)).isNull("account"))
    }

    @Test
    fun plansFromTheMenuAndFromTheSizeLimit() {
        val s = pairWithStandIn()
        s.call("POST", "/__test/tier", JSONObject().put("tier", "pro"))
        val a = launchMain().get()
        PairingStore.getPrefs(app).edit().putString("subscription_tier", "free").apply()
        val plans = menu(a, "Upgrade plan")
        assertTrue(texts(plans).containsAll(listOf("Free", "Pro", "Premium")))
        // The plan is asked from the computer again while the sheet shows.
        waitFor("the computer's plan") { texts(plans).any { it.startsWith("Current plan: Pro") } }
        assertTrue(texts(plans).contains("You are on the Pro plan."))
        plans.dismiss()
        // A file over the plan's limit points to the plans too.
        ToastFallbackRunnable(a, 30, 20, false, a, "").run()
        shadowOf(Looper.getMainLooper()).idle()
        val limit = sheet()
        // Found by prefix and then climbed like click, because only the start of the label is
        // fixed here.
        var v: View? = views(limit.window!!.decorView).filterIsInstance<TextView>().first { it.text.startsWith("Upgrade") }
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        v!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The latest dialog is now the plans sheet opened from the limit sheet.
        assertTrue(texts(sheet()).containsAll(listOf("Free", "Pro", "Premium")))
    }

    @Test
    fun aLicenceKeyIsRefusedAndTheRefusalShown() {
        pairWithStandIn()
        val plans = menu(launchMain().get(), "Upgrade plan")
        field(plans, "Enter your License Key").setText("ABC")
        click(plans, "Activate")
        // A key this short is refused on the phone without waiting.
        assertTrue(texts(plans).contains("Please enter a valid License Key."))
        field(plans, "Enter your License Key").setText("PRO-1234-5678")
        click(plans, "Activate")
        waitFor("the computer's answer") { texts(plans).contains("Invalid license key or signature.") }
        // The refusal leaves the stored tier at free.
        assertEquals("free", PairingStore.getSubscriptionTier(app))
    }

    @Test
    fun donationTabsAndAmounts() {
        // No pairing: the donation sheet opens without a computer.
        val donate = menu(launchMain().get(), "Support Hey Dani")
        assertTrue(texts(donate).contains("This build has no VietQR code."))
        // The VietQR tab shows first, so the PayPal button is hidden until that tab is picked.
        assertFalse(texts(donate).contains("Donate $5 with PayPal"))
        click(donate, "PayPal")
        assertFalse(texts(donate).contains("This build has no VietQR code."))
        click(donate, "$10")
        // Picking an amount changes the PayPal button's label.
        assertTrue(texts(donate).contains("Donate $10 with PayPal"))
        click(donate, "Donate $10 with PayPal")
        assertEquals("This build has no PayPal link.", ShadowToast.getTextOfLatestToast())
        click(donate, "VietQR")
        assertTrue(texts(donate).contains("This build has no VietQR code."))
    }
}
