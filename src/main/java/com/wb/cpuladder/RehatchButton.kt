/*
 * Renders the confirm-rehatch text button. A tap closes the confirmation and discards the current
 * pet locally. It also deletes the pet in the cloud when signed in, then shows a toast.
 */
package com.wb.cpuladder

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@Composable
fun RehatchButton(
    ctx: android.content.Context,
    scope: kotlinx.coroutines.CoroutineScope,
    confirmRehatch: MutableState<Boolean>,
    pet: MutableState<Pet?>,
    toast: MutableState<String>
) {
    Text("确认重孵", modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable {
        confirmRehatch.value = false
        // Local storage and state are cleared at once, before any cloud call, so the UI drops the
        // pet even if the later cloud deletion fails.
        PetStore.clear(ctx); pet.value = null
        // The cloud deletion runs in the caller's scope, so the click handler returns without
        // waiting for it.
        if (Cloud.isSignedIn()) scope.launch { deletePetAction() }
        toast.value = "已放弃旧桌宠，可以重新孵化了"
    }.padding(horizontal = 12.dp, vertical = 8.dp), color = C_Red, fontSize = 14.sp)
}
