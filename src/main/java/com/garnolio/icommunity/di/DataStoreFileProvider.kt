/*
 * Returns, when invoked, the DataStore preferences file inside the app's files directory.
 */
package com.garnolio.icommunity.di

import android.content.Context
import java.io.File

internal class DataStoreFileProvider(private val context: Context) : () -> File {
    override fun invoke() = File(context.filesDir, "datastore.com.example.app.preferences_pb")
}
