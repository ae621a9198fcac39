/*
 * Registers the local device with the cloud and refreshes the device list, keeping deviceSyncing
 * true while this runs.
 */
package com.wb.cpuladder

import androidx.compose.runtime.MutableState

suspend fun registerDeviceAction(
    localDev: Devices.DeviceRec,
    ctx: android.content.Context,
    deviceSyncing: MutableState<Boolean>,
    devices: MutableState<List<Devices.DeviceRec>>
) {
    deviceSyncing.value = true
    // When signed out, clear the flag and leave the device list untouched.
    if (!Cloud.isSignedIn()) { deviceSyncing.value = false; return }
    Cloud.registerDevice(localDev.copy(isActive = true))
    // A failed fetch becomes an empty list, so the merge still uses local records.
    val cloudDevs = Cloud.myDevices().getOrNull() ?: emptyList()
    val merged = Devices.merge(Devices.loadLocal(ctx), cloudDevs, localDev)
    devices.value = merged; Devices.saveLocal(ctx, merged)
    deviceSyncing.value = false
}
