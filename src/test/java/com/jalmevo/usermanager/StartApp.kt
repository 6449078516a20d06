/*
 * Runs the app once against an UpdateServer built from the system properties apk, code, name and
 * force. It clicks install on any dialog, then prints the dialog, the installer intent, the window
 * title and the size of the downloaded file.
 */
package com.jalmevo.usermanager

import UpdateServer
import android.app.AlertDialog.BUTTON_NEGATIVE
import android.app.AlertDialog.BUTTON_POSITIVE
import com.jalmevo.usermanager.utils.getUpdateApkFile
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * 启动命令，不是测试：在 Robolectric（Android 宿主的替身）下启动应用。
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        // A missing property becomes an empty string.
        val p = { key: String -> System.getProperty(key, "") }
        UpdateServer(File(p("apk")), p("code"), p("name"), p("force")).use { server ->
            val activity = startApp(server)
            // If no dialog appears within the default ten seconds, the run ends with a message.
            val dialog = idleUntil { ShadowAlertDialog.getLatestAlertDialog() } ?: return println("没有弹窗：已是最新版本")
            println("弹窗: ${shadowOf(dialog).title}")
            println("按钮: ${dialog.getButton(BUTTON_POSITIVE).text} ${dialog.getButton(BUTTON_NEGATIVE).text}")
            dialog.getButton(BUTTON_POSITIVE).performClick()
            // The download gets up to a minute, and on timeout intent is null, which the next line
            // prints as null.
            val intent = idleUntil(60000) { shadowOf(context).nextStartedActivity }
            println("安装器: ${intent?.action} ${intent?.data} ${intent?.type}")
            println("标题: ${activity.title}")
            println("文件: ${getUpdateApkFile(context).length()} bytes")
        }
    }
}
