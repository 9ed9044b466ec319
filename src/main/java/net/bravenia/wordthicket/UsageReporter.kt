/*
 * Keeps usage events in a JSON array in shared preferences and uploads them in batches on an IO
 * coroutine. record builds an event, adding bucketed round statistics for completed rounds,
 * appends it under this object's lock and then launches flush. flush copies up to 20 queued
 * events, fetches a token, posts the events with it, and deletes only the ids it sent, so events
 * queued meanwhile are kept. The sending flag allows one upload at a time, and each stage checks
 * enabled again because disabling clears the queue.
 */
package net.bravenia.wordthicket

import android.content.Context
import android.os.SystemClock
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import net.bravenia.wordthicket.core.Round
import org.json.JSONArray
import org.json.JSONObject

class UsageReporter(context: Context) {
    /**
     * Holds both the enabled flag and the queued events.
     */
    private val prefs = context.getSharedPreferences("word-thicket-usage-v1", Context.MODE_PRIVATE)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Read and written only inside synchronized(this).
     */
    private var sending = false
    /**
     * Set one past the 30-second window so the first opened() always records: at elapsedRealtime
     * 0, 0 - (-30001) = 30001 > 30000.
     */
    private var lastOpen = -30_001L

    var enabled: Boolean
        get() = prefs.getBoolean("enabled", true)
        set(value) = synchronized(this) {
            // The inner apply is Kotlin's scope function on the editor, and the outer apply saves.
            // Turning reporting off removes the queue in the same edit.
            prefs.edit().putBoolean("enabled", value).apply {
                if (!value) remove("queue")
            }.apply()
        }

    // Keeps only events dated from five minutes ahead up to about a week back.
    private fun readQueue() = runCatching {
        val array = JSONArray(prefs.getString("queue", "[]"))
        (0 until array.length()).map { array.getJSONObject(it) }.filter {
            val age = Instant.now().epochSecond - Instant.parse(it.getString("date")).epochSecond
            age in -300..604_740
        }
    }.getOrDefault(emptyList())

    private fun saveQueue(queue: List<JSONObject>) {
        // Keeps only the newest 100 events.
        prefs.edit().putString("queue", JSONArray(queue.takeLast(100)).toString()).apply()
    }

    fun opened() {
        val now = SystemClock.elapsedRealtime()
        // Opens within 30 seconds of the last recorded open are ignored. elapsedRealtime is not
        // changed by wall-clock adjustments.
        if (now - lastOpen <= 30_000) return
        lastOpen = now
        record("app_opened")
    }

    fun record(kind: String, round: Round? = null) {
        if (!enabled || BuildConfig.DEBUG || TestConfiguration.enabled) return
        val event = JSONObject()
            .put("id", UUID.randomUUID().toString())
            .put("kind", kind)
            .put("date", Instant.now().toString())
        round?.let {
            event.put(
                "mode",
                when {
                    // A round with daily set counts as daily practice, whatever its duration.
                    it.daily != null -> "daily_practice"
                    it.duration == 0 -> "practice"
                    else -> "solo"
                },
            ).put("duration", it.duration)
            if (kind == "round_completed") {
                // For example, a score of 75 gives "50-99" and a score of 400 gives "400+".
                event.put("scoreBand", band(it.score, listOf(25, 50, 100, 200, 400)))
                    .put("wordBand", band(it.words.size, listOf(5, 10, 20, 40)))
                    .put(
                        "elapsedBand",
                        band(
                            (it.elapsed(System.currentTimeMillis()) / 1000).toInt(),
                            listOf(15, 30, 60, 90, 120, 180),
                        ),
                    )
            }
        }
        synchronized(this) {
            // enabled is checked again under the lock, so an event is not written after a disable
            // has cleared the queue.
            if (enabled) saveQueue(readQueue() + event)
        }
        scope.launch { flush() }
    }

    private suspend fun flush() {
        val batch = synchronized(this) {
            // Because synchronized is inline, this return leaves flush itself.
            if (!enabled || sending) return
            val queue = readQueue()
            if (queue.isEmpty()) return
            sending = true
            // Sends the oldest 20 events and leaves the rest queued.
            queue.take(20)
        }
        try {
            val token = JSONObject(request("/api/usage-token")).getString("token")
            // Skips the post if reporting was turned off while the token was being fetched.
            if (enabled) {
                request("/api/usage", JSONObject().put("events", JSONArray(batch)).toString(), token)
                synchronized(this) {
                    if (enabled) {
                        val sent = batch.map { it.getString("id") }.toSet()
                        // Removes events by id instead of by position, because events added during
                        // the upload sit in the queue too.
                        saveQueue(readQueue().filterNot { it.getString("id") in sent })
                    }
                }
            }
        } catch (_: Exception) {
        } finally {
            // Any failure leaves the batch queued, and sending is still reset so a later record
            // can retry.
            synchronized(this) { sending = false }
        }
    }

    private fun request(path: String, body: String? = null, token: String? = null): String {
        val connection = URL("${BuildConfig.USAGE_BASE}$path")
            .openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 8_000
            connection.readTimeout = 8_000
            if (body != null) {
                // Requests with a body become authorized JSON POSTs. Requests without one are
                // plain GETs.
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("Authorization", "Bearer $token")
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            // A non-2xx status throws IllegalStateException, which flush catches.
            check(connection.responseCode in 200..299)
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    private fun band(value: Int, thresholds: List<Int>): String {
        var minimum = 0
        for (threshold in thresholds) {
            // Gives half-open ranges. For example, 7 with thresholds 5, 10, 20, 40 gives "5-9".
            if (value < threshold) return "$minimum-${threshold - 1}"
            minimum = threshold
        }
        return "$minimum+"
    }
}
