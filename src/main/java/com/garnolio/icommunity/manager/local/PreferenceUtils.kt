/*
 * Keeps app data in an injected encrypted SharedPreferences, with language values in a second
 * injected store. Most values are saved as Gson JSON strings and read back through ConvertType,
 * while ints are stored natively. Migration moves entries from an older plain store into the
 * encrypted one. When clearing or migrating throws, a shared_prefs XML file is deleted as
 * recovery.
 */
package com.garnolio.icommunity.manager.local

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import java.io.File
import javax.inject.Inject

class PreferenceUtils @Inject constructor(
    private val encryptedSharedPreference: SharedPreferences,
    private val languageSharedPreference: SharedPreferences,
    private val context: Context
) {

    /**
     * Plain store that migration reads from and empties.
     */
    private var nonSecuredFileToRead = context.getSharedPreferences(
            "preferences.com.example.app",
            Context.MODE_PRIVATE
    )

    /**
     * Copies every entry by its stored type, applying one edit per value; values that are not
     * primitives are cast to String, so a stored string set throws here and is caught by the
     * caller.
     */
    private fun copyTo(preferences: SharedPreferences) {
        val allEntries = preferences.all
        for ((key, value) in allEntries) {
            when (value) {
                is Int -> encryptedSharedPreference.edit().putInt(key, value).apply()
                is Boolean -> encryptedSharedPreference.edit().putBoolean(key, value).apply()
                is Long -> encryptedSharedPreference.edit().putLong(key, value).apply()
                is Float -> encryptedSharedPreference.edit().putFloat(key, value).apply()
                else -> {
                    // A string key containing a double underscore, such as a__b, is neither copied
                    // nor removed from the source.
                    if (key.contains("__")) continue
                    encryptedSharedPreference.edit().putString(key, value as String).apply()
                }
            }
            // Removing each copied key keeps a later migration from copying it again.
            preferences.edit().remove(key).apply()
        }
    }

    private fun deleteEncryptedPrefsFile() {
        val filesDirectory = context.applicationInfo.dataDir
        val encryptedPrefsFile = File(
                filesDirectory,
                "shared_prefs/preferences.com.example.app.xml"
        )
        encryptedPrefsFile.delete()
    }
    fun clearRequestData(clearRequestData:String) {
        encryptedSharedPreference.edit().remove(clearRequestData).apply()
    }

    /**
     * Clears the encrypted store, by default keeping the saved language; if editing throws, the
     * XML file is deleted and migration is run again.
     */
    fun clearUserData(keepLanguage:Boolean=true) {
        try {
            val editor = encryptedSharedPreference.edit()
            if(keepLanguage) {
                // Read before clearing so the language survives; a missing value is written back
                // as an empty string.
                val language=encryptedSharedPreference.getString("change_language_key","")
                editor.clear().apply()
                editor.putString("change_language_key",language)
            }
            else editor.clear()
            editor.apply()
        } catch (ex: Exception) {
            ex.printStackTrace()
            deleteEncryptedPrefsFile()
            migrateToEncryptedSharedPreferences()
        }

    }

    fun getSavedIntData(key: String):Int{
        return encryptedSharedPreference.getInt(key,0)
    }

    fun migrateToEncryptedSharedPreferences() {
        try {
            val allEntries: Map<String, *> =
                nonSecuredFileToRead.all
            if (allEntries.isNotEmpty()) {
                copyTo(nonSecuredFileToRead)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            deleteEncryptedPrefsFile()
            // A failed migration resets the plain store, dropping any entries not yet copied.
            nonSecuredFileToRead.edit().clear().apply()
        }
    }

    fun saveIntData(key: String, value: Int) {
        encryptedSharedPreference.edit().putInt(key, value).apply()
    }

    fun saveClearRequestData(clearRequestData:String,clearRequestedTime:String?) {
        // Gson encodes a time such as 12:00 as a quoted JSON string, and null as the text null.
        val json = Gson().toJson(clearRequestedTime)
        encryptedSharedPreference.edit().putString(clearRequestData,json).apply()
    }

    fun saveData(key:String,data: Any?) {
        val json = Gson().toJson(data)
        encryptedSharedPreference.edit().putString(key,json).apply()
    }

    fun saveLanguageData(key:String,data: Any?) {
        val json = Gson().toJson(data)
        languageSharedPreference.edit().putString(key,json).apply()
    }

    fun getSavedLanguageData(key: String): String {
        // Falls back to "en" when no language has been saved.
        // Values are saved as Gson JSON, so the saved code is decoded from its quoted form.
        return Gson().fromJson(
                languageSharedPreference.getString(key, "en"), String::class.java) ?: "en"
    }

    fun setNotificationCounter(notificationCounter: String, counter: String) {
        encryptedSharedPreference.edit().putString(notificationCounter, Gson().toJson(counter)).apply()
    }

    inner class ConvertType<T> {

        private fun getSavedData(key: String): String? {
            return encryptedSharedPreference.getString(key, null)
        }

        /**
         * A missing key gives null from Gson; unparsable JSON clears user data except the language
         * and returns null.
         */
        fun convert(key: String, type: Class<T>): T? {
            return try {
                val shared = getSavedData(key)
                Gson().fromJson(shared, type)
            } catch (ex: Exception) {
                ex.printStackTrace()
                clearUserData()
                null
            }
        }
    }
}
