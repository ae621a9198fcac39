package com.wb.cpuladder

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// List item showing the hardware square for the user's own rig.
internal class AccountScreenRigItem(private val st: AccountState, private val db: CpuDb) {
    @Composable
    fun invoke(item: LazyItemScope) {
        // The square is built from st.myRig, the user's own rig.
        SquareTab(st.myRig, db)
    }
}
