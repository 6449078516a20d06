/*
 * Process-wide singleton keeping each device id's add time in milliseconds; callers record, sync
 * or remove times, then ask how many whole seconds remain of a 120-second wait.
 */
package com.jalmevo.usermanager.ui.screens

import java.util.concurrent.ConcurrentHashMap

/**
 * 进程内缓存：记录设备添加时间（毫秒时间戳），用于计算添加后 2 分钟内的剩余等待时间。
 */
object DeviceAddTimeStore {

    private val map = ConcurrentHashMap<Int, Long>()

    fun markAdded(deviceId: Int, timeMs: Long = System.currentTimeMillis()) {
        map[deviceId] = timeMs
    }

    /** 用 (deviceId, addTimeMs) 同步到缓存，忽略非正的时间戳 */
    fun syncFrom(entries: Collection<Pair<Int, Long>>) {
        entries.forEach { (id, t) ->
            if (t > 0) map[id] = t
        }
    }

    fun markRemoved(deviceId: Int) {
        map.remove(deviceId)
    }

    /**
     * 添加后 2 分钟内的剩余秒数（向上取整）。
     * @return 还需等待的秒数，为 0 表示已无需等待或没有记录。
     */
    fun remainingSeconds(deviceId: Int): Int {
        val added = map[deviceId] ?: return 0
        val elapsed = System.currentTimeMillis() - added
        if (elapsed >= 120000L) return 0
        // Rounds up to whole seconds, so with 500 ms elapsed, (120000 - 500 + 999) / 1000 gives
        // 120.
        return ((120000L - elapsed + 999) / 1000).toInt()
    }
}
