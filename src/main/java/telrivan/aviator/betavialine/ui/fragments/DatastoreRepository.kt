/*
 * Reads and writes two preference stores: named strings in "settings", each exposed as its own
 * Flow, and a free-form map in "param". Each Flow emits again whenever its store changes. Each
 * save is one edit transaction on a single key.
 */
package telrivan.aviator.betavialine.ui.fragments

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The delegate creates this store once and then reuses it, because DataStore forbids two active
 * instances on the same file.
 */
internal val Context.dataStore by preferencesDataStore("settings")

/** Extra parameters, each entry appended to the link under its own name. */
internal val Context.paramStore by preferencesDataStore("param")

/** The app's stored values; each reads "" until it is saved. */
class DatastoreRepository(private val context: Context) {
    val yandex = read("yandex")
    val status = read("status")
    val campaign = read("campaign")
    val adset = read("adset")
    val adid = read("adid")
    val channel = read("channel")
    val userId = read("userId")
    val installReferrer = read("installReferrer")
    // Values of any type become text through toString, and keys keep their raw names, spaces
    // included.
    val param: Flow<Map<String, String>> = context.paramStore.data.map { preferences ->
        preferences.asMap().entries.associate { it.key.name to it.value.toString() }
    }

    suspend fun saveYandex(value: String) = save("yandex", value)

    suspend fun saveUserId(value: String) = save("userId", value)

    suspend fun saveInstallReferrer(value: String) = save("installReferrer", value)

    // A new key is made on each call, but keys with equal names are equal, so the same entry is
    // read each time.
    private fun read(name: String) = context.dataStore.data.map { it[stringPreferencesKey(name)] ?: "" }

    private suspend fun save(name: String, value: String) {
        context.dataStore.edit { it[stringPreferencesKey(name)] = value }
    }
}
