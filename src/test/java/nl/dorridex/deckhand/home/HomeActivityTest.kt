/*
 * Robolectric tests of the home screen on its own, with no pairing. They check the header, the
 * clock's minute tick, that back doesn't leave, how installed launcher apps are ranked into the
 * strip, what a tap and a long press start, and the rebuild on package broadcasts. Apps are faked
 * with installLauncher() before start(), except in the broadcast test, which installs afterwards
 * to prove the rebuild.
 */
package nl.dorridex.deckhand.home

import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.widget.ImageView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private var controller: ActivityController<HomeActivity>? = null

    private fun start(): HomeActivity =
        Robolectric.buildActivity(HomeActivity::class.java).also { controller = it }.setup().get()

    @After fun stop() { controller?.pause()?.stop()?.destroy() }

    /**
     * The no_apps text has no content description, so it maps to null here.
     */
    private fun labels(home: HomeActivity) = strip(home.window.decorView).map { it.contentDescription?.toString() }

    @Test fun homeShowsClockDateAndOffStatusAndStays() {
        installLauncher(app.packageManager, "nl.dorridex.deckhand.calendar", "Calendar")
        val home = start()
        val texts = texts(home.window.decorView).map { it.text.toString() }
        val now = Date()
        // Both formats use the default locale, so the expected strings follow whatever locale the
        // test runs in.
        assertEquals(SimpleDateFormat("HH:mm", Locale.getDefault()).format(now), texts[0])
        assertEquals(SimpleDateFormat("EEEE d MMMM", Locale.getDefault()).format(now), texts[1])
        assertEquals(app.getString(R.string.deckhand_off), texts[2])
        // The calendar tile draws today's face instead of the package icon.
        val icon = descendants(strip(home.window.decorView)[0]).filterIsInstance<ImageView>().first()
        assertTrue(icon.drawable is BitmapDrawable)
        // The minute tick re-draws the clock.
        val clock = texts(home.window.decorView).first()
        // Blanking the clock first means the later assert can only pass if the tick wrote the time
        // again.
        clock.text = ""
        // Moving the looper's clock a minute ahead fires the pending tick without waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        assertEquals(SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date()), clock.text.toString())
        home.onBackPressed()
        // Back is swallowed: the home activity is not finishing afterwards.
        assertFalse(home.isFinishing)
    }

    @Test fun stripRanksSavedOrderOursThirdPartyThenSettingsAndVendor() {
        val pm = app.packageManager
        installLauncher(pm, "com.ultrabar.launch", "Vendor other", "com.ultrabar.launch.Other")
        installLauncher(pm, "com.ultrabar.launch", "Vendor home", "com.ultrabar.launch.ui.activity.MainActivity")
        installLauncher(pm, "com.android.settings", "System settings")
        installLauncher(pm, "org.example.zebra", "zebra")
        installLauncher(pm, "org.example.a", "Bean")
        installLauncher(pm, "org.example.b", "apple")
        installLauncher(pm, "nl.dorridex.deckhand.unlisted", "Unlisted")
        installLauncher(pm, "nl.dorridex.deckhand.calendar", "Calendar")
        installLauncher(pm, "nl.dorridex.deckhand.weather", "Weather")
        installLauncher(pm, "nl.dorridex.deckhand.monitor", "Monitor")
        app.getSharedPreferences("home", 0).edit().putString("order",
            "org.example.zebra,nl.dorridex.deckhand.calendar").commit()
        val home = start()
        // The expected order runs: saved order first (zebra, Calendar), then our remaining apps,
        // then third-party apps by label ignoring case ("apple" before "Bean", which plain
        // code-point order would reverse), then system settings and then the vendor entry. The
        // last two are shown under the app's own labels, and the vendor's two activities make one
        // tile.
        assertEquals(listOf("zebra", "Calendar", "Monitor", "Weather", "Unlisted", "apple", "Bean",
            app.getString(R.string.settings), app.getString(R.string.ultrabar)), labels(home))
        // The vendor tile opens the vendor's home activity, not its other one.
        strip(home.window.decorView).last().performClick()
        assertEquals(ComponentName("com.ultrabar.launch", "com.ultrabar.launch.ui.activity.MainActivity"),
            shadowOf(home).nextStartedActivity.component)
    }

    @Test fun noOtherAppShowsNoAppsText() {
        val home = start()
        // With nothing installed, the strip holds one TextView instead of tiles.
        val only = strip(home.window.decorView).single() as TextView
        assertEquals(app.getString(R.string.no_apps), only.text.toString())
    }

    @Test fun tapStartsTheAppAndLongPressOpensItsDetails() {
        installLauncher(app.packageManager, "org.example.notes", "Notes")
        val home = start()
        val tile = strip(home.window.decorView).single()
        tile.performClick()
        val started = shadowOf(home).nextStartedActivity
        assertEquals(ComponentName("org.example.notes", "org.example.notes.Main"), started.component)
        // The launch intent carries the launcher category as well as the component.
        assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER))
        tile.performLongClick()
        val details = shadowOf(home).nextStartedActivity
        // A long press opens the system's details page for the package, given as a package: URI.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        assertEquals(Uri.parse("package:org.example.notes"), details.data)
    }

    @Test fun packageBroadcastRebuildsTheStrip() {
        val home = start()
        // Installed after start, so only a rebuild triggered by the broadcast can show it.
        installLauncher(app.packageManager, "org.example.notes", "Notes")
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.notes")))
        // The broadcast is delivered on the main looper, so it has to be drained before the strip
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Notes"), labels(home))
    }
}
