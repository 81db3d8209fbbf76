/*
 * Stores a LAN base URL and hex key in private preferences and checks signed beacons against that
 * key. save accepts only an http URL on a private or link-local IPv4 literal, together with a
 * 64-hex-digit key. verify recomputes an HMAC-SHA256 hex over "deckhand-beacon|base|ts", compares
 * it in constant time, and applies a 600-second timestamp window.
 */
package nl.dorridex.deckhand.home

import android.content.Context
import org.json.JSONObject
import java.net.URL
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.abs

object MacLink {
    private const val PREFS = "maclink"
    const val HEADER = "X-Deckhand-Key"
    private const val MAX_SKEW_S = 600L

    fun base(ctx: Context): String? =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("base", null)

    fun key(ctx: Context): String? =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("key", null)

    fun save(ctx: Context, mac: JSONObject): Boolean {
        val base = mac.optString("base").trimEnd('/')
        val key = mac.optString("key").lowercase()
        if (!isLanHttp(base) || !key.matches(Regex("[0-9a-f]{64}"))) return false
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString("base", base).putString("key", key).apply()
        return true
    }

    /** Returns the verified base, or null. A stale timestamp is still accepted when the base
     *  equals the pinned one. */
    fun verify(json: JSONObject, key: String?, pinned: String?,
               nowS: Long = System.currentTimeMillis() / 1000): String? {
        key ?: return null
        val base = json.optString("base").trimEnd('/')
        val ts = json.optLong("ts", -1L)
        val sig = json.optString("sig").lowercase()
        if (ts < 0 || sig.length != 64) return null
        val want = hmacHex(key, "deckhand-beacon|$base|$ts")
        if (!MessageDigest.isEqual(want.toByteArray(), sig.toByteArray())) return null
        // Example: ts=1000 and nowS=1700 give a skew of 700, which is over 600, so the beacon is
        // rejected unless its base equals pinned.
        if (abs(nowS - ts) > MAX_SKEW_S && base != pinned) return null
        return base
    }

    private fun hmacHex(keyHex: String, msg: String): String {
        // Each pair of hex digits becomes one byte, so a 64-digit key yields a 32-byte HMAC key.
        val k = ByteArray(keyHex.length / 2) { keyHex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        val m = Mac.getInstance("HmacSHA256")
        m.init(SecretKeySpec(k, "HmacSHA256"))
        return m.doFinal(msg.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    private fun isLanHttp(s: String): Boolean {
        val url = try { URL(s) } catch (_: Exception) { return false }
        if (url.protocol != "http") return false
        // Any non-numeric label returns false, so hostnames never pass and only dotted IPv4
        // literals are considered.
        val o = url.host.split('.').map { it.toIntOrNull() ?: return false }
        if (o.size != 4 || o.any { it !in 0..255 }) return false
        if (o[0] == 10) return true
        if (o[0] == 172 && o[1] in 16..31) return true
        if (o[0] == 192 && o[1] == 168) return true
        if (o[0] == 169 && o[1] == 254) return true
        return false
    }
}
