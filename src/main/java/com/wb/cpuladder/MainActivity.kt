/*
 * Starts the app. It initialises the cloud client, loads the ladder database into a state holder
 * and passes the current value to AppScreen, which builds every page from it. A background IO job
 * syncs the data pack and loads a new database only when the installed version number went up.
 * AppScreen switches among three pages and always draws the pet layer after them, on top.
 */
package com.wb.cpuladder

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before anything else, so the cloud client is ready when the pet host and the
        // account screen first ask about sign-in.
        Cloud.init(this)
        val db = mutableStateOf(CpuDb.load(this))
        // 启动时后台检查数据包；装上了更新的版本就重新载入
        lifecycleScope.launch(Dispatchers.IO) {
            val before = RemoteData.localVersion(this@MainActivity)
            // The version is read before the sync, so a sync that leaves the number unchanged
            // skips the reload.
            if (RemoteData.checkAndSync(this@MainActivity) > before) {
                val fresh = CpuDb.load(this@MainActivity)
                // The state is written on the main thread, and the new value recomposes AppScreen
                // with the reloaded database.
                withContext(Dispatchers.Main) { db.value = fresh }
            }
        }
        setContent { MaterialTheme { AppScreen(db.value) } }
    }
}

enum class Page { LADDER, MINE, ACCOUNT }

/** 应用主界面：天梯榜（含显卡）、"我的"页、账号页，桌宠浮在最上层。 */
@Composable
fun AppScreen(db: CpuDb) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on db: after a data-pack reload, the chip, profile and pet host are rebuilt, and
    // LaunchedEffect(pets) runs the cloud sync again for the new host.
    val chip = remember(db) { detectChip(db) }
    val profile = remember(db) { detectProfile(ctx, db) }
    // Page, section, track and query are not keyed on db, so they keep their values through a
    // reload.
    var page by remember { mutableStateOf(Page.LADDER) }
    val section = remember { mutableStateOf(Section.X86) }
    val track = remember { mutableStateOf(Track.PROD) }
    val query = remember { mutableStateOf("") }
    val st = remember { AccountState() }
    val pets = remember(db) { PetHost(ctx, scope, db, chip, profile) }
    LaunchedEffect(pets) { pets.syncCloud(st) }

    Box(Modifier.fillMaxSize().background(C_Bg)) {
        when (page) {
            Page.LADDER -> LadderScreen(db, section, track, query, pets, { page = Page.MINE }, { page = Page.ACCOUNT })
            Page.MINE -> MyDeviceScreen(db, chip, profile, onOpenChip = { c ->
                section.value = if (c.isArm) Section.ARM else Section.X86
                track.value = if (c.isArm) Track.ARM else Track.PROD
                query.value = c.name
                page = Page.LADDER
            }, onBack = { page = Page.LADDER })
            Page.ACCOUNT -> AccountScreen(db, chip, profile, st, onSignedIn = { scope.launch { pets.syncCloud(st) } }, onClose = { page = Page.LADDER })
        }
        PetLayer(pets)
    }
}
