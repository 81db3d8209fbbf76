/*
 * Tests the link between the home screen and the monitor: pairing by config broadcast, checking
 * signed UDP beacons, the status line and dot, and fetching the glance file that fills the tiles
 * and reorders the strip. Pairing always goes through push(), which delivers the broadcast and
 * then drains the main looper before anything reads MacLink. Beacons are built by beacon(), which
 * signs them the same way the monitor does. beaconUntil() sends them over real loopback UDP and
 * drains the looper between tries, because the home's reaction arrives from outside the test's
 * thread.
 */
package nl.dorridex.deckhand.home

import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class DeckhandLinkTest {
    private val app = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())
    /**
     * Kept so stop() can tear down whatever the test started; each test may start at most one
     * activity and one server.
     */
    private var controller: ActivityController<HomeActivity>? = null
    private var server: HttpServer? = null

    /**
     * Runs the lifecycle down in order so no activity from one test is still live in the next;
     * stop(0) closes the HTTP server without waiting for open exchanges.
     */
    @After fun stop() { controller?.pause()?.stop()?.destroy(); server?.stop(0) }

    private fun push(config64: String) {
        sendConfig(app, config64)
        // The broadcast is only handled once the main looper runs, so MacLink would still read the
        // old pairing without this idle.
        looper.idle()
    }

    /**
     * The config is a JSON object {"mac":{"base","key"}} sent as Base64; NO_WRAP keeps it on one
     * line, with no inserted newlines in the extra.
     */
    private fun pair(base: String = PINNED, key: String = KEY) =
        push(Base64.encodeToString("""{"mac":{"base":"$base","key":"$key"}}""".toByteArray(), Base64.NO_WRAP))

    private fun beacon(base: String, ts: Long = System.currentTimeMillis() / 1000, key: String = KEY) =
        JSONObject().put("deckhand", "monitor").put("base", base).put("ts", ts).put("sig", Mac.getInstance("HmacSHA256")
            .apply { init(SecretKeySpec(hex(key), "HmacSHA256")) }
            .doFinal("deckhand-beacon|$base|$ts".toByteArray()).joinToString("") { "%02x".format(it) })

    /**
     * Two hex digits per byte, so "0aff" gives the bytes 0x0a and -1 (0xff read as 255 and then
     * narrowed to a byte); a non-hex pair throws NumberFormatException.
     */
    private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    /** Sends the beacon to home's port on loopback, again and again, until [shown] holds. */
    private fun beaconUntil(json: JSONObject, shown: () -> Boolean) = DatagramSocket().use { udp ->
        val bytes = json.toString().toByteArray()
        // UDP gives no delivery guarantee and the listener may not be bound yet, so the beacon is
        // resent: 100 tries 50 ms apart give up after about five seconds.
        repeat(100) {
            udp.send(DatagramPacket(bytes, bytes.size, InetSocketAddress(InetAddress.getLoopbackAddress(), 5320)))
            // Draining the looper after each send lets main-thread updates caused by the beacon
            // reach the views before shown() looks at them.
            Thread.sleep(50); looper.idle()
            // Leaves the use block, which closes the socket; only running out of tries reaches the
            // throw.
            if (shown()) return@use
        }
        throw AssertionError("not shown: $json")
    }

    /**
     * setup() takes the activity through create, start and resume; the controller is saved for
     * stop().
     */
    private fun start(): HomeActivity =
        Robolectric.buildActivity(HomeActivity::class.java).also { controller = it }.setup().get()

    /**
     * Each pairing here is refused: a public address, https, a key one digit short, a key with a
     * non-hex digit, and text that isn't Base64. The asserts then show that none of them stored
     * anything.
     */
    @Test fun pairingKeepsOnlyPlainHttpToLanAndWellFormedKey() {
        pair("http://8.8.8.8:5321")
        pair("https://192.168.1.20:5321")
        pair(key = KEY.dropLast(1))
        pair(key = KEY.dropLast(1) + "g")
        push("not base64 {")
        assertNull(MacLink.base(app))
        assertNull(MacLink.key(app))
        // A trailing slash and an uppercase key are accepted and stored normalised: the slash is
        // stripped and the key is lowercased.
        pair("$PINNED/", KEY.uppercase())
        assertEquals(PINNED, MacLink.base(app))
        assertEquals(KEY, MacLink.key(app))
    }

    @Test fun beaconVerifiesSignatureAndFreshnessUnlessFromThePinnedBase() {
        val now = System.currentTimeMillis() / 1000
        // verify returns the beacon's base when the signature and timestamp check out, and null
        // otherwise.
        assertEquals(LOCAL, MacLink.verify(beacon(LOCAL), KEY, PINNED))
        assertNull(MacLink.verify(beacon(LOCAL, key = "ab".repeat(32)), KEY, PINNED))
        assertNull(MacLink.verify(beacon(LOCAL, now - 3600), KEY, PINNED))
        // An hour-old beacon is still accepted when its base is the pinned one, so freshness is
        // only enforced for other bases.
        assertEquals(PINNED, MacLink.verify(beacon(PINNED, now - 3600), KEY, PINNED))
        // Without a stored key no beacon verifies.
        assertNull(MacLink.verify(beacon(LOCAL), null, PINNED))
    }

    @Test fun signedBeaconTurnsStatusOnAndTwentySilentSecondsTurnItOff() {
        pair()
        // Index 2 is the status text, after the clock and the date; the dot is the first child of
        // the same parent.
        val status = texts(start().window.decorView)[2]
        val dot = (status.parent as ViewGroup).getChildAt(0).background as GradientDrawable
        // The on text shows only the host of the beacon's base, without scheme or port.
        beaconUntil(beacon(LOCAL)) { status.text == app.getString(R.string.deckhand_on, "127.0.0.1") }
        assertEquals(0xFF34C759.toInt(), dot.color!!.defaultColor)
        // Advances the looper's fake clock by 20 s with no beacon; no real time passes.
        looper.idleFor(Duration.ofSeconds(20))
        assertEquals(app.getString(R.string.deckhand_off), status.text.toString())
        assertEquals(0xFF8A8F99.toInt(), dot.color!!.defaultColor)
    }

    @Test fun glanceFillsOurTilesAndItsOrderReRanksTheStrip() {
        val glance = """{"order":["nl.dorridex.deckhand.calendar","nl.dorridex.deckhand.weather"],
            "apps":{"weather":{"line":"Sunny","tone":"up","badge":150,"temp":"21°"},
                    "calendar":{"line":"Dentist","tone":"warn","badge":0}}}""".toByteArray()
        // Port 0 lets the system pick a free port; the test reads it back from server.address for
        // the beacon's base.
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/home/glance.json") { ex ->
                val ok = ex.requestHeaders.getFirst(MacLink.HEADER) == KEY
                // A length of -1 sends no body, so a request without the right key header gets a
                // bare 403.
                ex.sendResponseHeaders(if (ok) 200 else 403, if (ok) glance.size.toLong() else -1)
                if (ok) ex.responseBody.write(glance)
                ex.close()
            }
            start()
        }
        for ((pkg, label) in listOf("org.example.notes" to "Notes", "nl.dorridex.deckhand.weather" to "Weather",
                "nl.dorridex.deckhand.calendar" to "Calendar")) installLauncher(app.packageManager, pkg, label)
        pair()
        val root = start().window.decorView
        // Before any glance arrives, our two apps come before the third-party app.
        assertEquals(listOf("Weather", "Calendar", "Notes"), strip(root).map { it.contentDescription })
        // The beacon's base is the test server, so the home fetches the glance from it; the loop
        // waits until the glance's order has put Calendar first.
        beaconUntil(beacon("http://127.0.0.1:${server!!.address.port}")) { strip(root)[0].contentDescription == "Calendar" }
        assertEquals(listOf("Calendar", "Weather", "Notes"), strip(root).map { it.contentDescription })
        // The glance order is persisted comma-joined under "order" in the "home" preferences,
        // which is where HomeActivityTest seeds a saved order.
        assertEquals("nl.dorridex.deckhand.calendar,nl.dorridex.deckhand.weather",
            app.getSharedPreferences("home", 0).getString("order", null))
        // A tile's texts: badge, temperature, label, line.
        val (badge, temp, _, line) = texts(strip(root)[1])
        // A badge of 150 is shown capped as "99+".
        assertEquals(listOf("99+", "21°", "Sunny"), listOf(badge.text, temp.text, line.text).map { it.toString() })
        assertEquals(0xFF34C759.toInt(), line.currentTextColor)
        val (calendarBadge, calendarTemp, _, calendarLine) = texts(strip(root)[0])
        // A badge of 0 and a missing temp hide both views instead of leaving them empty.
        assertEquals(listOf(View.GONE, View.GONE), listOf(calendarBadge.visibility, calendarTemp.visibility))
        assertEquals(0xFFFF9F0A.toInt(), calendarLine.currentTextColor)
    }

    companion object {
        /**
         * 64 hex digits, which is 32 bytes once parsed by hex().
         */
        private const val KEY = "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff"
        private const val PINNED = "http://192.168.1.20:5321"
        /**
         * A loopback base that differs from PINNED, so beacons from it must pass the freshness
         * check.
         */
        private const val LOCAL = "http://127.0.0.1:5321"
    }
}
