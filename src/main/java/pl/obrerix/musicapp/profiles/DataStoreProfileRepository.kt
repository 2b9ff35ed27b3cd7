package pl.obrerix.musicapp.profiles

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

/**
 * The top-level delegate keeps a single DataStore for the "profiles" file in each process.
 */
internal val Context.profileDataStore: DataStore<Preferences> by preferencesDataStore(name = "profiles")
