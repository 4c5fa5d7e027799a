/*
 * Exposes the "auth" preferences DataStore as a Context extension property.
 */
package it.draroza.car2.core.auth

import android.content.Context

import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate yields one shared instance per process, whatever Context reads it.
 */
internal val Context.authDataStore by preferencesDataStore(name = "auth")
