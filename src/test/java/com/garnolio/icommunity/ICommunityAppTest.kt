/*
 * Runs the application under Robolectric, whose onCreate builds the preference helper and the
 * DataStore, and checks what each helper call stores. The test opens the same preference files by
 * name, together with the plain file the migration reads from. This lets assertions look at stored
 * keys and values directly.
 */
package com.garnolio.icommunity

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ICommunityAppTest {
    /**
     * A data class, so the converted value compares equal field by field.
     */
    data class User(val name: String, val age: Int)

    /**
     * The cast works only when the test manifest names ICommunityApp as the application.
     */
    private val app = RuntimeEnvironment.getApplication() as ICommunityApp
    private val prefs = app.preferenceUtils
    private val secured = app.getSharedPreferences("secured.com.example.app", Context.MODE_PRIVATE)
    private val language = app.getSharedPreferences("language.com.example.app", Context.MODE_PRIVATE)
    private val plain = app.getSharedPreferences("preferences.com.example.app", Context.MODE_PRIVATE)

    /**
     * Reads a stored value back as the given type; as the tests show, it gives null for a missing
     * key or one that cannot be converted.
     */
    private fun <T> read(key: String, type: Class<T>) = prefs.ConvertType<T>().convert(key, type)

    @Test
    fun startsFromTheManifest() {
        assertEquals("com.garnolio.icommunity", app.packageName)
        prefs.saveData("user", "Ana")
        assertEquals("Ana", read("user", String::class.java))
        assertTrue(runBlocking { app.dataStore.data.first() }.asMap().isEmpty())
    }

    @Test
    fun savedDataConvertsBack() {
        prefs.saveData("user", User("Ana", 30))
        assertEquals(User("Ana", 30), read("user", User::class.java))
        assertNull(read("absent", String::class.java))
    }

    @Test
    fun unparseableDataClearsUserDataButTheLanguage() {
        prefs.saveData("change_language_key", "fr")
        prefs.saveIntData("count", 3)
        prefs.saveData("user", "not an object")
        assertNull(read("user", User::class.java))
        // A value that cannot become a User clears the store except for change_language_key, whose
        // string is kept with its quotes.
        assertEquals(mapOf("change_language_key" to "\"fr\""), secured.all)
    }

    @Test
    fun intData() {
        prefs.saveIntData("count", 7)
        assertEquals(7, prefs.getSavedIntData("count"))
        // A missing int reads as 0.
        assertEquals(0, prefs.getSavedIntData("absent"))
    }

    @Test
    fun languageDataUsesTheLanguageStore() {
        // Before anything is stored, reading the language gives "en".
        assertEquals("en", prefs.getSavedLanguageData("lang"))
        prefs.saveLanguageData("lang", "de")
        assertEquals("de", prefs.getSavedLanguageData("lang"))
        assertEquals(setOf("lang"), language.all.keys)
        // Language values go only to the language file.
        assertNull(secured.getString("lang", null))
    }

    @Test
    fun clearUserDataKeepsTheLanguageUnlessTold() {
        prefs.saveData("change_language_key", "fr")
        prefs.saveData("token", "abc")
        prefs.clearUserData()
        // clearUserData() keeps change_language_key, and clearUserData(false) removes it too.
        assertEquals(setOf("change_language_key"), secured.all.keys)
        prefs.clearUserData(false)
        assertTrue(secured.all.isEmpty())
    }

    @Test
    fun clearRequestData() {
        prefs.saveClearRequestData("request", "2026-12-16")
        assertEquals("2026-12-16", read("request", String::class.java))
        prefs.clearRequestData("request")
        assertNull(read("request", String::class.java))
    }

    @Test
    fun notificationCounter() {
        prefs.setNotificationCounter("counter", "4")
        assertEquals("4", read("counter", String::class.java))
    }

    @Test
    fun migrationMovesPlainEntriesIntoTheSecuredStore() {
        plain.edit().putInt("i", 1).putBoolean("b", true).putLong("l", 2L).putFloat("f", 3f)
            .putString("s", "x").putString("a__b", "kept").apply()
        prefs.migrateToEncryptedSharedPreferences()
        // Int, boolean, long, float and string entries move over, while a key containing "__"
        // stays behind.
        assertEquals(mapOf("i" to 1, "b" to true, "l" to 2L, "f" to 3f, "s" to "x"), secured.all)
        assertEquals(mapOf("a__b" to "kept"), plain.all)

        secured.edit().putInt("i", 5).apply()
        plain.edit().putInt("n", 6).apply()
        prefs.migrateToEncryptedSharedPreferences()
        // A second run moves only what the plain file holds now, and the value 5 written straight
        // into the target stays in place.
        assertEquals(5, secured.getInt("i", 0))
        assertEquals(6, secured.getInt("n", 0))
        assertEquals(mapOf("a__b" to "kept"), plain.all)
    }

    @Test
    fun migrationThatCannotCopyClearsThePlainStore() {
        plain.edit().putStringSet("set", setOf("x")).apply()
        prefs.migrateToEncryptedSharedPreferences()
        // With a string-set entry present, the plain file ends up empty.
        assertTrue(plain.all.isEmpty())
    }

    @Test
    fun dataStoreReadsBackWhatItWrote() {
        val key = stringPreferencesKey("theme")
        runBlocking { app.dataStore.edit { it[key] = "dark" } }
        assertEquals("dark", runBlocking { app.dataStore.data.first()[key] })
        // The DataStore file sits in filesDir under this name.
        assertTrue(File(app.filesDir, "datastore.com.example.app.preferences_pb").isFile)
    }
}
