package app.norsalio

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun freshInstallShowsWelcome_storedSessionShowsDigest() {
        StandIn.server
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("Load sign-in options…")
        }
        StandIn.signedIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("Play all")
            rule.onNodeWithText("Briefing").assertExists()
        }
    }
}
