package com.wb.cpuladder

import com.wb.cpuladder.stubs.CloudStub
import org.junit.rules.ExternalResource

/** One cloud stand-in on 127.0.0.1 for the whole run; the app is pointed at it before any activity starts. */
object TestEnv {
    val stub: CloudStub by lazy { CloudStub().start().also { System.setProperty("cpuladder.base", it.base) } }
}

/** Rule (order 0, before the compose rule) that starts the stand-in and resets its data pack. */
class StubRule : ExternalResource() {
    val stub get() = TestEnv.stub
    override fun before() { stub.pack = null; stub.packVersion = 0 }
}
