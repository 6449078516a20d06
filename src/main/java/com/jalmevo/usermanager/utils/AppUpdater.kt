/*
 * Downloads an update APK over HTTP into one fixed file and hands it to the system installer.
 * downloadApk runs on the IO dispatcher, overwrites the file from getUpdateApkFile, reports
 * percent progress and returns the file or null. installApk then opens that file through a
 * FileProvider content URI. isNetworkAvailable is a separate check that returns false instead of
 * throwing.
 */
package com.jalmevo.usermanager.utils

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Environment
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// APK文件名
private const val APK_FILE_NAME = "jalmevo_update.apk"

private const val FILE_PROVIDER_AUTH = "com.jalmevo.usermanager.fileprovider"

/**
 * 检查网络可用
 */
fun isNetworkAvailable(context: Context): Boolean {
    return try {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    } catch (e: Exception) {
        Log.e("AppUpdater", "检查网络异常: ${e.message}", e)
        false
    }
}

/**
 * 获取APK文件路径
 */
fun getUpdateApkFile(context: Context): File {
    // Falls back to internal app storage when getExternalFilesDir returns null.
    val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        ?: context.filesDir
    return File(dir, APK_FILE_NAME)
}

/**
 * 下载APK文件（在IO线程执行）
 * @param url 下载地址
 * @param onProgress 进度回调 0-100
 * @return 下载成功返回File，失败返回null
 */
suspend fun downloadApk(
    context: Context,
    url: String,
    onProgress: (Int) -> Unit
): File? = withContext(Dispatchers.IO) {
    var conn: HttpURLConnection? = null
    var output: FileOutputStream? = null
    try {
        val file = getUpdateApkFile(context)
        file.parentFile?.mkdirs()
        // 如果已存在先删除
        if (file.exists()) file.delete()

        val c = URL(url).openConnection() as HttpURLConnection
        conn = c
        c.requestMethod = "GET"
        c.connectTimeout = 15000
        c.readTimeout = 30000
        c.instanceFollowRedirects = true

        val code = c.responseCode
        if (code != HttpURLConnection.HTTP_OK) {
            Log.e("AppUpdater", "下载APK HTTP错误: $code")
            return@withContext null
        }

        // An unknown length (-1) or zero becomes -1, which turns off progress callbacks while the
        // loop still copies the whole body.
        val total = c.contentLength.toLong().let { if (it > 0) it else -1L }
        val input = c.inputStream
        output = FileOutputStream(file)
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var downloaded = 0L
        var len: Int

        while (true) {
            len = input.read(buffer)
            if (len == -1) break
            output.write(buffer, 0, len)
            downloaded += len
            if (total > 0) {
                // For example, 5,000 of 20,000 bytes gives 25, and coerceIn keeps the value within
                // 0..100 if more bytes arrive than were announced.
                val pct = (downloaded * 100 / total).toInt()
                onProgress(pct.coerceIn(0, 100))
            }
        }

        input.close()
        output.flush()
        output.close()
        c.disconnect()

        if (file.exists() && file.length() > 0) {
            Log.d("AppUpdater", "✅ APK下载完成: ${file.absolutePath} (${file.length()} bytes)")
            file
        } else {
            Log.e("AppUpdater", "❌ APK下载后文件为空")
            null
        }
    } catch (e: Exception) {
        Log.e("AppUpdater", "❌ 下载APK异常: ${e.message}", e)
        null
    } finally {
        // Closing here also covers the early-return and exception paths, and errors from these
        // repeated closes are swallowed.
        try { output?.close(); conn?.disconnect() } catch (_: Exception) {}
    }
}

/**
 * 安装APK
 */
fun installApk(context: Context, file: File) {
    try {
        if (!file.exists() || file.length() == 0L) {
            Log.e("AppUpdater", "安装文件不存在或为空: ${file.absolutePath}")
            return
        }

        // The authority must match a FileProvider declared for the app, otherwise getUriForFile
        // throws and the catch below logs it.
        val uri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTH, file)

        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        // The read grant lets the installer open the content URI, and NEW_TASK allows starting
        // from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        context.startActivity(intent)
        Log.d("AppUpdater", "🚀 已拉起系统安装器")
    } catch (e: Exception) {
        Log.e("AppUpdater", "❌ 拉起安装器失败: ${e.message}", e)
    }
}
