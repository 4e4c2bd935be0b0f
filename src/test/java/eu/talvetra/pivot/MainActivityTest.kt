/*
 * Drives MainActivity under Robolectric through its Compose UI. One test edits settings and checks
 * what the repository reloads. Another starts the service from the button and relays a SOCKS5
 * connection through it. StartApp keeps the proxy running for a set time. type waits for each save
 * to land, and pressStart finishes the service start that Robolectric only records.
 */
@file:OptIn(ExperimentalTestApi::class)

package eu.talvetra.pivot

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runAndroidComposeUiTest
import eu.talvetra.pivot.settings.AppSettings
import eu.talvetra.pivot.settings.SettingsRepository
import eu.talvetra.pivot.socks.echoServer
import eu.talvetra.pivot.socks.socksConnect
import java.net.ConnectException
import java.net.ServerSocket
import java.net.Socket
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

private val repo get() = SettingsRepository(RuntimeEnvironment.getApplication())

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun editsOnTheScreenAreWhatTheRepositoryLoads() =
        runAndroidComposeUiTest<MainActivity> {
            // 8080 is saved despite the trailing letter.
            type("Port", "8080a") { repo.load().egressPort == 8080 }
            onNodeWithText("Port").assertTextContains("8080")
            // 70000 is shown but not saved; the later checks still expect port 8080.
            type("Port", "70000")
            onNodeWithText("Port").assertTextContains("70000")
            onNodeWithText("Username + password").performClick()
            type("Username", "alice")
            type("Password", "secret") { repo.load() == AppSettings(8080, "", true, "alice", "secret") }
            // Switching back to None hides the credential fields but keeps the stored username and
            // password, as the last check expects.
            onNodeWithText("None").performClick()
            onNodeWithText("Username").assertDoesNotExist()
            onNodeWithText("Interface").performClick()
            onNodeWithText("lo (127.0.0.1)").performClick()
            waitUntil { repo.load() == AppSettings(8080, "lo", false, "alice", "secret") }
        }

    @Test
    fun startServesSocksClientsAndStopClosesThePort() =
        runAndroidComposeUiTest<MainActivity> {
            // Binding port 0 and closing at once yields a port that is free for the proxy.
            val port = ServerSocket(0).use { it.localPort }
            type("Port", "$port") { repo.load().egressPort == port }
            val service = pressStart()
            onNodeWithText("Port").assertIsNotEnabled()
            onNodeWithText("Interface").assertIsNotEnabled()
            onNodeWithText("None").assertIsNotEnabled()
            echoServer().use { echo -> socksConnect(port, "127.0.0.1", echo.localPort).close() }
            // In Robolectric, Stop only records a stop request. destroy runs onDestroy, which
            // clears the flag; that re-enables the fields and relabels the button as Start.
            onNodeWithText("Stop").performClick()
            assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).nextStoppedService)
            service.destroy()
            onNodeWithText("Port").assertIsEnabled()
            onNodeWithText("Start").assertExists()
            assertThrows(ConnectException::class.java) { Socket("127.0.0.1", port) }
        }
}

/**
 * The app's start, in its host Robolectric; surefire's default run leaves it out:
 * `mvn -q test -Dtest=StartApp [-Dport=1080] [-Duser=… -Dpass=…] [-Dseconds=60]`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun run() =
        runAndroidComposeUiTest<MainActivity> {
            System.getProperty("port")?.let { type("Port", it) { repo.load().egressPort.toString() == it } }
            val pass = System.getProperty("pass")
            // Credentials are applied only when both user and pass are given.
            System.getProperty("user")?.takeIf { pass != null }?.let {
                onNodeWithText("Username + password").performClick()
                type("Username", it)
                type("Password", pass) { repo.load().egressPass == pass }
            }
            val service = pressStart()
            val settings = repo.load()
            // A failed bind stops the service and leaves the flag false, which fails this check.
            check(EgressService.isRunning.value) { "The proxy can't listen on port ${settings.egressPort}" }
            println("SOCKS5 proxy on ${settings.egressBind.ifEmpty { "all interfaces" }}, port ${settings.egressPort}")
            // The proxy serves other clients during this sleep; seconds defaults to 60.
            Thread.sleep(System.getProperty("seconds", "60").toLong() * 1000)
            onNodeWithText("Stop").performClick()
            service.destroy()
        }
}

private fun ComposeUiTest.type(
    label: String,
    text: String,
    saved: () -> Boolean = { true },
) {
    onNodeWithText(label).performTextReplacement(text)
    // Saves are asynchronous, so the caller's predicate on reloaded settings is polled until it
    // holds. The default predicate accepts at once.
    waitUntil(condition = saved)
}

/** Presses Start, then does the Android system's part: creating and starting the service. */
private fun ComposeUiTest.pressStart() =
    onNodeWithText("Start").performClick().let {
        // The click's startForegroundService is only recorded. Its intent is used to build the
        // service, which is then created and given a start command.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        Robolectric.buildService(EgressService::class.java, intent).create().startCommand(0, 1)
    }
