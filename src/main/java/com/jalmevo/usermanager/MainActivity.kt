/*
 * At launch, if isNetworkAvailable passes, checkAppUpdate runs in scope, and non-null info shows a
 * dialog whose positive button calls update. update downloads the APK, shows progress in the
 * window title, then passes the file to installApk. Both coroutines live in scope, which onDestroy
 * cancels.
 */
package com.jalmevo.usermanager

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import com.jalmevo.usermanager.utils.*
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * 启动页：网络可用时检查版本更新，有新版本则弹窗提示下载安装
 */
class MainActivity : Activity() {

    private val scope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!isNetworkAvailable(this)) return
        scope.launch {
            val info = checkAppUpdate(this@MainActivity) ?: return@launch
            val builder = AlertDialog.Builder(this@MainActivity)
                .setTitle("发现新版本 ${info.latestName}")
                .setPositiveButton("立即更新") { _, _ -> update(info) }
                // 强制更新时不可取消
                .setCancelable(!info.forceUpdate)
            // Only a non-forced update gets a dismiss button, so a forced one offers nothing but
            // install.
            if (!info.forceUpdate) builder.setNegativeButton("稍后再说", null)
            builder.show()
        }
    }

    private fun update(info: AppUpdateInfo) = scope.launch {
        val file = downloadApk(this@MainActivity, info.downloadUrl) { pct ->
            // 进度回调在IO线程，切回主线程显示
            runOnUiThread { title = "正在下载 $pct%" }
        }
        // A null file means the download failed, and this text replaces the last progress title.
        if (file == null) title = "下载失败" else installApk(this@MainActivity, file)
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
