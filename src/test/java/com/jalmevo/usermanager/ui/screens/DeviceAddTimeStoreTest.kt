/*
 * Checks DeviceAddTimeStore.remainingSeconds after mark, sync and remove calls, using times
 * relative to now.
 */
package com.jalmevo.usermanager.ui.screens

import com.jalmevo.usermanager.ui.screens.DeviceAddTimeStore.remainingSeconds
import org.junit.Assert.assertEquals
import org.junit.Test

class DeviceAddTimeStoreTest {

    @Test
    fun remainingSecondsWithinTwoMinutesRoundedUp() {
        val now = System.currentTimeMillis()
        DeviceAddTimeStore.markAdded(1)
        DeviceAddTimeStore.markAdded(3, now - 120000)
        // Id 1, synced with 0L, must keep its fresh mark of 120. Id 2, added 60.5 s ago, has 59.5
        // s left, which rounds up to 60.
        DeviceAddTimeStore.syncFrom(listOf(1 to 0L, 2 to now - 60500))
        assertEquals(120, remainingSeconds(1))
        assertEquals(60, remainingSeconds(2))
        // Id 3 is at least 120 s old, so it has expired.
        assertEquals(0, remainingSeconds(3))
        assertEquals(0, remainingSeconds(404))
        DeviceAddTimeStore.markRemoved(1)
        assertEquals(0, remainingSeconds(1))
    }
}
