/*
 * Uploads the pet, then stores the cloud version read back, if positive.
 */
package com.wb.cpuladder

suspend fun syncPetToCloudAction(pet: Pet, ctx: android.content.Context) {
    Cloud.savePet(pet)
    val fresh = Cloud.myPetWithVer().getOrNull()?.second
    if (fresh != null && fresh > 0) PetStore.markCloudVer(ctx, fresh)
}
