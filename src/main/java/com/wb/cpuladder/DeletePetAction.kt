/*
 * Suspends while Cloud deletes the pet; no local state is touched.
 */
package com.wb.cpuladder

suspend fun deletePetAction() {
    Cloud.deletePet()
}
