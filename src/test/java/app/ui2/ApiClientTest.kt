/*
 * Runs ApiClient under Robolectric against a local StandIn, making real HTTP requests to it. Each
 * test first pairs the app with the StandIn's url, token and key through pair, which saves the
 * pairing and then calls ApiClient.reset(). Each test then checks two things: the JSON that
 * ApiClient returns, and what the StandIn recorded, read back through state(). Each StandIn lives
 * inside use, so it is closed even when an assertion fails.
 */
package app.ui2

import android.content.Context
import java.io.File
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** ApiClient against the computer-side stand-in (stubs/dani_standin.py). */
@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    /**
     * The Robolectric application, passed as the Context to PairingStore and to every ApiClient
     * call.
     */
    private val ctx: Context = RuntimeEnvironment.getApplication()

    /**
     * lan defaults to the StandIn's own url. ts is the second address and stays empty unless a
     * test passes one, as the fallback test does.
     */
    private fun pair(pc: StandIn, lan: String = pc.url, ts: String = "") {
        PairingStore.savePairing(ctx, "Desk", lan, ts, "", pc.token, "pc-1", pc.key)
        ApiClient.reset()
    }

    @Test
    fun pairingPingsRegistersTheDeviceAndSyncsTheAccount() = StandIn().use { pc ->
        pair(pc)
        // The !! fails the test at once on null, which is what pingServer returns when it cannot
        // connect, as the next test shows.
        val ping = ApiClient.pingServer(ctx)!!
        assertTrue(ping.optBoolean("ok"))
        assertEquals("1.0.41", ping.optString("cysarel_version"))
        // The device is registered with null, and the first device the StandIn recorded must carry
        // the app's persistent id.
        assertTrue(ApiClient.registerDevice(ctx, null).optBoolean("ok"))
        val device = pc.state().getJSONArray("devices").getJSONObject(0)
        assertEquals(PairingStore.getPersistentDeviceId(ctx), device.getString("device_id"))
        // The tier is the computer's word: free until the test's own call sets another.
        assertTrue(ApiClient.syncAccount(ctx).optBoolean("ok"))
        assertEquals("free", PairingStore.getSubscriptionTier(ctx))
        pc.call("POST", "/__test/tier", JSONObject().put("tier", "pro"))
        ApiClient.syncAccountQuietly(ctx)
        assertEquals("pro", PairingStore.getSubscriptionTier(ctx))
        // With the pro tier, the quiet sync also stores a max PC count of 2.
        assertEquals(2, PairingStore.getMaxPcs(ctx))
    }

    @Test
    fun unreachableAddressGivesNetworkErrorAndTheFallbackFindsTheNextOne() = StandIn().use { pc ->
        val closed = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
        pair(pc, lan = closed)
        // A refused connection does not throw: request returns JSON with ok false and
        // network_error true.
        val failed = ApiClient.request(ctx, "GET", "/api/ping", null)
        assertFalse(failed.optBoolean("ok"))
        assertTrue(failed.optBoolean("network_error"))
        assertNull(ApiClient.pingServer(ctx))

        // Same computer, second address: the fallback reaches it and later requests go there.
        pair(pc, lan = closed, ts = pc.url)
        // The closed lan address cannot answer, so only the ts address can; activeBaseUrl then
        // names it, and the plain request below goes there.
        assertTrue(ApiClient.requestWithFallback(ctx, "GET", "/api/ping", null).optBoolean("ok"))
        assertEquals(pc.url, ApiClient.activeBaseUrl)
        assertTrue(ApiClient.request(ctx, "GET", "/api/ping", null).optBoolean("ok"))
    }

    @Test
    fun errorAnswersKeepTheirStatus() = StandIn().use { pc ->
        pair(pc)
        // Not JSON: only the status survives.
        val page = ApiClient.request(ctx, "GET", "/download/acme", null)
        assertFalse(page.optBoolean("ok"))
        // With a body that is not JSON, http_code is all the caller gets.
        assertEquals(404, page.optInt("http_code"))
        // JSON on an error status: kept, with the status added (404 makes the app forget the PC).
        val gone = ApiClient.removePc(ctx, "unknown-pc")
        assertEquals("not_found", gone.optString("error"))
        assertEquals(404, gone.optInt("http_code"))
    }

    @Test
    fun longPollPicksUpTheReplyToAMessage() = StandIn().use { pc ->
        pair(pc)
        // Sending with cid "new" opens a conversation, and the answer carries its active_cid and
        // the seq to poll from.
        val sent = ApiClient.request(ctx, "POST", "/api/dani/message", JSONObject().put("text", "hello dani").put("cid", "new"))
        val cid = sent.getString("active_cid")
        // Long-polls from that seq with 10 as the wait argument, for this cid and client id; the
        // reply is the last message returned.
        val out = ApiClient.pollEvents(ctx, sent.getInt("seq"), 10, cid, "client-1")!!
        val messages = out.getJSONArray("messages")
        val reply = messages.getJSONObject(messages.length() - 1)
        assertEquals("dani", reply.getString("role"))
        assertTrue(reply.getString("text").contains("hello dani"))
        // parseConversations and pinnedCids read the same list answer, which holds one
        // conversation and no pins.
        val list = ApiClient.request(ctx, "GET", "/api/dani/conversations?limit=60", null)
        assertEquals(listOf(cid), ApiClient.parseConversations(list).map { it.cid })
        assertEquals(emptyList<String>(), ApiClient.pinnedCids(list))
    }

    @Test
    fun sharedLinkReachesTheComputerWithItsSourceApp() = StandIn().use { pc ->
        pair(pc)
        // run() is called on the test thread, not on a new one, so the StandIn's state can be
        // checked as soon as it returns.
        SharedLinkSender(ctx, "look https://example.com/a", "Chrome", "s1", 1).run()
        val link = pc.state().getJSONArray("shared_links").getJSONObject(0)
        assertEquals("look https://example.com/a", link.getString("text"))
        assertEquals("Chrome", link.getString("source"))
    }

    @Test
    fun uploadsCountTheirBytesAndACancelledVideoAbortsItsSession() = StandIn().use { pc ->
        pair(pc)
        // toByte() wraps each index, filling 300,000 bytes with a repeating pattern.
        val doc = File.createTempFile("doc", ".bin").apply { writeBytes(ByteArray(300_000) { it.toByte() }) }
        val seen = ArrayList<Int>()
        // The callback collects progress values; the checks below require them to rise strictly,
        // with no repeats, and to end at 100.
        val res = ApiClient.uploadFile(ctx, doc, "doc.bin", "application/octet-stream", "my file", null, false, null, "new", ConnectionCanceller()) { seen.add(it) }!!
        assertTrue(res.optBoolean("ok"))
        assertTrue(res.optString("file_id").isNotEmpty())
        assertEquals(seen.distinct().sorted(), seen)
        assertEquals(100, seen.last())
        // The StandIn must have counted exactly the file's 300,000 bytes.
        assertEquals(300_000, pc.state().getJSONArray("uploads").getJSONObject(0).getInt("bytes"))

        val clip = File.createTempFile("clip", ".mp4").apply { writeBytes(ByteArray(4_000_000)) }
        val canceller = ConnectionCanceller()
        // Cancels once progress reaches 5, then sleeps 300 ms while the upload is still running;
        // the flag check keeps a later callback from cancelling again.
        val video = ApiClient.uploadVideo(ctx, clip, "video/mp4", null, "", null, true, null, "new", canceller) {
            if (it >= 5 && !canceller.cancelFlag().get()) {
                canceller.cancel()
                Thread.sleep(300)
            }
        }
        // A cancelled upload yields null, not an error object.
        assertNull(video)
        var aborts = pc.state().getJSONArray("aborts")
        // The abort can reach the StandIn after uploadVideo returns, so its state is read up to 50
        // times, 100 ms apart, about 5 s in all.
        for (i in 0 until 50) {
            if (aborts.length() > 0) break
            Thread.sleep(100)
            aborts = pc.state().getJSONArray("aborts")
        }
        assertTrue(aborts.getJSONObject(0).getString("session_id").isNotEmpty())
    }
}
