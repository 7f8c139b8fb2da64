/*
 * Reacts to phone-state broadcasts. When a call rings with a known number, it reads the
 * call-blocking settings from the "call_blocking_prefs" shared preferences and decides whether to
 * block the number. The checks run in a fixed order: the explicit number list, then active rules,
 * then hidden numbers, then international prefixes other than "+1". The first match wins. Answered
 * and ended states are only logged. The preference keys and matching logic are the same ones
 * CallBlockingHelper reads, except that the hidden-number check here does not treat "Private" as
 * hidden.
 */
package com.control.manager.pro.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import android.util.Log

import org.json.JSONArray
import org.json.JSONObject

class PhoneStateReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // Comparing with the constant on the left means a null action also returns early.
        if (TelephonyManager.ACTION_PHONE_STATE_CHANGED != action) {
            return
        }

        handlePhoneStateChange(context, intent)
    }
    
    private fun handlePhoneStateChange(context: Context, intent: Intent) {
        val state = intent.getStringExtra(TelephonyManager.EXTRA_STATE)
        // Can be null; the ringing branch then skips the blocking check entirely.
        val incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
        
        Log.d("PhoneStateReceiver", "Phone state changed: $state, incoming number: $incomingNumber")
        
        // No else branch: a null or unrecognised state does nothing beyond the log line above.
        when (state) {
            TelephonyManager.EXTRA_STATE_RINGING -> {
                // Incoming call - check if it should be blocked
                if (incomingNumber != null) {
                    val shouldBlock = shouldBlockCall(context, incomingNumber)
                    if (shouldBlock) {
                        Log.i("PhoneStateReceiver", "Blocking call from: $incomingNumber")
                        blockCall(context)
                    }
                }
            }
            TelephonyManager.EXTRA_STATE_OFFHOOK -> {
                // Call answered
                Log.d("PhoneStateReceiver", "Call answered")
            }
            TelephonyManager.EXTRA_STATE_IDLE -> {
                // Call ended
                Log.d("PhoneStateReceiver", "Call ended")
            }
        }
    }
    
    private fun shouldBlockCall(context: Context, phoneNumber: String): Boolean {
        val prefs = context.getSharedPreferences("call_blocking_prefs", Context.MODE_PRIVATE)
        
        // Check blocked numbers
        val blockedNumbersJson = prefs.getString("blocked_numbers", "[]")
        // A missing key falls back to "[]", which gives an empty array, so the loop is skipped.
        val blockedArray = JSONArray(blockedNumbersJson)
        
        for (i in 0 until blockedArray.length()) {
            val blockedNumber = blockedArray.getString(i)
            // A stored entry matches when either string contains the other, so "5551234" matches
            // "+15551234" and the reverse. An empty number or entry matches nothing.
            if (phoneNumber.isNotEmpty() && blockedNumber.isNotEmpty() &&
                (phoneNumber.contains(blockedNumber) || blockedNumber.contains(phoneNumber))) {
                Log.i("PhoneStateReceiver", "Number $phoneNumber matches blocked number: $blockedNumber")
                return true
            }
        }
        
        // Check block rules
        val blockRulesJson = prefs.getString("block_rules", "[]")
        val rulesArray = JSONArray(blockRulesJson)
        
        for (i in 0 until rulesArray.length()) {
            val rule = rulesArray.getJSONObject(i)
            // Rules without an "isActive" field count as inactive and are skipped.
            if (rule.optBoolean("isActive", false)) {
                if (matchesBlockRule(phoneNumber, rule)) {
                    Log.i("PhoneStateReceiver", "Number $phoneNumber matches block rule: ${rule.optString("name")}")
                    return true
                }
            }
        }
        
        // Check hidden number blocking
        val blockHiddenNumbers = prefs.getBoolean("block_hidden_numbers", false)
        // Runs only after the list and rule checks found no match. An empty number never matches
        // the list, so it can still be caught here.
        if (blockHiddenNumbers && (phoneNumber.isEmpty() || phoneNumber == "Unknown")) {
            Log.i("PhoneStateReceiver", "Blocking hidden number")
            return true
        }
        
        // Check international call blocking
        val blockInternational = prefs.getBoolean("block_international", false)
        // Any number starting with "+" but not "+1" counts as international: "+44123" is blocked,
        // while "+15551234" is not. A number without a leading plus is never blocked here.
        if (blockInternational && phoneNumber.startsWith("+") && !phoneNumber.startsWith("+1")) {
            Log.i("PhoneStateReceiver", "Blocking international number: $phoneNumber")
            return true
        }
        
        return false
    }
    
    /**
     * Compares the number with the rule's "pattern" according to its "type". A missing or unknown
     * type returns false. An empty pattern matches every number for "contains", "prefix" and
     * "suffix".
     */
    private fun matchesBlockRule(phoneNumber: String, rule: JSONObject): Boolean {
        val type = rule.optString("type", "")
        val pattern = rule.optString("pattern", "")
        
        return when (type) {
            "exact" -> phoneNumber == pattern
            "contains" -> phoneNumber.contains(pattern)
            "prefix" -> phoneNumber.startsWith(pattern)
            "suffix" -> phoneNumber.endsWith(pattern)
            "regex" -> {
                try {
                    val regex = Regex(pattern)
                    // Regex.matches needs the whole number to fit: "555.*" matches "5551234" but
                    // not "+15551234".
                    regex.matches(phoneNumber)
                } catch (e: Exception) {
                    Log.e("PhoneStateReceiver", "Invalid regex pattern: $pattern", e)
                    false
                }
            }
            else -> false
        }
    }
    
    private fun blockCall(context: Context) {
        // Only logs the attempt; actual call blocking may require system-level permissions
        try {
            Log.w("PhoneStateReceiver", "Call blocking attempted - may require system-level permissions")
        } catch (e: Exception) {
            Log.e("PhoneStateReceiver", "Error blocking call", e)
        }
    }
}
