/*
 * Builds the single screen. The saved settings are loaded once, synchronously, and seed one piece
 * of Compose state per field, which the settings content edits and saves through the repository.
 * The service's running flag drives both the Start/Stop button and the settings content, so the
 * screen follows the service rather than the click. The button only asks the system to start or
 * stop EgressService; the flag changes later, when the service binds or is destroyed.
 */
package eu.talvetra.pivot

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import eu.talvetra.pivot.settings.SettingsRepository
import java.net.NetworkInterface

class MainActivity : ComponentActivity() {
    @OptIn(ExperimentalMaterial3Api::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val settingsRepo = SettingsRepository(this)
        val loaded = settingsRepo.load()
        val bindOptions =
            listOf(InterfaceOption("", "All interfaces")) +
                NetworkInterface.getNetworkInterfaces().toList().filter { it.isUp }.mapNotNull { ni ->
                    EgressService.interfaceAddress(ni)?.let { InterfaceOption(ni.name, "${ni.name} (${it.hostAddress})") }
                }
        val service = Intent(this, EgressService::class.java)
        setContent {
            MaterialTheme {
                Scaffold(topBar = { TopAppBar(title = { ComposableSingletonsMainActivityKt.lambda_1(currentComposer, 0) }) }) {
                    val egressRunning by EgressService.isRunning.collectAsState()
                    Column(Modifier.padding(it).verticalScroll(rememberScrollState())) {
                        // Each state is remembered from the loaded values, so recompositions keep
                        // the user's edits. The port is held as text, so the field can show input
                        // such as 70000 that never becomes a saved port.
                        EgressSettingsContent(
                            egressRunning = egressRunning,
                            scope = rememberCoroutineScope(),
                            settingsRepo = settingsRepo,
                            bindOptions = bindOptions,
                            egressPort = remember { mutableStateOf(loaded.egressPort.toString()) },
                            current = remember { mutableStateOf(loaded) },
                            egressBind = remember { mutableStateOf(loaded.egressBind) },
                            egressAuth = remember { mutableStateOf(loaded.egressAuth) },
                            egressUser = remember { mutableStateOf(loaded.egressUser) },
                            egressPass = remember { mutableStateOf(loaded.egressPass) },
                        )
                        // The button toggles on the service's flag rather than on a local click
                        // state, so a start that fails to bind leaves the button at Start.
                        Button(
                            onClick = { if (egressRunning) stopService(service) else startForegroundService(service) },
                            modifier = Modifier.padding(horizontal = 16.dp),
                        ) {
                            val label = if (egressRunning) ComposableSingletonsMainActivityKt.lambda_13 else ComposableSingletonsMainActivityKt.lambda_12
                            label(this, currentComposer, 0)
                        }
                    }
                }
            }
        }
    }
}
