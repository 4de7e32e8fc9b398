/*
 * Sets up the application's local storage at start: a preference helper over two private
 * preference files, a one-time move of plain preferences into the first file, and the preferences
 * DataStore.
 */
package com.garnolio.icommunity

import android.app.Application
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import com.garnolio.icommunity.di.DataStoreFileProvider
import com.garnolio.icommunity.manager.local.PreferenceUtils

/** The app's start: creates its local stores and moves the plain preferences into the secured one. */
class ICommunityApp : Application() {

    /**
     * Set only in onCreate; reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var preferenceUtils: PreferenceUtils
        private set

    lateinit var dataStore: DataStore<Preferences>
        private set

    override fun onCreate() {
        super.onCreate()
        // androidx.security:security-crypto is not to be had, so the secured store is a private file
        preferenceUtils = PreferenceUtils(
            getSharedPreferences("secured.com.example.app", MODE_PRIVATE),
            getSharedPreferences("language.com.example.app", MODE_PRIVATE),
            this
        )
        // Runs after the helper exists, because it works through the helper, and before dataStore
        // is created.
        preferenceUtils.migrateToEncryptedSharedPreferences()
        dataStore = PreferenceDataStoreFactory.create(produceFile = DataStoreFileProvider(this))
    }
}
