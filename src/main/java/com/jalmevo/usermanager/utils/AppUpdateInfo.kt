/*
 * Holds the newer version's number, name, download link and mandatory flag.
 */
package com.jalmevo.usermanager.utils

data class AppUpdateInfo(
    val latestCode: Int,
    val latestName: String,
    val downloadUrl: String,
    val forceUpdate: Boolean
)
