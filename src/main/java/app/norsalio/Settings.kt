/*
 * Stores a ServerConfig in the preferences DataStore reached through context.dataStore, one key
 * per field. flow maps each store snapshot to a ServerConfig, and get takes one snapshot. save
 * overwrites all five fields, while signIn and signOut touch only token and email.
 */
package app.norsalio

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class Settings(private val context: Context) {
    private val tokenKey = stringPreferencesKey("token")
    private val answerLaterKey = booleanPreferencesKey("answer_later")
    private val audioDaysKey = intPreferencesKey("audio_days")
    private val emailKey = stringPreferencesKey("email")
    private val autoPdfsKey = intPreferencesKey("auto_pdfs")

    /**
     * Missing keys fall back to the same defaults as ServerConfig's constructor, so a fresh store
     * yields a config whose isSet is false.
     */
    val flow: Flow<ServerConfig> = context.dataStore.data.map {
        ServerConfig(
            it[tokenKey] ?: "",
            it[answerLaterKey] ?: false,
            it[audioDaysKey] ?: ServerConfig.DEFAULT_AUDIO_DAYS,
            it[autoPdfsKey] ?: 0,
            it[emailKey] ?: "",
        )
    }

    /**
     * Suspends until the first emission, returning the current values without following later
     * edits.
     */
    suspend fun get(): ServerConfig = flow.first()

    suspend fun save(c: ServerConfig) {
        context.dataStore.edit {
            // Only this path trims the token; signIn stores its token as given.
            it[tokenKey] = c.token.trim()
            it[answerLaterKey] = c.answerLater
            it[audioDaysKey] = c.audioDays
            it[autoPdfsKey] = c.autoPdfs
            it[emailKey] = c.email
        }
    }

    /** Sign in: store the token and the email. */
    suspend fun signIn(token: String, email: String) {
        context.dataStore.edit {
            it[tokenKey] = token
            it[emailKey] = email
        }
    }

    /** Sign out: drop the token and email. Preferences stay as they were. */
    suspend fun signOut() {
        context.dataStore.edit {
            it.remove(tokenKey)
            it.remove(emailKey)
        }
    }
}
