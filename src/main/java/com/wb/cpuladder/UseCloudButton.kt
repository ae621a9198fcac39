/*
 * Renders a text button that adopts the given pet `old`. A tap clears cloudRestore, makes old the
 * current pet in state and local storage, and uploads it in the background.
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@Composable
fun UseCloudButton(
    old: Pet,
    ctx: android.content.Context,
    scope: kotlinx.coroutines.CoroutineScope,
    cloudRestore: MutableState<Pet?>,
    pet: MutableState<Pet?>,
    toast: MutableState<String>
) {
    Text("用云端的", modifier = Modifier.clip(RoundedCornerShape(8.dp))
        .clickable { cloudRestore.value = null; pet.value = old; PetStore.save(ctx, old)
            // The upload also records the returned cloud version locally.
            scope.launch { savePetToCloudAction(old, ctx) }
            toast.value = "已改用云端「${old.name}」"
        }.padding(horizontal = 12.dp, vertical = 8.dp),
        color = C_Blue, fontSize = 14.sp, fontWeight = FontWeight.Bold)
}
