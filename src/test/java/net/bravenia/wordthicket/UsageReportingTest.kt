/*
 * Checks that a release build sends usage events to a local UsageService on the port taken from
 * BuildConfig.USAGE_BASE, and that a debug build queues none. Events wait in the "queue" entry of
 * the "word-thicket-usage-v1" preferences until they are sent. Stopping the service lets events
 * pile up, and a new service then receives them in order. Turning Share usage off clears the queue
 * and stops further events.
 */
package net.bravenia.wordthicket

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import usage.UsageService
import java.net.URL

/** Run by the README's test command in both builds: a release build reports, a debug build doesn't. */
@RunWith(RobolectricTestRunner::class)
class UsageReportingTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val player = Player(compose)
    private val port = URL(BuildConfig.USAGE_BASE).port
    /**
     * A getter, so each read of queue parses the preferences again and waits see new values.
     */
    private val queue get() = JSONArray(player.context.getSharedPreferences("word-thicket-usage-v1", 0).getString("queue", "[]"))

    /**
     * Collects event kinds across all received batches, in the order they arrived.
     */
    private fun UsageService.kinds() = batches.flatMap { JSONObject(it).getJSONArray("events").objects() }.map { it.getString("kind") }

    /** Waits until the service holds these events and the app's queue is empty again. */
    private fun UsageService.await(vararg kinds: String) = compose.waitUntil(20_000) { kinds() == kinds.toList() && queue.length() == 0 }

    private fun round() = with(player) { startRound(); click("End"); waitFor("Score"); click("Home") }

    @Test
    fun releaseBuildsReportWhileSharingIsOn(): Unit = with(player) {
        if (BuildConfig.DEBUG) {
            launchFromLauncher().use { waitFor("Play"); round() }
            assertEquals("a debug build records nothing", 0, queue.length())
            return
        }
        var service = UsageService(port)
        launchFromLauncher().use {
            service.await("app_opened")
            startRound()
            service.await("app_opened", "round_started")
            click("End")
            service.await("app_opened", "round_started", "round_completed")
            val completed = JSONObject(service.batches.last()).getJSONArray("events").getJSONObject(0)
            assertEquals("solo", completed.getString("mode"))
            assertEquals(90, completed.getInt("duration"))
            // The event carries bands, not exact counts: a score of 0 falls in 0-24.
            assertEquals("0-24", completed.getString("scoreBand"))
            listOf("wordBand", "elapsedBand").forEach { assertEquals("0-", completed.getString(it).take(2)) }

            service.stop()
            click("Home"); round()
            // With the service down, the round's round_started and round_completed stay queued.
            compose.waitUntil(20_000) { queue.length() == 2 }
            service = UsageService(port)
            startRound()
            // The two queued events arrive first, ahead of the new round_started.
            service.await("round_started", "round_completed", "round_started")

            service.stop()
            click("End")
            // The round_completed sent by End stays queued while the service is down.
            compose.waitUntil(20_000) { queue.length() == 1 }
            click("Home"); click("Settings")
            compose.onNodeWithContentDescription("Share usage").performClick()
            assertEquals("switching sharing off clears the queue", 0, queue.length())
            service = UsageService(port)
            click("Home"); round()
            assertEquals(0, queue.length())
            // With sharing off, a whole round queues nothing and the service receives nothing.
            assertEquals(emptyList<String>(), service.kinds())
        }
        service.stop()
    }
}
