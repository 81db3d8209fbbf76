package nl.dorridex.deckhand.home

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * Home screen for the Ultrabar: clock on the left, app tiles in a horizontal
 * strip, with the settings and vendor-launcher tiles last. It also listens for
 * the Deckhand monitor's LAN beacon, shows whether the monitor is reachable,
 * and polls it for per-app glance data.
 */
class HomeActivity : Activity() {

    private lateinit var clock: TextView
    private lateinit var date: TextView
    private lateinit var status: TextView
    private lateinit var dot: View
    private lateinit var tiles: LinearLayout

    private val main = Handler(Looper.getMainLooper())
    private var beacon: BeaconListener? = null
    private var multicastLock: WifiManager.MulticastLock? = null

    private val tick = object : Runnable {
        override fun run() {
            val now = Date()
            clock.text = SimpleDateFormat("HH:mm", Locale.getDefault()).format(now)
            date.text = SimpleDateFormat("EEEE d MMMM", Locale.getDefault()).format(now)
            // Keep the calendar tile honest: weekday + date change day by day.
            live["calendar"]?.icon?.setImageDrawable(calendarIcon(now))
            // Re-draw at the next minute so HH:MM ticks without a spinning loop.
            // e.g. at 12:34:45.300 the next run is 60000 - 45300 = 14700 ms later, right on
            // 12:35:00.
            main.postDelayed(this, 60_000L - System.currentTimeMillis() % 60_000L)
        }
    }
    private var deckhandBase: String? = null   // set only after the beacon verifies

    /** Last glance fetched from the monitor — apps' fresh state, keyed by page. */
    private var glance: JSONObject? = null
    /** When the glance last arrived; stale data is dropped after a few minutes. */
    private var glanceAt = 0L
    /** The dashboard's tile arrangement, from the glance or the saved copy. */
    private var macOrder: List<String> = emptyList()

    private class Live(val icon: ImageView, val line: TextView,
                       val badge: TextView, val temp: TextView)

    /** The glance tiles on screen, keyed by their page name. */
    private val live = HashMap<String, Live>()
    private var deckhandHost: String? = null

    private val beaconLost = Runnable { setDeckhand(null) }

    /** Poll the monitor for a fresh glance while reachable. */
    private val glancePoll = object : Runnable {
        override fun run() {
            fetchGlance()
            // The poll re-posts itself, so it runs every minute until removed in onPause or
            // restarted by setDeckhand.
            main.postDelayed(this, GLANCE_EVERY_MS)
        }
    }

    private val packages = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = populate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(buildLayout())
        registerReceiver(packages, IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED)
            addAction(Intent.ACTION_PACKAGE_REMOVED)
            addAction(Intent.ACTION_PACKAGE_CHANGED)
            addDataScheme("package")
        })
        populate()
    }

    override fun onDestroy() {
        // This also drops results posted from the glance and beacon threads that have not run yet.
        main.removeCallbacksAndMessages(null)
        try { unregisterReceiver(packages) } catch (_: Exception) {}
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        hideSystemBars()
        // Removing before posting keeps a single tick chain even when onResume runs repeatedly.
        main.removeCallbacks(tick); main.post(tick)
        acquireMulticastLock()
        startBeaconListener()
        // Re-apply the current state, which also restarts the lost-beacon timer.
        setDeckhand(deckhandHost)
        populate() // pick up newly-installed apps / the vendor launcher, then re-rank
        // Refresh glance data right away, then once a minute while we are up.
        main.removeCallbacks(glancePoll); main.post(glancePoll)
    }

    override fun onPause() {
        // The lost timer is cancelled while paused; onResume re-arms it through setDeckhand.
        main.removeCallbacks(tick); main.removeCallbacks(beaconLost)
        main.removeCallbacks(glancePoll)
        stopBeaconListener()
        releaseMulticastLock()
        super.onPause()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideSystemBars()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = Unit // the gateway IS the home screen

    @Suppress("DEPRECATION")
    private fun hideSystemBars() {
        // Re-applied on resume and on regaining focus, because the sticky immersive mode can be
        // left when the bars are shown.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_FULLSCREEN
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)
    }

    private fun dp(v: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

    // ---- layout ----

    private fun buildLayout(): View {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(BG)
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(24), dp(12), dp(16), dp(12))
        }

        // Clock block — fixed width, vertically centred.
        val left = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
            layoutParams = LinearLayout.LayoutParams(dp(300), ViewGroup.LayoutParams.MATCH_PARENT)
        }
        clock = TextView(this).apply {
            setTextColor(INK); textSize = 72f; typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
            includeFontPadding = false; letterSpacing = -0.02f
        }
        date = TextView(this).apply { setTextColor(INK_DIM); textSize = 20f }
        val statusRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(10), 0, 0)
        }
        dot = View(this).apply {
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(INK_DIM) }
            layoutParams = LinearLayout.LayoutParams(dp(10), dp(10)).apply { rightMargin = dp(8) }
        }
        status = TextView(this).apply {
            setTextColor(INK_DIM); textSize = 16f; text = getString(R.string.deckhand_off)
        }
        statusRow.addView(dot); statusRow.addView(status)
        left.addView(clock); left.addView(date); left.addView(statusRow)

        // App strip — scrolls horizontally if there are many apps.
        tiles = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        }
        val scroller = HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            addView(tiles)
            // Zero width with weight 1 lets the strip take all width left after the fixed 300 dp
            // clock block.
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
        }

        root.addView(left)
        root.addView(scroller)
        return root
    }

    private fun tileBackground() = StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_pressed),
            GradientDrawable().apply { cornerRadius = dp(18).toFloat(); setColor(TILE_PRESSED) })
        addState(intArrayOf(),
            GradientDrawable().apply { cornerRadius = dp(18).toFloat(); setColor(TILE) })
    }

    private fun appTile(info: ResolveInfo, labelOverride: String? = null,
                        gap: Boolean = true): View {
        val pm = packageManager
        val label = labelOverride ?: info.loadLabel(pm).toString()
        val tile = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            background = tileBackground()
            layoutParams = LinearLayout.LayoutParams(dp(150), dp(230)).apply {
                if (gap) rightMargin = dp(12)
            }
            isClickable = true; isFocusable = true; contentDescription = label
        }
        val pkg = info.activityInfo.packageName
        // e.g. "nl.dorridex.deckhand.weather" gives page "weather"; any other package gives null
        // and gets no glance tile.
        val page = if (pkg.startsWith(OUR_PREFIX)) pkg.removePrefix(OUR_PREFIX) else null
        // The icon box gets an absolute size, so the icon centre and the
        // badge corner land in the same place on every tile, with or
        // without a badge.
        val iconBox = FrameLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(dp(124), dp(118))
        }
        val icon = ImageView(this).apply {
            setImageDrawable(if (page == "calendar") calendarIcon(Date())
                             else info.loadIcon(pm))
            layoutParams = FrameLayout.LayoutParams(dp(112), dp(112), Gravity.CENTER)
        }
        // Count badge — top-right of the icon, the way a launcher draws
        // notification counts. Shown only when the glance carries a count.
        val badge = TextView(this).apply {
            setTextColor(Color.WHITE); textSize = 15f; typeface = Typeface.DEFAULT_BOLD
            // A 30 dp minimum width matches the 30 dp height and the 15 dp radius, so a single
            // digit sits in a circle.
            gravity = Gravity.CENTER; minWidth = dp(30)
            setPadding(dp(8), 0, dp(8), 0)
            background = GradientDrawable().apply {
                cornerRadius = dp(15).toFloat(); setColor(RED)
                setStroke(dp(2), TILE) // a ring in the tile colour reads as "raised"
            }
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(30), Gravity.TOP or Gravity.END)
            visibility = View.GONE
        }
        // Temperature chip — bottom-right corner as an overlay, so every
        // name below the icon lands on the same line whether or not a tile
        // has a badge or a temperature.
        val temp = TextView(this).apply {
            setTextColor(Color.WHITE); textSize = 20f; typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER; setPadding(dp(10), 0, dp(10), 0)
            background = GradientDrawable().apply {
                // Alpha 0xCC is about 80% opaque, keeping the chip readable over any icon.
                cornerRadius = dp(15).toFloat(); setColor(0xCC000000.toInt())
            }
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(32), Gravity.BOTTOM or Gravity.END)
                .apply { rightMargin = dp(2) }
            visibility = View.GONE
        }
        iconBox.addView(icon)
        iconBox.addView(badge)
        iconBox.addView(temp)
        tile.addView(iconBox)
        val name = TextView(this).apply {
            text = label; setTextColor(INK); textSize = 18f; gravity = Gravity.CENTER
            maxLines = 2; ellipsize = TextUtils.TruncateAt.END; setPadding(dp(8), dp(6), dp(8), 0)
        }
        tile.addView(name)
        // Small glance line under the name — gone while the app has nothing
        // to say, so quiet rows stay quiet.
        val line = TextView(this).apply {
            setTextColor(INK_DIM); textSize = 15f; gravity = Gravity.CENTER
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END; setPadding(dp(8), dp(2), dp(8), 0)
            visibility = View.GONE
        }
        tile.addView(line)
        // Only OUR tiles can be glance-driven — the vendor launcher and the
        // system tiles are not ours to talk to.
        if (page != null) live[page] = Live(icon, line, badge, temp)

        val component = ComponentName(info.activityInfo.packageName, info.activityInfo.name)
        tile.setOnClickListener {
            launch(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(component).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED))
        }
        tile.setOnLongClickListener {
            // Long-press → app details (uninstall / disable).
            launch(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:${component.packageName}")))
            true
        }
        return tile
    }

    private fun launch(intent: Intent) {
        // A missing activity or settings screen is logged instead of crashing the home screen.
        try { startActivity(intent) } catch (e: Exception) { Log.w(TAG, "Cannot start $intent", e) }
    }

    /** One pass: discover launcher apps, split the vendor pair out, rank,
     *  render, and seed the colour cue from cached data. */
    private fun populate() {
        val pm = packageManager
        val all = pm.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0,
        ).filter { it.activityInfo.packageName != packageName }

        // The saved order is read only while none is in memory; after takeOrder the in-memory list
        // wins.
        if (macOrder.isEmpty()) {
            macOrder = getSharedPreferences(PREFS, MODE_PRIVATE).getString(PREF_ORDER, null)
                ?.split(',')?.filter { it.isNotEmpty() } ?: emptyList()
        }
        // Settings and the vendor launcher are taken out here and added back at the end by
        // addLastTiles.
        val apps = all
            .filter { it.activityInfo.packageName !in LAST }
            .sortedWith(compareBy<ResolveInfo> { rank(it) }.thenBy { it.loadLabel(pm).toString().lowercase() })

        // live is cleared together with the views so applyGlance never writes to tiles that are no
        // longer on screen.
        tiles.removeAllViews(); live.clear()
        if (apps.isEmpty()) {
            tiles.addView(TextView(this).apply {
                text = getString(R.string.no_apps); setTextColor(INK_DIM); textSize = 18f
            })
        }
        apps.forEach { tiles.addView(appTile(it)) }
        addLastTiles(all)
        // Fresh tiles start blank; this repaints them from the cached glance straight away.
        applyGlance()
    }

    /** A tile's place in the strip: the Mac's arrangement first, our own
     *  order after it, unknown third-party apps last. */
    private fun rank(r: ResolveInfo): Int {
        val pkg = r.activityInfo.packageName
        val mac = macOrder.indexOf(pkg)
        if (mac >= 0) return mac
        if (!pkg.startsWith(OUR_PREFIX)) return 10_000
        val known = OUR_ORDER.indexOf(pkg.removePrefix(OUR_PREFIX))
        // 100 is past the end of OUR_ORDER, placing unlisted own apps after the listed ones but
        // before third-party apps.
        return 5_000 + (if (known >= 0) known else 100)
    }

    /** A calendar face: a white page, a red band for the weekday, today's
     *  number large below. */
    private fun calendarIcon(now: Date): BitmapDrawable {
        val size = dp(112)
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        // Corner radius is 20% of the side, e.g. 60 px on a 300 px bitmap.
        val r = size * 0.20f
        val rect = RectF(0f, 0f, size.toFloat(), size.toFloat())
        p.color = Color.WHITE
        c.drawRoundRect(rect, r, r, p)
        // Red band clipped to the top third of the (already rounded) page.
        c.save()
        // The same rounded rect is drawn again, clipped to the top 30%, so the band keeps the
        // rounded top corners and ends in a straight edge.
        c.clipRect(0f, 0f, size.toFloat(), size * 0.30f)
        p.color = 0xFFE5413A.toInt()
        c.drawRoundRect(rect, r, r, p)
        c.restore()
        p.textAlign = Paint.Align.CENTER
        // Weekday on the band, upper-case without a trailing dot.
        p.color = Color.WHITE; p.typeface = Typeface.DEFAULT_BOLD
        p.textSize = size * 0.17f
        val day = SimpleDateFormat("EEE", Locale.getDefault()).format(now)
            .uppercase(Locale.getDefault()).trimEnd('.')
        // The baseline at 22% of the height keeps the weekday inside the 0–30% band.
        c.drawText(day, size / 2f, size * 0.22f, p)
        // Date number below — ink, large, light weight like the clock.
        p.color = 0xFF1C1C1E.toInt()
        p.typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
        p.textSize = size * 0.56f
        val num = SimpleDateFormat("d", Locale.getDefault()).format(now)
        c.drawText(num, size / 2f, size * 0.86f, p)
        return BitmapDrawable(resources, bmp)
    }

    // ---- glance (Deckhand → tiles) ----

    private fun fetchGlance() {
        val base = deckhandBase
        // With no verified base no request is made, but the minute poll keeps running so stale
        // data is still cleared on time.
        if (base == null) {
            // Unreachable: glance data decays, it does not linger forever.
            if (System.currentTimeMillis() - glanceAt > GLANCE_STALE_MS) {
                glance = null; applyGlance()
            }
            return
        }
        // Network I/O runs off the main thread; the result comes back through main.post.
        Thread({
            val data = try {
                val conn = URL("$base/home/glance.json").openConnection() as HttpURLConnection
                conn.connectTimeout = 3000; conn.readTimeout = 3000; conn.useCaches = false
                MacLink.key(applicationContext)?.let { conn.setRequestProperty(MacLink.HEADER, it) }
                try {
                    // Bodies declared over 256 KiB are refused up front; with no declared length
                    // (-1) the capped read below bounds it, and a longer body is cut off and then
                    // fails to parse.
                    if (conn.responseCode != 200 || conn.contentLength > 262144) null
                    else JSONObject(conn.inputStream.use {
                        String(it.readNBytesCompat(262144), Charsets.UTF_8)
                    })
                } finally { conn.disconnect() }
            } catch (e: Exception) {
                Log.d(TAG, "glance: ${e.message}"); null
            }
            main.post {
                // The request thread can outlive the activity, so its result is dropped once the
                // activity is finishing or destroyed.
                if (isFinishing || isDestroyed) return@post
                if (data != null) {
                    glance = data; glanceAt = System.currentTimeMillis()
                    takeOrder(data)
                } else if (System.currentTimeMillis() - glanceAt > GLANCE_STALE_MS) {
                    glance = null
                }
                applyGlance()
            }
        }, "deckhand-glance").apply { isDaemon = true }.start()
    }

    /** Adopt the dashboard's arrangement from a glance and remember it. */
    private fun takeOrder(data: JSONObject) {
        val arr = data.optJSONArray("order") ?: return
        // At most 200 entries are taken, and entries with a comma are dropped because the order is
        // saved comma-joined and would split on reload.
        val fresh = (0 until arr.length().coerceAtMost(200))
            .map { arr.optString(it) }
            .filter { it.isNotEmpty() && ',' !in it }
        // An unchanged order returns early, so a poll every minute does not tear down and rebuild
        // all tiles.
        if (fresh.isEmpty() || fresh == macOrder) return
        macOrder = fresh
        getSharedPreferences(PREFS, MODE_PRIVATE)
            .edit().putString(PREF_ORDER, fresh.joinToString(",")).apply()
        populate() // re-rank with the new arrangement
        applyGlance()
    }

    /** Paint the current glance (or its absence) onto every tile. */
    private fun applyGlance() {
        val apps = glance?.optJSONObject("apps")
        for ((page, v) in live) {
            val g = apps?.optJSONObject(page)
            val line = g?.optString("line") ?: ""
            v.line.text = line
            v.line.visibility = if (line.isEmpty()) View.GONE else View.VISIBLE
            // A missing or unknown tone falls back to the dim ink colour.
            v.line.setTextColor(when (g?.optString("tone")) {
                "up" -> GREEN; "down" -> RED; "live" -> BLUE; "warn" -> ORANGE
                else -> INK_DIM
            })
            val n = g?.optInt("badge", 0) ?: 0
            // e.g. 150 shows "99+"; zero, a negative number or a missing badge hides it.
            v.badge.text = if (n > 99) "99+" else "$n"
            v.badge.visibility = if (n > 0) View.VISIBLE else View.GONE
            val t = g?.optString("temp") ?: ""
            v.temp.text = t
            v.temp.visibility = if (t.isEmpty()) View.GONE else View.VISIBLE
        }
    }

    // ---- vendor tiles (always last) ----

    private fun addLastTiles(all: List<ResolveInfo>) {
        // Settings first among the last tiles.
        val settings = all.firstOrNull { it.activityInfo.packageName == SETTINGS_PACKAGE }
        // The vendor launcher: its home activity if present, else any
        // activity of the vendor package.
        val vendor = all.firstOrNull {
            it.activityInfo.packageName == VENDOR_LAUNCHER &&
                it.activityInfo.name == VENDOR_HOME
        } ?: all.firstOrNull { it.activityInfo.packageName == VENDOR_LAUNCHER }

        // Settings gets a right margin only when the vendor tile follows it, so the last tile
        // never has one.
        settings?.let { tiles.addView(appTile(it, getString(R.string.settings), gap = vendor != null)) }
        vendor?.let { tiles.addView(appTile(it, getString(R.string.ultrabar), gap = false)) }
    }

    // ---- Deckhand beacon + status ----

    /** Shows whether the monitor is reachable. [base] is the verified URL
     *  the beacon carried; it defaults to the current [deckhandBase] and is
     *  dropped when [host] is null. */
    private fun setDeckhand(host: String?, base: String? = deckhandBase) {
        // True only on the change from unreachable to reachable, so beacons that keep arriving do
        // not restart the poll each time.
        val retrigger = host != null && deckhandHost == null
        deckhandHost = host
        // The base URL is kept only while a host is known; losing the host also stops fetchGlance
        // from making requests.
        deckhandBase = if (host != null) base else null
        // The monitor is reachable again: fetch now instead of waiting for
        // the one-minute poll.
        if (retrigger) { main.removeCallbacks(glancePoll); main.post(glancePoll) }
        // Every accepted beacon cancels and re-arms the 20 s lost timer, so the status greys out
        // only after 20 s with no beacon.
        main.removeCallbacks(beaconLost)
        if (host != null) {
            status.text = getString(R.string.deckhand_on, host)
            status.setTextColor(INK)
            (dot.background as GradientDrawable).setColor(GREEN)
            // If the beacon goes quiet, grey out after BEACON_LOST_MS.
            main.postDelayed(beaconLost, BEACON_LOST_MS)
        } else {
            status.text = getString(R.string.deckhand_off)
            status.setTextColor(INK_DIM)
            (dot.background as GradientDrawable).setColor(INK_DIM)
        }
    }

    private fun acquireMulticastLock() {
        // Already holding a lock makes this a no-op, so repeated onResume calls do not create
        // extra locks.
        if (multicastLock != null) return
        try {
            val wm = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
            multicastLock = wm.createMulticastLock("DeckhandHome").apply {
                // Not reference counted, so the single release in releaseMulticastLock always
                // frees it however often acquire ran.
                setReferenceCounted(false); acquire()
            }
        } catch (e: Exception) {
            Log.w(TAG, "MulticastLock unavailable", e)
        }
    }

    private fun releaseMulticastLock() {
        try { multicastLock?.let { if (it.isHeld) it.release() } } catch (_: Exception) {}
        multicastLock = null
    }

    private fun startBeaconListener() {
        // Only one listener may hold the beacon port at a time.
        if (beacon != null) return
        try { beacon = BeaconListener().also { it.start() } }
        catch (e: Exception) { Log.w(TAG, "Beacon listener could not start", e) }
    }

    private fun stopBeaconListener() { beacon?.stop(); beacon = null }

    @Throws(IOException::class)
    private fun InputStream.readNBytesCompat(max: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        while (out.size() < max) {
            val n = read(buf, 0, minOf(buf.size, max - out.size()))
            if (n < 0) break
            out.write(buf, 0, n)
        }
        return out.toByteArray()
    }

    /** Accept a beacon URL only when it is plain http:// to the exact
     *  private LAN address it arrived from (site-local, loopback or
     *  link-local), with a valid port. Returns the URL reduced to scheme,
     *  host and port, or null. */
    private fun safeBase(base: String, from: InetAddress): String? {
        // The sender itself must be on a private, loopback or link-local address before its URL is
        // even parsed.
        if (!(from.isSiteLocalAddress || from.isLoopbackAddress || from.isLinkLocalAddress)) return null
        val u = try { URL(base) } catch (_: Exception) { return null }
        return if (u.protocol == "http" && u.host == from.hostAddress && u.port in 1..65535)
            "http://${u.host}:${u.port}" else null
    }

    /** Listens for the Deckhand monitor's UDP beacon. */
    private inner class BeaconListener {
        /**
         * Created unbound so reuseAddress can be set before bind in run(); the option has to be
         * set before binding to take effect.
         */
        private val socket = DatagramSocket(null)
        private val thread = Thread(this::run, "deckhand-beacon").apply { isDaemon = true }

        fun start() { thread.start() }
        /**
         * Closing the socket makes a blocked receive throw at once; the interrupt alone would only
         * be seen after the next timeout.
         */
        fun stop() { thread.interrupt(); try { socket.close() } catch (_: Exception) {} }

        private fun run() {
            try {
                // The 1 s receive timeout lets the loop re-check the interrupt flag at least once
                // a second even when no beacon arrives.
                socket.reuseAddress = true; socket.broadcast = true; socket.soTimeout = 1000
                socket.bind(InetSocketAddress(BEACON_PORT))
                // Datagrams longer than 2048 bytes are truncated to fit, which then fails JSON
                // parsing and is ignored.
                val buf = ByteArray(2048)
                val pkt = DatagramPacket(buf, buf.size)
                while (!Thread.currentThread().isInterrupted && !socket.isClosed) {
                    // Receive shrinks pkt.length to the last datagram's size, so it is reset to
                    // the full buffer each time; otherwise a short beacon would cut off the next,
                    // longer one.
                    pkt.length = buf.size
                    try { socket.receive(pkt) } catch (_: SocketTimeoutException) { continue }
                    val json = try {
                        JSONObject(String(pkt.data, pkt.offset, pkt.length, Charsets.UTF_8).trim())
                    } catch (_: Exception) { null }
                    val from = pkt.address
                    // Only a beacon that MacLink verifies with the paired key
                    // is believed.
                    val authBase = if (json != null && json.optString("deckhand") == "monitor") {
                        MacLink.verify(json, MacLink.key(applicationContext), MacLink.base(applicationContext))
                    } else null
                    if (authBase != null && from != null) {
                        // A verified beacon whose URL fails the LAN check is dropped without
                        // touching the current state.
                        val base = safeBase(authBase, from) ?: continue
                        // Views are only touched on the main thread, and not once the activity is
                        // finishing or destroyed.
                        main.post { if (!isFinishing && !isDestroyed) setDeckhand(from.hostAddress, base) }
                    }
                }
            } catch (e: Exception) {
                // An exception caused by stop() closing the socket is expected and not logged;
                // only an unexpected failure is.
                if (!(Thread.currentThread().isInterrupted || socket.isClosed))
                    Log.w(TAG, "Beacon listener stopped", e)
            } finally {
                try { socket.close() } catch (_: Exception) {}
            }
        }
    }

    companion object {
        private const val TAG = "DeckhandHome"
        private const val VENDOR_LAUNCHER = "com.ultrabar.launch"
        private const val VENDOR_HOME = "com.ultrabar.launch.ui.activity.MainActivity"
        private const val SETTINGS_PACKAGE = "com.android.settings"
        private val LAST = setOf(SETTINGS_PACKAGE, VENDOR_LAUNCHER)
        private const val PREFS = "home"
        private const val PREF_ORDER = "order"

        /** UDP port the monitor's beacon arrives on. */
        private const val BEACON_PORT = 5320
        /** Without a beacon for this long, the monitor counts as lost. */
        private const val BEACON_LOST_MS = 20_000L
        /** Fetch the glance this often while the monitor is reachable. */
        private const val GLANCE_EVERY_MS = 60_000L
        /** Keep showing the last data while the monitor is out of reach,
         *  but never older than this — grey beats lying. */
        private const val GLANCE_STALE_MS = 5 * 60_000L

        // Dark palette.
        private const val BG = 0xFF000000.toInt()
        private const val TILE = 0xFF15171C.toInt()
        private const val TILE_PRESSED = 0xFF2A2E38.toInt()
        private const val INK = 0xFFE6E6E6.toInt()
        private const val INK_DIM = 0xFF8A8F99.toInt()
        private const val GREEN = 0xFF34C759.toInt()
        private const val BLUE = 0xFF64D2FF.toInt()
        private const val ORANGE = 0xFFFF9F0A.toInt()
        private const val RED = 0xFFFF453A.toInt()

        // Intrinsic order for OUR apps that the Mac's arrangement does not list.
        private const val OUR_PREFIX = "nl.dorridex.deckhand."
        /**
         * A page's index here becomes its rank above 5000 when the Mac's order does not list it.
         */
        private val OUR_ORDER = listOf(
            "monitor", "claude",
            "crypto", "weather", "music", "calendar", "flights", "sky", "news",
            "verse", "tasks", "haven", "tide", "strava", "cask", "schiphol",
            "teletekst", "earth", "seo", "portfolio", "status", "actions", "jira",
            "climate", "books", "traffic", "connection",
            "chess", "teams", "walk",
        )
    }
}
