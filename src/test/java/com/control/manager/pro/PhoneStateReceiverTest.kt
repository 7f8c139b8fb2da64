/*
 * Checks under Robolectric that a ringing phone-state broadcast from a stored blocked number logs
 * one blocking attempt, and that an empty number or another action adds none, so the running count
 * stays at one.
 */
package com.control.manager.pro

import android.content.Intent
import android.os.Looper
import android.telephony.TelephonyManager
import com.control.manager.pro.receivers.PhoneStateReceiver
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PhoneStateReceiverTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Counts only messages under the receiver's tag that start with the attempt text.
     */
    private fun attempts() = ShadowLog.getLogsForTag("PhoneStateReceiver").count { it.msg.startsWith("Call blocking attempted") }

    @Test
    fun ringingFromBlockedNumberThroughTheManifestLogsTheAttempt() {
        // commit writes at once, so the list is stored before the broadcast; its number lacks the
        // +40 prefix the incoming one carries.
        app.getSharedPreferences("call_blocking_prefs", 0).edit().putString("blocked_numbers", "[\"0722123456\"]").commit()
        app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
            .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+40722123456"))
        // The broadcast is queued on the main looper; idling delivers it before counting.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, attempts())

        PhoneStateReceiver().onReceive(app, Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
            .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, ""))
        assertEquals(1, attempts())

        PhoneStateReceiver().onReceive(app, Intent("other.ACTION")
            .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
            .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "0722123456"))
        assertEquals(1, attempts())
    }
}
