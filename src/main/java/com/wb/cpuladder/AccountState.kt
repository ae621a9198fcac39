/*
 * Holds account UI values as Compose state, so writes to them recompose any readers.
 */
package com.wb.cpuladder

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class AccountState {
    /**
     * Checked once when the state is created, not on later reads.
     */
    var signedIn by mutableStateOf(Cloud.isSignedIn())
    var myRig by mutableStateOf<Cloud.MyRig?>(null)
    var loading by mutableStateOf(false)
    var error by mutableStateOf("")
    var migrated by mutableStateOf(false)
}
