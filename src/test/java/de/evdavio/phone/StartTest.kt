package de.evdavio.phone

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasText
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun loginFromStartOpensHomeAndStoresPlaylist() {
        Stub.updateChannel("current")
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Anmelden").performClick()
        compose.onNodeWithText("Bitte Server-URL, Benutzername und Passwort ausfüllen.").assertExists()
        compose.onNodeWithText("Server-URL").performTextInput(Stub.url())
        compose.onNodeWithText("Benutzername").performTextInput("demo")
        compose.onNodeWithText("Passwort").performTextInput("geheim")
        compose.onNodeWithText("Anmelden").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Tagesschau 24")).fetchSemanticsNodes().isNotEmpty() }
        val stored = runBlocking { app.container.repository.listAllPlaylists() }
        assertEquals(listOf("demo"), stored.map { it.xtreamUsername })
    }
}
