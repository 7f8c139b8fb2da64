/*
 * Tests CallBlockingService both as a call screener and as a call state listener. Each screen call
 * writes no settings itself: it sets up a fresh service, screens one tel: number and returns the
 * response given, after the test has written settings to call_blocking_prefs. Outcomes are also
 * read from broadcasts with the FLUTTER_EVENT action. Schedule tests build time windows relative
 * to the current clock, and a contacts provider supplies contact phone numbers.
 */
package com.control.manager.pro

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.telecom.CallScreeningService
import android.telephony.TelephonyManager
import com.control.manager.pro.services.CallBlockingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implements
import org.robolectric.shadows.CallDetailsBuilder
import org.robolectric.shadows.ShadowService
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class CallBlockingServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The same file that PreferenceStore opens, so the service reads these settings.
     */
    private val prefs = app.getSharedPreferences("call_blocking_prefs", 0)

    private fun screen(number: String): CallScreeningService.CallResponse {
        val service = Robolectric.setupService(CallBlockingService::class.java)
        service.onScreenCall(CallDetailsBuilder.newBuilder().setHandle(Uri.parse("tel:$number")).build())
        // Reads the response the service last handed to respondToCall.
        return shadowOf(service).lastRespondToCallInput.get().callResponse
    }

    private fun events(): List<Intent> =
        shadowOf(app).broadcastIntents.filter { it.action == "com.control.manager.pro.FLUTTER_EVENT" }

    private fun minutes(offset: Int): String {
        val now = Calendar.getInstance()
        // floorMod wraps the shifted time into the range 0 to 1439 minutes, so at 00:30 an offset
        // of -60 gives 1410, formatted as 23:30.
        val total = Math.floorMod(now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) + offset, 1440)
        return "%02d:%02d".format(total / 60, total % 60)
    }

    @Test
    fun blocksListedNumbersAndActiveRulesAndAllowsOthers() {
        prefs.edit()
            .putString("blocked_numbers", "[\"0722\"]")
            .putString("block_rules", "[{\"name\":\"spam\",\"type\":\"prefix\",\"pattern\":\"+900\",\"isActive\":true}," +
                "{\"name\":\"off\",\"type\":\"suffix\",\"pattern\":\"99\",\"isActive\":false}]")
            .commit()

        // +40722123456 is blocked by the listed 0722, and +900123 is blocked by the active prefix
        // rule.
        for (number in listOf("+40722123456", "+900123")) {
            val response = screen(number)
            // A blocked call is disallowed, rejected, and kept out of both the call log and
            // notifications.
            assertTrue(response.disallowCall && response.rejectCall && response.skipCallLog && response.skipNotification)
        }
        assertEquals(listOf("onCallBlocked", "onCallBlocked"), events().map { it.getStringExtra("method") })
        assertEquals("+900123", events().last().getStringExtra("phoneNumber"))
        // The broadcast is limited to this app's package.
        assertEquals("com.control.manager.pro", events().last().`package`)
        assertTrue(prefs.getBoolean("call_screening_actually_active", false))

        // +15550199 ends in 99, but the suffix rule is inactive, so the call passes and is
        // reported as onIncomingCall.
        val allowed = screen("+15550199")
        assertFalse(allowed.disallowCall || allowed.rejectCall)
        assertEquals("onIncomingCall", events().last().getStringExtra("method"))
        // An empty number is let through.
        assertFalse(screen("").disallowCall)
    }

    @Test
    fun malformedSettingsLetTheCallThrough() {
        prefs.edit().putString("blocked_numbers", "not json").putBoolean("block_international", true).commit()
        // Unreadable blocked numbers let the call through even with international blocking on.
        assertFalse(screen("+447700900123").disallowCall)
    }

    @Test
    fun scheduleBlocksInsideItsWindowOnSelectedDays() {
        prefs.edit().putBoolean("schedule_blocking_enabled", true)
            .putString("schedule_selected_days", "Mon,Tue,Wed,Thu,Fri,Sat,Sun")
            .putString("schedule_from_time", minutes(-60)).putString("schedule_to_time", minutes(60)).commit()
        // The window runs from an hour ago to an hour ahead on every day, so a call now is
        // blocked.
        assertTrue(screen("0755000111").disallowCall)

        prefs.edit().putString("schedule_from_time", minutes(120)).putString("schedule_to_time", minutes(180)).commit()
        // A window that starts two hours ahead leaves now outside it.
        assertFalse(screen("0755000111").disallowCall)

        // Past midnight: 23:59 to 23:58 leaves no open gap, so every minute blocks.
        prefs.edit().putString("schedule_from_time", "23:59").putString("schedule_to_time", "23:58").commit()
        assertTrue(screen("0755000111").disallowCall)

        // With no recognisable day selected, the schedule never blocks.
        prefs.edit().putString("schedule_selected_days", "Xyz").commit()
        assertFalse(screen("0755000111").disallowCall)
    }

    @Test
    fun scheduleExclusionsLetTheCallThrough() {
        val info = ProviderInfo().apply { authority = ContactsContract.AUTHORITY }
        // Serves the contacts authority so the service can look up the phone numbers of excluded
        // contact ids.
        Robolectric.buildContentProvider(Contacts::class.java).create(info)
        prefs.edit().putBoolean("schedule_blocking_enabled", true)
            .putString("schedule_selected_days", "Mon,Tue,Wed,Thu,Fri,Sat,Sun")
            .putString("schedule_from_time", "23:59").putString("schedule_to_time", "23:58")
            .putString("schedule_excluded_contact_ids", "7:+40 733 111 222,42:0000000")
            .putString("schedule_excluded_tags", "family")
            .putString("schedule_contact_tags_data", "0744555666:work,family|0799000000:work")
            .commit()

        // Passes as the number stored with excluded id 7, which is written with spaces and +40.
        assertFalse(screen("0733111222").disallowCall)
        // Passes because the provider gives contact 42 the number +40 722 123 456, even though its
        // stored number is 0000000.
        assertFalse(screen("0722123456").disallowCall)
        // Tagged both work and family; family is excluded, so the call passes.
        assertFalse(screen("0744555666").disallowCall)
        // Tagged only work, so the all-day window blocks it.
        assertTrue(screen("0799000000").disallowCall)
    }

    @Test
    @Config(shadows = [ServiceShadow::class])
    fun callStateEventsCarryStartEndAndMissedCalls() {
        val controller = Robolectric.buildService(CallBlockingService::class.java).create()
        val telephony = shadowOf(controller.get().getSystemService(TelephonyManager::class.java))
        // A ringing call that is answered and then ended gives onCallStarted and onCallEnded with
        // type incoming. A ringing call that goes idle unanswered gives onMissedCall.
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "0722123456")
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "0722123456")
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE, "0722123456")
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "0733000000")
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE, null)
        // Runs anything posted to the main looper before the broadcasts are read.
        shadowOf(Looper.getMainLooper()).idle()

        val sent = events()
        assertEquals(listOf("onCallStarted", "onCallEnded", "onMissedCall"), sent.map { it.getStringExtra("method") })
        assertEquals("incoming", sent[1].getStringExtra("callType"))
        assertTrue(sent[1].getLongExtra("duration", -1) >= 0)
        // The missed-call event carries the ringing number, since the final idle state reports no
        // number.
        assertEquals("0733000000", sent[2].getStringExtra("phoneNumber"))

        // After onDestroy, new call states send nothing, so the count stays at three.
        controller.get().onDestroy()
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "0722123456")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3, events().size)
    }

    /** Robolectric's own shadow of CallScreeningService cannot run Service.onDestroy. */
    @Implements(CallScreeningService::class)
    class ServiceShadow : ShadowService()

    /** The device's contacts provider, holding one phone row for contact 42. */
    class Contacts : ContentProvider() {
        override fun onCreate() = true

        /**
         * Answers every query the same way, whatever the uri or selection: one phone row for
         * contact 42.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER))
                .apply { addRow(arrayOf<Any>("42", "+40 722 123 456")) }

        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }
}
