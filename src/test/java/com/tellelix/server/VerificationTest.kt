package com.tellelix.server

import org.junit.Assert.assertEquals
import org.junit.Test

class VerificationTest {
    private val helper = NetworkHelper.getNetworkHelper()

    @Test
    fun theStandInRefusesEveryDevice() {
        withVerificationServer {
            assertEquals("设备不存在", helper.c5d9e3b7a2f1("00:11:22:33:44:55", "1", "beta1.0"))
            assertEquals("设备不存在", helper.c5d9e3b7a2f1("SN-0001", "2", "otgmini1.0"))
        }
    }

    @Test
    fun withTheServerDownTheCheckFails() {
        assertEquals("", helper.c5d9e3b7a2f1("00:11:22:33:44:55", "1", "beta1.0"))
    }
}
