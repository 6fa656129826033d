package com.ixletor.vstb7.player.offline.model

/**
 * Enum Class to set the specific Download Requirements
 *
 * @property NETWORK Downloads only when network connected
 * @property NETWORK_UNMETERED Downloads when unMetered  network is connected
 * @property DEVICE_IDLE Downloads when device is in doze (idle state)
 * @property DEVICE_CHARGING Downloads when device is in a charging state
 * @property DEVICE_STORAGE_NOT_LOW Downloads when device storage is not low
 */

enum class DownloadRequirements {
    /**
     * DownloadProperties uses only this constant when no requirements are passed.
     */
    NETWORK,
    NETWORK_UNMETERED,
    DEVICE_IDLE,
    DEVICE_CHARGING,
    DEVICE_STORAGE_NOT_LOW,
}
