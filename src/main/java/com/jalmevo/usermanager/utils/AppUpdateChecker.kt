/*
 * Reads the installed build number, fetches the server's public config from the stored base URL,
 * and returns AppUpdateInfo only when the server lists a higher number with a non-blank name and
 * download link. Every failure path yields null, so callers treat null as no update to offer.
 */
package com.jalmevo.usermanager.utils

import android.content.Context
import android.os.Build
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import org.json.JSONObject

/**
 * 检查应用版本更新
 *
 * 通过公开接口 GET /api/system-config/public 获取版本信息，
 * 比对本地 versionCode，若有新版本则返回更新信息
 */
suspend fun checkAppUpdate(context: Context): AppUpdateInfo? = withContext(Dispatchers.IO) {
    try {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        val localVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Only the low 32 bits are kept, matching the Int the server value is parsed into.
            packageInfo.longVersionCode.toInt()
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode
        }

        val serverUrl = DataStoreManager.getServerUrl(context).first().trimEnd('/')
        if (serverUrl.isBlank()) return@withContext null

        val url = URL("$serverUrl/api/system-config/public")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 5000
        conn.readTimeout = 5000

        // Reading responseCode sends the request; on any status other than 200 the body is never
        // read.
        if (conn.responseCode != HttpURLConnection.HTTP_OK) {
            conn.disconnect()
            return@withContext null
        }

        // The connection is disconnected once the body has been read or the read fails.
        val body = try { conn.inputStream.bufferedReader().readText() } finally { conn.disconnect() }

        val root = JSONObject(body)
        // A missing "code" field defaults to 0 and is rejected.
        if (root.optInt("code", 0) != 200) return@withContext null

        val data = root.optJSONObject("data") ?: return@withContext null

        val latestVersionCodeStr = data.optString("app_latest_version_code", "")
        val latestVersionName = data.optString("app_latest_version_name", "")
        val downloadUrl = data.optString("app_download_url", "")
        // Only "true" in any letter case counts; "1" or a missing field gives false.
        val forceUpdate = data.optString("app_force_update", "false").equals("true", ignoreCase = true)

        // "42" parses to 42; "4.2" or an empty string ends with null.
        val latestVersionCode = latestVersionCodeStr.toIntOrNull() ?: return@withContext null
        if (latestVersionName.isBlank() || downloadUrl.isBlank()) return@withContext null

        // Equal numbers mean no update: local 41 against server 42 returns info, while 42 against
        // 42 returns null.
        if (localVersionCode < latestVersionCode) {
            AppUpdateInfo(
                latestCode = latestVersionCode,
                latestName = latestVersionName,
                downloadUrl = downloadUrl,
                forceUpdate = forceUpdate
            )
        } else {
            null
        }
    } catch (e: Exception) {
        // The catch covers a missing package, network errors and malformed JSON.
        Log.e("AppUpdate", "❌ 检查版本更新异常: ${e.message}", e)
        null
    }
}
