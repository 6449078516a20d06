/*
 * Keeps the server address in a Preferences DataStore named settings under one string key:
 * getServerUrl streams it and saveServerUrl writes it.
 */
package com.jalmevo.usermanager.utils

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The delegate keeps one DataStore for this name, shared by every Context that uses the property.
 */
private val Context.dataStore by preferencesDataStore("settings")

/**
 * 应用设置存储（DataStore Preferences）
 */
object DataStoreManager {

    private val SERVER_URL = stringPreferencesKey("server_url")

    /** 服务器地址，未设置时为空字符串 */
    fun getServerUrl(context: Context): Flow<String> =
        context.dataStore.data.map { it[SERVER_URL] ?: "" }

    suspend fun saveServerUrl(context: Context, url: String) {
        context.dataStore.edit { it[SERVER_URL] = url }
    }
}
