/*
 * Holds the call-blocking decision and a persisted log of blocked calls, all backed by the
 * "call_blocking_prefs" shared preferences. shouldBlockCall runs the same ordered checks as the
 * phone-state receiver (number list, active rules, hidden numbers, international prefix) and
 * reports the first match with a readable reason through a callback. logBlockedCall appends
 * timestamped entries to a JSON array string capped at 1000 items. getBlockedCallsLog reads them
 * back newest first, and clearBlockedCallsLog resets the array.
 */
package com.control.manager.pro.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern

import org.json.JSONArray
import org.json.JSONObject

class CallBlockingHelper(private val context: Context) {
    
    companion object {
        private const val PREFS_NAME = "call_blocking_prefs"
        private const val TAG = "CallBlockingHelper"
    }
    
    /**
     * Opened once per helper; every method reads and writes through this same preferences file.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    
    /**
     * The callback runs synchronously before this returns, with true and a reason on the first
     * matching check, otherwise false and null. If reading or parsing the stored JSON throws, the
     * catch below reports false with null, so a corrupt setting lets the call through.
     */
    fun shouldBlockCall(phoneNumber: String, callback: (Boolean, String?) -> Unit) {
        try {
            // Check blocked numbers
            val blockedNumbersJson = prefs.getString("blocked_numbers", "[]")
            val blockedArray = JSONArray(blockedNumbersJson)
            
            for (i in 0 until blockedArray.length()) {
                val blockedNumber = blockedArray.getString(i)
                // Two-way substring match: "5551234" matches "+15551234" and the reverse. An
                // empty number or entry matches nothing.
                if (phoneNumber.isNotEmpty() && blockedNumber.isNotEmpty() &&
                    (phoneNumber.contains(blockedNumber) || blockedNumber.contains(phoneNumber))) {
                    Log.i(TAG, "Number $phoneNumber matches blocked number: $blockedNumber")
                    callback(true, "Exact number match: $blockedNumber")
                    return
                }
            }
            
            // Check block rules
            val blockRulesJson = prefs.getString("block_rules", "[]")
            val rulesArray = JSONArray(blockRulesJson)
            
            for (i in 0 until rulesArray.length()) {
                val rule = rulesArray.getJSONObject(i)
                if (rule.optBoolean("isActive", false)) {
                    if (matchesBlockRule(phoneNumber, rule)) {
                        // A rule without a "name" field is reported as "Unknown rule".
                        val ruleName = rule.optString("name", "Unknown rule")
                        Log.i(TAG, "Number $phoneNumber matches block rule: $ruleName")
                        callback(true, "Rule match: $ruleName")
                        return
                    }
                }
            }
            
            // Check hidden number blocking
            val blockHiddenNumbers = prefs.getBoolean("block_hidden_numbers", false)
            // Besides an empty number, the literal strings "Unknown" and "Private" count as
            // hidden.
            if (blockHiddenNumbers && (phoneNumber.isEmpty() || phoneNumber == "Unknown" || phoneNumber == "Private")) {
                Log.i(TAG, "Blocking hidden number")
                callback(true, "Hidden number blocked")
                return
            }
            
            // Check international call blocking
            val blockInternational = prefs.getBoolean("block_international", false)
            // Same rule as in the receiver: "+44123" is blocked, while "+1555" and numbers without
            // "+" are not.
            if (blockInternational && phoneNumber.startsWith("+") && !phoneNumber.startsWith("+1")) {
                Log.i(TAG, "Blocking international number: $phoneNumber")
                callback(true, "International number blocked")
                return
            }
            
            callback(false, null)
            
        } catch (e: Exception) {
            Log.e(TAG, "Error checking if call should be blocked", e)
            callback(false, null)
        }
    }
    
    /**
     * Same matching as the receiver's version, but the regex is compiled with java.util.regex.
     * Matcher.matches also requires the entire number to fit the pattern.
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
                    val regex = Pattern.compile(pattern)
                    regex.matcher(phoneNumber).matches()
                } catch (e: Exception) {
                    Log.e(TAG, "Invalid regex pattern: $pattern", e)
                    false
                }
            }
            else -> false
        }
    }
    
    fun logBlockedCall(phoneNumber: String, reason: String) {
        try {
            // "timestamp" holds a human-readable local time and "date" holds epoch milliseconds.
            // Only "date" is used for sorting when reading.
            val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
            val blockedCallsLog = prefs.getString("blocked_calls_log", "[]")
            val logArray = JSONArray(blockedCallsLog)
            
            val logEntry = JSONObject().apply {
                put("phoneNumber", phoneNumber)
                put("reason", reason)
                put("timestamp", timestamp)
                put("date", System.currentTimeMillis())
            }
            
            // New entries are appended at the end, so index 0 is always the oldest.
            logArray.put(logEntry)
            
            // Keep only last 1000 entries
            while (logArray.length() > 1000) {
                logArray.remove(0)
            }
            
            // apply() writes asynchronously, and the whole array is rewritten as one string each
            // time.
            prefs.edit().putString("blocked_calls_log", logArray.toString()).apply()
            
            Log.d(TAG, "Logged blocked call: $phoneNumber - $reason at $timestamp")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error logging blocked call", e)
        }
    }
    
    /**
     * Each entry becomes a map with four keys, using empty strings and 0 for missing fields.
     */
    fun getBlockedCallsLog(): List<Map<String, Any>> {
        return try {
            val blockedCallsLog = prefs.getString("blocked_calls_log", "[]")
            val logArray = JSONArray(blockedCallsLog)
            val logList = mutableListOf<Map<String, Any>>()
            
            for (i in 0 until logArray.length()) {
                val entry = logArray.getJSONObject(i)
                logList.add(mapOf(
                    "phoneNumber" to entry.optString("phoneNumber", ""),
                    "reason" to entry.optString("reason", ""),
                    "timestamp" to entry.optString("timestamp", ""),
                    "date" to entry.optLong("date", 0L)
                ))
            }
            
            // Sorts newest first by "date"; entries lacking it get 0 and sort to the end. Any
            // failure returns an empty list instead.
            logList.sortedByDescending { it["date"] as Long }
        } catch (e: Exception) {
            Log.e(TAG, "Error getting blocked calls log", e)
            emptyList()
        }
    }
    
    fun clearBlockedCallsLog() {
        // Stores an empty JSON array rather than removing the key, so readers still parse "[]".
        prefs.edit().putString("blocked_calls_log", "[]").apply()
        Log.d(TAG, "Cleared blocked calls log")
    }
}
