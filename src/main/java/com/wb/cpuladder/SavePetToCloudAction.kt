/*
 * Saves the pet to Cloud, then records the reread cloud version only when it is positive.
 */
package com.wb.cpuladder

suspend fun savePetToCloudAction(old: Pet, ctx: android.content.Context) {
    Cloud.savePet(old)
    val fresh = Cloud.myPetWithVer().getOrNull()?.second
    if (fresh != null && fresh > 0) PetStore.markCloudVer(ctx, fresh)
}
