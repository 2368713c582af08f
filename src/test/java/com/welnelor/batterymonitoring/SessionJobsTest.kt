package com.welnelor.batterymonitoring

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.welnelor.batterymonitoring.stubs.StubServer
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    companion object {
        @JvmStatic
        @BeforeClass
        fun server() {
            StubServer.ensureRunning()
        }
    }

    @Test
    fun signInShowsTheAccountInTheTopBar() {
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Sign in")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("loginUsername").performTextInput("user")
        compose.onNodeWithTag("loginPassword").performTextInput("user-pass")
        compose.onNodeWithText("Sign in").performClick()
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("user · USER · ALG2")).fetchSemanticsNodes().isNotEmpty() }
    }
}
