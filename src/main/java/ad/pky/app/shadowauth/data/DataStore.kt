package ad.pky.app.shadowauth.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The Preferences DataStore that [SettingsStore] reads and writes. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
