/*
 * Test helpers that share the Robolectric application. connectNetwork and clearFileProviderCache
 * prepare the environment. startApp runs both and stores the server URL before it creates
 * MainActivity. idleUntil drives the main looper while it polls for a result.
 */
package com.jalmevo.usermanager

import UpdateServer
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.core.content.FileProvider
import com.jalmevo.usermanager.utils.DataStoreManager
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** 给设备一个可上网的当前网络 */
fun connectNetwork() {
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/** FileProvider 按 authority 缓存根目录，而 Robolectric 每个测试换一个数据目录 */
fun clearFileProviderCache() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

/** 联网并保存服务器地址后启动应用 */
fun startApp(server: UpdateServer): MainActivity {
    val context = RuntimeEnvironment.getApplication()
    connectNetwork()
    clearFileProviderCache()
    // The URL is saved before setupActivity, because onCreate starts the update check at once.
    runBlocking { DataStoreManager.saveServerUrl(context, server.url) }
    return Robolectric.setupActivity(MainActivity::class.java)
}

/** 反复处理主线程消息，直到 get 有值或超时 */
fun <T> idleUntil(timeoutMs: Long = 10000, get: () -> T?): T? {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Work posted to the main looper runs only when the looper is idled, so each pass idles
        // before calling get.
        shadowOf(Looper.getMainLooper()).idle()
        get()?.let { return it }
        if (System.currentTimeMillis() > end) return null
        // The pause lets work on other threads move forward before the next pass.
        Thread.sleep(20)
    }
}
