/*
 * Robolectric tests of the update flow against a local UpdateServer. Each case first saves the
 * server URL through DataStoreManager, because the code under test reads the address from there.
 * The cases then check the parsed update info, the dialog, the downloaded bytes and progress, the
 * installer intent and network detection. use closes the server after each case.
 */
package com.jalmevo.usermanager

import UpdateServer
import android.app.AlertDialog
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import androidx.core.content.FileProvider
import com.jalmevo.usermanager.utils.*
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * Bytes 0..19999 wrap through every byte value, so a truncated or altered copy fails the byte
     * comparison in downloadSavesServedBytes.
     */
    private val apk = File.createTempFile("app", ".apk").apply { deleteOnExit(); writeBytes(ByteArray(20000) { it.toByte() }) }

    /**
     * Starts a server that answers with the given version fields and stores its URL plus path. It
     * then returns checkAppUpdate's result while the server is still open.
     */
    private fun check(code: String, name: String = "2.0", force: String = "false", path: String = "") =
        UpdateServer(apk, code, name, force).use { server ->
            runBlocking {
                DataStoreManager.saveServerUrl(context, server.url + path)
                checkAppUpdate(context)
            }
        }

    @Test
    fun startInstallsForcedUpdateAndShowsNothingForEqualVersion() {
        // With code 2 and force true, the dialog must not be cancelable and must have no negative
        // button. Clicking install must end in an installer intent carrying the app's FileProvider
        // URI.
        UpdateServer(apk, "2", "2.0", "true").use { server ->
            startApp(server)
            val dialog = idleUntil { ShadowAlertDialog.getLatestAlertDialog() }!!
            assertEquals("发现新版本 2.0", shadowOf(dialog).title)
            assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
            assertFalse(shadowOf(dialog).isCancelable)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            val intent = idleUntil { shadowOf(context).nextStartedActivity }!!
            val uri = FileProvider.getUriForFile(context, "com.jalmevo.usermanager.fileprovider", getUpdateApkFile(context))
            assertEquals(uri, intent.data)
        }
        // The reset makes the second run see only a dialog it creates itself, and code 1 must show
        // none within two seconds.
        ShadowAlertDialog.reset()
        UpdateServer(apk, "1", "1.0", "false").use { server ->
            startApp(server)
            assertNull(idleUntil(2000) { ShadowAlertDialog.getLatestAlertDialog() })
        }
    }

    @Test
    fun newerServerVersionGivesUpdate() {
        // The test expects the uppercase "TRUE" to count as a forced update.
        val info = check("2", force = "TRUE")!!
        assertEquals(2, info.latestCode)
        assertEquals("2.0", info.latestName)
        assertTrue(info.downloadUrl.endsWith("/app.apk"))
        assertTrue(info.forceUpdate)
        assertFalse(check("2")!!.forceUpdate)
    }

    @Test
    fun noUpdateForEqualOrInvalidVersionOrUnreachableServer() {
        assertNull(check("1"))
        // A non-numeric code, an empty name, a failing path and an empty server URL must each give
        // null.
        assertNull(check("abc"))
        assertNull(check("2", name = ""))
        assertNull(check("2", path = "/missing"))
        runBlocking {
            DataStoreManager.saveServerUrl(context, "")
            assertNull(checkAppUpdate(context))
        }
    }

    @Test
    fun networkAvailableOnlyWithInternet() {
        // The test expects false before connectNetwork adds the internet capability, and false
        // again once the default network is marked inactive.
        assertFalse(isNetworkAvailable(context))
        connectNetwork()
        assertTrue(isNetworkAvailable(context))
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(false)
        assertFalse(isNetworkAvailable(context))
    }

    @Test
    fun downloadSavesServedBytes() = UpdateServer(apk, "2", "2.0", "false").use { server ->
        val progress = mutableListOf<Int>()
        val file = runBlocking { downloadApk(context, "${server.url}/app.apk") { progress += it } }
        assertEquals(getUpdateApkFile(context), file)
        assertArrayEquals(apk.readBytes(), file!!.readBytes())
        // Only the last progress value is checked, and it must be 100.
        assertEquals(100, progress.last())
        assertNull(runBlocking { downloadApk(context, "${server.url}/missing") {} })
    }

    @Test
    fun installStartsSystemInstallerOnlyForExistingFile() {
        clearFileProviderCache()
        val file = getUpdateApkFile(context).apply { parentFile?.mkdirs(); writeBytes(apk.readBytes()) }
        installApk(context, file)
        val intent = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("com.jalmevo.usermanager.fileprovider", intent.data!!.authority)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        file.delete()
        // Once the file is deleted, installApk must start nothing.
        installApk(context, file)
        assertNull(shadowOf(context).nextStartedActivity)
    }
}
