package com.tellelix.server

import android.content.Context
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun modeSelectorSwitchesToUsbAndSavesIt() {
        Robolectric.buildActivity(NotificationActivity::class.java).setup()
        compose.onNodeWithText("当前版本：1.0").assertExists()
        compose.onNodeWithText("服务未运行").assertExists()
        compose.onAllNodes(isSelectable())[1].performClick()
        compose.waitForIdle()
        compose.onNodeWithText("USB设备").assertExists()
        assertEquals("USB", app.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("connection_mode", null))
    }
}
