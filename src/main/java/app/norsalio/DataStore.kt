package app.norsalio

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The account settings store that [Settings] reads and writes. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore("settings")
