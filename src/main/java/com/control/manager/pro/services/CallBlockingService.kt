/*
 * Screens incoming calls through Android's call screening API and decides on each one from rules
 * kept in shared preferences. Those rules are a time schedule with contact and tag exclusions, a
 * list of blocked numbers, custom pattern rules, and flags for hidden and international numbers.
 * onScreenCall records that screening ran, asks shouldBlockCall for a verdict, answers the system
 * and broadcasts the outcome as an event intent. Separately, a PhoneStateListener registered in
 * onCreate and removed in onDestroy follows ringing, off-hook and idle states through two fields,
 * the last ringing number and the call start time, to broadcast call-start, call-end and
 * missed-call events. Schedule exclusions compare numbers through normalizePhoneNumber and
 * phoneNumbersMatch, which strip formatting and compare trailing digits.
 */
package com.control.manager.pro.services

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.provider.ContactsContract
import android.telecom.Call
import android.telecom.CallScreeningService
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.util.Log
import preferences.PreferenceStore
import org.json.JSONObject
import java.util.regex.Pattern

/**
 * The system calls onScreenCall on this service for each call it screens. The four fields at the
 * bottom of the class are used only by the phone-state listener and its cleanup, not by the
 * screening path.
 */
class CallBlockingService : CallScreeningService() {

    /**
     * Listener registration is tied to this instance's lifetime: it is set up here and removed in
     * onDestroy.
     */
    override fun onCreate() {
        super.onCreate()
        Log.d("CallBlockingService", "Service created - setting up phone state listener")
        setupPhoneStateListener()
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d("CallBlockingService", "Service destroyed - cleaning up phone state listener")
        cleanupPhoneStateListener()
    }

    /**
     * Stores both the manager and the listener in fields so that cleanup can unregister the same
     * listener object. Any exception is only logged, and the service keeps screening calls without
     * call-state events.
     */
    private fun setupPhoneStateListener() {
        try {
            telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val listener = object : PhoneStateListener() {
                override fun onCallStateChanged(state: Int, phoneNumber: String?) {
                    // Only a null number falls back to the one remembered from the ringing state,
                    // so end events for an incoming call still carry it. An empty string is kept
                    // as it is and suppresses the start and end events below.
                    val number = phoneNumber ?: lastIncomingNumber ?: ""
                    Log.d("CallBlockingService", "Phone state changed: $state, number: $phoneNumber")

                    when (state) {
                        TelephonyManager.CALL_STATE_RINGING -> {
                            Log.d("CallBlockingService", "Call ringing: $phoneNumber")
                            // Recording the ringing number is what later marks the call as
                            // incoming and makes missed-call detection possible.
                            if (!phoneNumber.isNullOrEmpty()) {
                                lastIncomingNumber = phoneNumber
                            }
                        }
                        TelephonyManager.CALL_STATE_OFFHOOK -> {
                            Log.d("CallBlockingService", "Call started (OFFHOOK): $number")
                            // An off-hook state with no usable number sends nothing and leaves
                            // callStartTime at 0.
                            if (number.isNotEmpty()) {
                                callStartTime = System.currentTimeMillis()
                                // A number recorded since the last idle state means the call rang
                                // first, so it is incoming. An outgoing call goes from idle
                                // straight to off-hook, leaves lastIncomingNumber null and is
                                // labelled outgoing.
                                val callType = if (lastIncomingNumber != null) "incoming" else "outgoing"
                                notifyFlutterEvent("onCallStarted", mapOf(
                                    "phoneNumber" to number,
                                    "callType" to callType,
                                    "timestamp" to callStartTime
                                ))
                                Log.d("CallBlockingService", "Call started notification sent: $number ($callType)")
                            }
                        }
                        TelephonyManager.CALL_STATE_IDLE -> {
                            Log.d("CallBlockingService", "Call ended (IDLE): $number")
                            // A positive start time means the call went off-hook. Example: start
                            // 1,000,000 ms and end 1,065,400 ms give 65,400 / 1000 = 65 s, because
                            // integer division drops the fraction.
                            if (number.isNotEmpty() && callStartTime > 0) {
                                val duration = (System.currentTimeMillis() - callStartTime) / 1000
                                Log.d("CallBlockingService", "Call duration: ${duration}s")
                                val callType = if (lastIncomingNumber != null) "incoming" else "outgoing"
                                notifyFlutterEvent("onCallEnded", mapOf(
                                    "phoneNumber" to number,
                                    "callType" to callType,
                                    "timestamp" to System.currentTimeMillis(),
                                    "duration" to duration
                                ))
                                Log.d("CallBlockingService", "Call ended notification sent: $number ($callType) - ${duration}s")
                            } else if (lastIncomingNumber != null && callStartTime == 0L) {
                                Log.d("CallBlockingService", "Missed call detected: $lastIncomingNumber")
                                notifyFlutterEvent("onMissedCall", mapOf(
                                    "phoneNumber" to lastIncomingNumber!!,
                                    "timestamp" to System.currentTimeMillis()
                                ))
                                Log.d("CallBlockingService", "Missed call notification sent: $lastIncomingNumber")
                            }
                            // Both fields are reset on every idle state so the next call starts
                            // clean. Without this, a later outgoing call would be labelled
                            // incoming, and an unanswered call would inherit an old start time and
                            // be reported as ended instead of missed.
                            lastIncomingNumber = null
                            callStartTime = 0L
                        }
                    }
                }
            }
            // The reference is kept so cleanupPhoneStateListener can pass this exact object with
            // LISTEN_NONE.
            phoneStateListener = listener
            telephonyManager?.listen(listener, PhoneStateListener.LISTEN_CALL_STATE)
            Log.d("CallBlockingService", "Phone state listener registered successfully")
        } catch (e: Exception) {
            Log.e("CallBlockingService", "Error setting up phone state listener", e)
        }
    }

    /**
     * If setup failed, both fields are null and nothing is unregistered, yet the success line is
     * still logged.
     */
    private fun cleanupPhoneStateListener() {
        try {
            phoneStateListener?.let {
                telephonyManager?.listen(it, PhoneStateListener.LISTEN_NONE)
            }
            Log.d("CallBlockingService", "Phone state listener unregistered")
        } catch (e: Exception) {
            Log.e("CallBlockingService", "Error cleaning up phone state listener", e)
        }
    }

    /**
     * Runs once per screened call. It extracts the number, gets a verdict, builds the response,
     * broadcasts an event and then hands the response to respondToCall, for both outcomes.
     */
    override fun onScreenCall(callDetails: Call.Details) {
        Log.i("CallBlockingService", "=== CALL SCREENING TRIGGERED ===")
        Log.d("CallBlockingService", "Call handle: ${callDetails.handle}")
        Log.d("CallBlockingService", "Call direction: ${callDetails.callDirection}")
        Log.d("CallBlockingService", "Call properties: ${callDetails.callProperties}")

        // Marcează că CallScreeningService rulează efectiv
        markCallScreeningActive()

        // For a tel: handle the scheme-specific part is the number without the scheme. A null
        // handle becomes an empty string, which the hidden-number check in shouldBlockCall treats
        // as hidden.
        val phoneNumber = callDetails.handle?.schemeSpecificPart ?: ""
        Log.d("CallBlockingService", "Extracted phone number: '$phoneNumber'")

        val shouldBlock = shouldBlockCall(phoneNumber)
        Log.i("CallBlockingService", "Should block call: $shouldBlock")

        val response = CallResponse.Builder()

        // A blocked call is disallowed and rejected and gets no call-log entry and no
        // notification. The broadcast reason is the same fixed text whichever rule matched.
        if (shouldBlock) {
            Log.i("CallBlockingService", "\uD83D\uDEAB BLOCKING call from: $phoneNumber")
            // Configurare avansată pentru a bloca complet
            response.apply {
                setDisallowCall(true)
                setRejectCall(true)
                setSkipCallLog(true)
                setSkipNotification(true)
            }
            
            // Notifică Flutter despre apelul blocat instant
            notifyFlutterEvent("onCallBlocked", mapOf(
                "phoneNumber" to phoneNumber,
                "blockReason" to "Matched blocking rules",
                "timestamp" to System.currentTimeMillis()
            ))
        } else {
            Log.i("CallBlockingService", "\u2705 ALLOWING call from: $phoneNumber")
            response.apply {
                // Leaving both flags false lets the call proceed normally. The call-log and
                // notification flags keep their builder defaults.
                setDisallowCall(false)
                setRejectCall(false)
            }
            
            // Notifică Flutter despre apel permis
            notifyFlutterEvent("onIncomingCall", mapOf(
                "phoneNumber" to phoneNumber,
                "timestamp" to System.currentTimeMillis()
            ))
        }

        respondToCall(callDetails, response.build())
        Log.i("CallBlockingService", "=== CALL SCREENING COMPLETED ===")
    }

    /**
     * Checks run in a fixed order: schedule, blocked list, custom rules, hidden number,
     * international number. The first match returns true. Any exception inside the try, such as
     * malformed JSON in one preference, is logged and the call is allowed. The checks after the
     * failing one are then never reached.
     */
    private fun shouldBlockCall(phoneNumber: String): Boolean {
        Log.d("CallBlockingService", "Checking if should block: '$phoneNumber'")

        val prefs =
            PreferenceStore.get(this)

        try {
            // Verifică programarea blocării
            if (isScheduleBlockingActive(prefs, phoneNumber)) {
                Log.i("CallBlockingService", "\u270B Schedule blocking is active - blocking call from: $phoneNumber")
                return true
            }

            // Verifică numerele blocate
            val blockedNumbersJson = prefs.getString("blocked_numbers", "[]")
            Log.d("CallBlockingService", "Blocked numbers JSON: $blockedNumbersJson")

            val blockedNumbers = org.json.JSONArray(blockedNumbersJson)
            for (i in 0 until blockedNumbers.length()) {
                val blockedNumber = blockedNumbers.getString(i)
                Log.d("CallBlockingService", "Checking against blocked number: '$blockedNumber'")
                // The match is a two-way substring test. A stored "0722" blocks "+40722123456",
                // and a full stored number also blocks any shorter handle it contains. An empty
                // number or entry matches nothing.
                if (phoneNumber.isNotEmpty() && blockedNumber.isNotEmpty() &&
                    (phoneNumber.contains(blockedNumber) || blockedNumber.contains(phoneNumber))) {
                    Log.i("CallBlockingService", "\u270B Number '$phoneNumber' matches blocked number: '$blockedNumber'")
                    return true
                }
            }

            // Verifică regulile personalizate
            val blockRulesJson = prefs.getString("block_rules", "[]")
            Log.d("CallBlockingService", "Block rules JSON: $blockRulesJson")

            // Each entry must be a JSON object, or getJSONObject throws and the call is allowed. A
            // rule without isActive counts as inactive and is skipped.
            val blockRules = org.json.JSONArray(blockRulesJson)
            for (i in 0 until blockRules.length()) {
                val rule = blockRules.getJSONObject(i)
                val isActive = rule.optBoolean("isActive", false)
                Log.d("CallBlockingService", "Checking rule: ${rule.optString("name")}, active: $isActive")
                if (isActive && matchesBlockRule(phoneNumber, rule)) {
                    Log.i("CallBlockingService", "\u270B Number '$phoneNumber' matches block rule: ${rule.optString("name")}")
                    return true
                }
            }

            // Verifică numerele ascunse
            val blockHidden = prefs.getBoolean("block_hidden_numbers", false)
            val blockInternational = prefs.getBoolean("block_international", false)

            Log.d("CallBlockingService", "Block hidden: $blockHidden, Block international: $blockInternational")

            // Both an empty handle and the literal text Unknown count as a hidden number.
            if (blockHidden && (phoneNumber.isEmpty() || phoneNumber == "Unknown")) {
                Log.i("CallBlockingService", "\u270B Blocking hidden number")
                return true
            }

            // Verifică numerele internaționale (simplificat)
            if (blockInternational && phoneNumber.startsWith("+") && !phoneNumber.startsWith("+1")) {
                Log.i("CallBlockingService", "\u270B Blocking international number: $phoneNumber")
                return true
            }

            Log.d("CallBlockingService", "\u2705 Number '$phoneNumber' is allowed")

        } catch (e: Exception) {
            Log.e("CallBlockingService", "Error checking block rules: ${e.message}", e)
        }

        return false
    }

    /**
     * A missing or unknown type never matches. An empty pattern makes prefix, suffix and contains
     * rules match every number, and an exact rule match only an empty number.
     */
    private fun matchesBlockRule(phoneNumber: String, rule: JSONObject): Boolean {
        val type = rule.optString("type", "")
        val pattern = rule.optString("pattern", "")

        return when (type) {
            "prefix" -> phoneNumber.startsWith(pattern)
            "suffix" -> phoneNumber.endsWith(pattern)
            "contains" -> phoneNumber.contains(pattern)
            "exact" -> phoneNumber == pattern
            "regex" -> {
                try {
                    // The pattern is compiled on every call and must match the whole number. For
                    // example, 07.* matches 0722123456 but 722 does not. An invalid pattern is
                    // logged and counts as no match.
                    val regex = Pattern.compile(pattern)
                    regex.matcher(phoneNumber).matches()
                } catch (e: Exception) {
                    Log.e("CallBlockingService", "Invalid regex pattern: $pattern", e)
                    false
                }
            }
            else -> false
        }
    }

    /**
     * Answers whether the schedule blocks this number now. The order is: enabled flag, then
     * exclusions, then selected days, then the time window. The exclusion check runs before the
     * day and time checks, so contact lookups happen even outside the window. Any exception
     * disables schedule blocking for this call.
     */
    private fun isScheduleBlockingActive(prefs: android.content.SharedPreferences, phoneNumber: String): Boolean {
        try {
            // Verifică dacă programarea este activată
            val scheduleBlockingEnabled = prefs.getBoolean("schedule_blocking_enabled", false)
            if (!scheduleBlockingEnabled) {
                Log.d("CallBlockingService", "Schedule blocking disabled")
                return false
            }

            // Verifică dacă numărul este exclus de la programare
            if (isNumberExcludedFromSchedule(prefs, phoneNumber)) {
                Log.d("CallBlockingService", "Number $phoneNumber is excluded from schedule blocking")
                return false
            }

            // Obține setările de programare
            val fromTime = prefs.getString("schedule_from_time", "22:00") ?: "22:00"
            val toTime = prefs.getString("schedule_to_time", "08:00") ?: "08:00"
            val selectedDays = prefs.getString("schedule_selected_days", "") ?: ""

            Log.d("CallBlockingService", "Schedule settings: $fromTime-$toTime on days: $selectedDays")

            // Verifică dacă există zile selectate
            if (selectedDays.isEmpty()) {
                Log.d("CallBlockingService", "No days selected for schedule blocking")
                return false
            }

            // Obține ora curentă și ziua curentă
            val calendar = java.util.Calendar.getInstance()
            val currentHour = calendar.get(java.util.Calendar.HOUR_OF_DAY)
            val currentMinute = calendar.get(java.util.Calendar.MINUTE)
            val currentTimeMinutes = currentHour * 60 + currentMinute

            val currentDayOfWeek = when (calendar.get(java.util.Calendar.DAY_OF_WEEK)) {
                java.util.Calendar.SUNDAY -> "Sun"
                java.util.Calendar.MONDAY -> "Mon"
                java.util.Calendar.TUESDAY -> "Tue"
                java.util.Calendar.WEDNESDAY -> "Wed"
                java.util.Calendar.THURSDAY -> "Thu"
                java.util.Calendar.FRIDAY -> "Fri"
                java.util.Calendar.SATURDAY -> "Sat"
                else -> ""
            }

            Log.d("CallBlockingService", "Current time: $currentHour:$currentMinute ($currentTimeMinutes minutes), day: $currentDayOfWeek")

            // Verifică dacă ziua curentă este în programare
            if (!selectedDays.contains(currentDayOfWeek)) {
                Log.d("CallBlockingService", "Current day ($currentDayOfWeek) not in schedule")
                return false
            }

            // Parsează timpii de start și stop
            val fromTimeParts = fromTime.split(":")
            // Times are read as H:MM. 22:00 gives 22 * 60 + 0 = 1320. Text without a colon or with
            // non-digits throws, which the catch turns into no schedule blocking.
            val fromTimeMinutes = fromTimeParts[0].toInt() * 60 + fromTimeParts[1].toInt()

            val toTimeParts = toTime.split(":")
            val toTimeMinutes = toTimeParts[0].toInt() * 60 + toTimeParts[1].toInt()

            Log.d("CallBlockingService", "Schedule range: $fromTimeMinutes-$toTimeMinutes minutes")

            // Verifică dacă ora curentă este în intervalul de blocare
            val isInRange = if (fromTimeMinutes <= toTimeMinutes) {
                // Interval normal (ex: 09:00-17:00)
                currentTimeMinutes in fromTimeMinutes..toTimeMinutes
            } else {
                // Interval care trece pesta miezul nopții (ex: 22:00-08:00)
                // Blochează dacă ora curentă NU este strict între stop și start
                !(currentTimeMinutes > toTimeMinutes && currentTimeMinutes < fromTimeMinutes)
            }

            Log.d("CallBlockingService", "Time in blocking range: $isInRange")
            return isInRange

        } catch (e: Exception) {
            Log.e("CallBlockingService", "Error checking schedule blocking: ${e.message}", e)
            return false
        }
    }

    /**
     * An exclusion can come from two stored lists. The first holds comma-separated
     * contactId:number entries, checked both by number and by the contact id of the caller. The
     * second holds tags, compared with the tags stored for the caller's number. Any exception
     * means the number is not excluded, so the schedule may still block it.
     */
    private fun isNumberExcludedFromSchedule(prefs: android.content.SharedPreferences, phoneNumber: String): Boolean {
        try {
            Log.d("CallBlockingService", "Checking exclusions for number: $phoneNumber")

            // 1. Verifică dacă numărul este într-un contact exclus
            val excludedContactIds = prefs.getString("schedule_excluded_contact_ids", "") ?: ""
            if (excludedContactIds.isNotEmpty()) {
                Log.d("CallBlockingService", "Excluded contact data: $excludedContactIds")

                val excludedEntries = excludedContactIds.split(",")
                for (entry in excludedEntries) {
                    val parts = entry.split(":")
                    // Entries without a colon are skipped in this number pass, but the id pass
                    // below still uses them whole as ids.
                    if (parts.size >= 2) {
                        val contactId = parts[0]
                        val contactNumber = parts[1]

                        // Verifică dacă numărul corespunde cu numărul contactului exclus
                        if (phoneNumbersMatch(phoneNumber, contactNumber)) {
                            Log.d("CallBlockingService", "Number $phoneNumber matches excluded contact $contactId ($contactNumber)")
                            return true
                        }
                    }
                }

                // Verifică și prin ID-ul contactului pentru numere noi
                val contactId = getContactIdByPhoneNumber(phoneNumber)
                // The caller's contact id comes from a scan of the device contacts, so a number
                // found under an excluded contact is excluded even if it differs from the number
                // stored in the entry. This pass runs only when the contact list preference is
                // non-empty.
                if (contactId != null) {
                    val excludedIds = excludedEntries.map { it.split(":")[0] }.filter { it.isNotEmpty() }
                    if (excludedIds.contains(contactId)) {
                        Log.d("CallBlockingService", "Number $phoneNumber belongs to excluded contact ID: $contactId")
                        return true
                    }
                }
            }

            // 2. Verifică dacă numărul are tag-uri excluse
            val excludedTags = prefs.getString("schedule_excluded_tags", "") ?: ""
            if (excludedTags.isNotEmpty()) {
                // Tags are trimmed and empty ones dropped. Matching against the contact's tags is
                // exact and case-sensitive.
                val excludedTagsList = excludedTags.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                Log.d("CallBlockingService", "Excluded tags: $excludedTagsList")

                val contactTags = getContactTagsByPhoneNumber(phoneNumber)
                Log.d("CallBlockingService", "Contact tags for $phoneNumber: $contactTags")

                // Verifică dacă numărul are oricare dintre tag-urile excluse
                for (excludedTag in excludedTagsList) {
                    if (contactTags.contains(excludedTag)) {
                        Log.d("CallBlockingService", "Number $phoneNumber excluded due to tag: $excludedTag")
                        return true
                    }
                }
            }

            return false
        } catch (e: Exception) {
            Log.e("CallBlockingService", "Error checking schedule exclusions: ${e.message}", e)
            return false
        }
    }

    /**
     * Queries every phone row in the contacts provider with no filter and scans it linearly. It
     * returns the id of the first row whose number matches by phoneNumbersMatch, or null. A failed
     * query, such as one without contacts permission, is logged and yields null.
     */
    private fun getContactIdByPhoneNumber(phoneNumber: String): String? {
        try {
            val cleanPhoneNumber = normalizePhoneNumber(phoneNumber)
            Log.d("CallBlockingService", "Searching for contact with number: $cleanPhoneNumber")

            val uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI
            val projection = arrayOf(
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER
            )

            val cursor: Cursor? = contentResolver.query(uri, projection, null, null, null)

            cursor?.use { c ->
                while (c.moveToNext()) {
                    val contactIdIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)
                    val numberIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)

                    // A negative index means the column is absent from the cursor, so that row is
                    // skipped.
                    if (contactIdIndex >= 0 && numberIndex >= 0) {
                        val contactId = c.getString(contactIdIndex)
                        val number = c.getString(numberIndex)
                        val normalizedNumber = normalizePhoneNumber(number)

                        if (phoneNumbersMatch(cleanPhoneNumber, normalizedNumber)) {
                            Log.d("CallBlockingService", "Found contact ID $contactId for number $phoneNumber")
                            return contactId
                        }
                    }
                }
            }

            return null
        } catch (e: Exception) {
            Log.e("CallBlockingService", "Error getting contact ID for number $phoneNumber: ${e.message}", e)
            return null
        }
    }

    /**
     * Looks up the stored tags for the first entry whose number matches by phoneNumbersMatch. An
     * empty preference, no match or any exception gives an empty list. Because entries are split
     * on colon, bar and comma, tags cannot contain those characters.
     */
    private fun getContactTagsByPhoneNumber(phoneNumber: String): List<String> {
        try {
            // Obține datele despre tag-urile contactelor
            val prefs = PreferenceStore.get(this)
            val contactTagsData = prefs.getString("schedule_contact_tags_data", "") ?: ""

            if (contactTagsData.isEmpty()) {
                Log.d("CallBlockingService", "No contact tags data available")
                return emptyList()
            }

            // Format: "number1:tag1,tag2,tag3|number2:tag1,tag4|..."
            val contactEntries = contactTagsData.split("|")

            for (entry in contactEntries) {
                val parts = entry.split(":")
                if (parts.size >= 2) {
                    val storedNumber = parts[0]
                    val tagsString = parts[1]

                    if (phoneNumbersMatch(phoneNumber, storedNumber)) {
                        val tags = tagsString.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                        Log.d("CallBlockingService", "Found tags for $phoneNumber: $tags")
                        return tags
                    }
                }
            }

            Log.d("CallBlockingService", "No tags found for number: $phoneNumber")
            return emptyList()
        } catch (e: Exception) {
            Log.e("CallBlockingService", "Error getting contact tags for $phoneNumber: ${e.message}", e)
            return emptyList()
        }
    }

    /**
     * Keeps only digits and plus signs, then removes a North American country code. For example,
     * +1 (555) 123-4567 becomes +15551234567 and then 5551234567. An 11-digit 15551234567 also
     * becomes 5551234567, while +40 722 123 456 stays +40722123456.
     */
    private fun normalizePhoneNumber(phoneNumber: String): String {
        val pattern = Pattern.compile("[^+\\d]")
        var normalized = pattern.matcher(phoneNumber).replaceAll("")

        // Elimină codul de țară +1 dacă există pentru numerele din America de Nord
        if (normalized.startsWith("+1")) {
            normalized = normalized.substring(2)
        } else if (normalized.startsWith("1") && normalized.length == 11) {
            normalized = normalized.substring(1)
        }

        return normalized
    }

    /**
     * Compares normalized numbers in three tiers: exact equality, then the last 10 characters if
     * both have at least 10, otherwise the last 7 if both have at least 7. For example,
     * +40722123456 and 0722123456 both end in 0722123456 and match. If both are 10 or longer and
     * their last 10 differ, the 7-character tier is never tried. Two strings that normalize to
     * empty count as a match.
     */
    private fun phoneNumbersMatch(number1: String, number2: String): Boolean {
        val normalized1 = normalizePhoneNumber(number1)
        val normalized2 = normalizePhoneNumber(number2)

        // Verificare exactă
        if (normalized1 == normalized2) return true

        // Verificare pentru numere care se potrivesc după ultimele cifre (pentru contacte cu coduri de țară diferite)
        if (normalized1.length >= 10 && normalized2.length >= 10) {
            val lastDigits1 = normalized1.takeLast(10)
            val lastDigits2 = normalized2.takeLast(10)
            return lastDigits1 == lastDigits2
        }

        // Verificare pentru numere mai scurte
        if (normalized1.length >= 7 && normalized2.length >= 7) {
            val lastDigits1 = normalized1.takeLast(7)
            val lastDigits2 = normalized2.takeLast(7)
            return lastDigits1 == lastDigits2
        }

        return false
    }

    /**
     * Sets a flag and the current time on every screened call, so readers of these keys can tell
     * that screening has actually run and when. apply writes asynchronously, and a failure is only
     * logged.
     */
    private fun markCallScreeningActive() {
        try {
            PreferenceStore.get(this)
                .edit()
                .putBoolean("call_screening_actually_active", true)
                .putLong("last_call_screening_activity", System.currentTimeMillis())
                .apply()

            Log.i("CallBlockingService", "\u2705 Marked CallScreeningService as actually active")
        } catch (e: Exception) {
            Log.e("CallBlockingService", "Error marking CallScreeningService as active", e)
        }
    }

    // Trimite mesaj instant către Flutter despre evenimentele de apeluri
    private fun notifyFlutterEvent(method: String, args: Map<String, Any?>) {
        try {
            Log.d("CallBlockingService", "Notifying Flutter: $method with args: $args")

            // Send broadcast to notify Flutter about call events
            val intent = Intent("com.control.manager.pro.FLUTTER_EVENT")
            intent.setPackage("com.control.manager.pro")
            intent.putExtra("method", method)
            intent.putExtra("phoneNumber", args["phoneNumber"] as? String ?: "")
            intent.putExtra("timestamp", args["timestamp"] as? Long ?: System.currentTimeMillis())
            intent.putExtra("blockReason", args["blockReason"] as? String ?: "")
            intent.putExtra("callType", args["callType"] as? String ?: "")
            intent.putExtra("duration", args["duration"] as? Long ?: 0L)
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)

            sendBroadcast(intent)
            Log.d("CallBlockingService", "Flutter event broadcast sent: $method")
        } catch (e: Exception) {
            Log.e("CallBlockingService", "Error notifying Flutter: $method", e)
        }
    }

    /**
     * Builds the same onCallBlocked payload as the blocking branch of onScreenCall, stamped with
     * the current time.
     */
    private fun notifyFlutterCallBlocked(phoneNumber: String) {
        val timestamp = System.currentTimeMillis()

        // Trimite broadcast cu intent
        notifyFlutterEvent("onCallBlocked", mapOf(
            "phoneNumber" to phoneNumber,
            "blockReason" to "Matched blocking rules",
            "timestamp" to timestamp
        ))
    }

    /**
     * Builds the same onIncomingCall payload as the allowing branch of onScreenCall, stamped with
     * the current time.
     */
    private fun notifyFlutterIncomingCall(phoneNumber: String) {
        val timestamp = System.currentTimeMillis()

        // Trimite broadcast cu intent
        notifyFlutterEvent("onIncomingCall", mapOf(
            "phoneNumber" to phoneNumber,
            "timestamp" to timestamp
        ))
    }

    /**
     * Set in setupPhoneStateListener and read only by cleanupPhoneStateListener to unregister.
     */
    private var phoneStateListener: PhoneStateListener? = null
    private var telephonyManager: TelephonyManager? = null
    /**
     * Non-null from a ringing state until the next idle state, and this is what marks the current
     * call as incoming.
     */
    private var lastIncomingNumber: String? = null
    /**
     * Zero means no call has gone off-hook since the last idle state. Otherwise it holds the
     * off-hook time in milliseconds.
     */
    private var callStartTime: Long = 0L
}
