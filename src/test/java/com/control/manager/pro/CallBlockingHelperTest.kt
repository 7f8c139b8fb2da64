/*
 * Tests CallBlockingHelper's block decision and its blocked-call log, with settings written
 * straight into the shared preferences file it reads.
 */
package com.control.manager.pro

import com.control.manager.pro.utils.CallBlockingHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CallBlockingHelperTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Returns the callback's answer; result!! fails unless shouldBlockCall calls back before it
     * returns.
     */
    private fun decide(helper: CallBlockingHelper, number: String): Pair<Boolean, String?> {
        var result: Pair<Boolean, String?>? = null
        helper.shouldBlockCall(number) { block, reason -> result = block to reason }
        return result!!
    }

    @Test
    fun shouldBlockCallGivesTheReasonOfTheFirstMatch() {
        app.getSharedPreferences("call_blocking_prefs", 0).edit()
            .putString("blocked_numbers", "[\"\", \"5551234\"]")
            .putString("block_rules", "[{\"name\":\"Premium\",\"type\":\"regex\",\"pattern\":\"0900\\\\d+\",\"isActive\":true}]")
            .putBoolean("block_hidden_numbers", true)
            .putBoolean("block_international", true)
            .commit()
        val helper = CallBlockingHelper(app)

        // The empty first entry doesn't match, so the reason names 5551234, which matches
        // +15551234 despite the country prefix.
        assertEquals(true to "Exact number match: 5551234", decide(helper, "+15551234"))
        assertEquals(true to "Rule match: Premium", decide(helper, "0900123"))
        assertEquals(true to "Hidden number blocked", decide(helper, "Private"))
        assertEquals(true to "Hidden number blocked", decide(helper, ""))
        // +447700900123 counts as international, while +15550000 below is let through with no
        // reason.
        assertEquals(true to "International number blocked", decide(helper, "+447700900123"))
        assertEquals(false to null, decide(helper, "+15550000"))
    }

    @Test
    fun blockedCallsLogComesBackNewestFirstAndClears() {
        val helper = CallBlockingHelper(app)
        helper.logBlockedCall("0722000001", "first")
        // Sleeps so that the second entry is definitely newer than the first.
        Thread.sleep(5)
        helper.logBlockedCall("0722000002", "second")

        assertEquals(listOf("0722000002", "0722000001"), helper.getBlockedCallsLog().map { it["phoneNumber"] })
        assertEquals("second", helper.getBlockedCallsLog()[0]["reason"])

        helper.clearBlockedCallsLog()
        assertTrue(helper.getBlockedCallsLog().isEmpty())
    }
}
