/*
 * Draws the settings panel for an egress SOCKS5 proxy: the port, the bind interface, the
 * authentication mode and the credentials. The caller owns every MutableState. Each control first
 * writes its own state so the field shows the edit at once, then calls persistSettings. That
 * function applies a copy transform to the shared AppSettings state and saves the result in a
 * coroutine. While egressRunning is true, all inputs are disabled. BindInterfaceDropdown and
 * AuthOption are small building blocks that report user choices only through callbacks.
 */
package eu.talvetra.pivot

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import eu.talvetra.pivot.settings.AppSettings
import eu.talvetra.pivot.settings.SettingsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Stores nothing of its own: it reads and writes the passed-in states. It is an extension on
 * ColumnScope, so it must be called inside a Column.
 */
@Composable
internal fun ColumnScope.EgressSettingsContent(
    egressRunning: Boolean,
    scope: CoroutineScope,
    settingsRepo: SettingsRepository,
    bindOptions: List<InterfaceOption>,
    egressPort: MutableState<String>,
    current: MutableState<AppSettings>,
    egressBind: MutableState<String>,
    egressAuth: MutableState<Boolean>,
    egressUser: MutableState<String>,
    egressPass: MutableState<String>,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Egress SOCKS5 proxy", style = MaterialTheme.typography.titleMedium)
        // The field shows the filtered text even when it is not saved. For example, "8a0800"
        // filters to "80800", which is above 65535 and is not persisted. "0" and an empty field
        // are also shown without being persisted.
        OutlinedTextField(
            value = egressPort.value,
            onValueChange = { v ->
                // Keep at most five digits; only a valid port number is persisted.
                val filtered = v.filter { it.isDigit() }.take(5)
                egressPort.value = filtered
                filtered.toIntOrNull()?.let { p ->
                    if (p in 1..65535) persistSettings(scope, current, settingsRepo) { it.copy(egressPort = p) }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !egressRunning,
            label = { Text("Port") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
        )
        // The chosen option's id is saved unchanged, not its label.
        BindInterfaceDropdown(
            options = bindOptions,
            selectedId = egressBind.value,
            enabled = !egressRunning,
            onSelect = { id ->
                egressBind.value = id
                persistSettings(scope, current, settingsRepo) { it.copy(egressBind = id) }
            },
        )
        HorizontalDivider()
        Text("Authentication", style = MaterialTheme.typography.titleSmall)
        // selectableGroup lets accessibility services treat the two rows as one radio group.
        // Because one selected flag is the negation of the other, exactly one option is always
        // marked.
        Column(Modifier.selectableGroup()) {
            AuthOption(
                label = "None",
                selected = !egressAuth.value,
                enabled = !egressRunning,
                onClick = {
                    egressAuth.value = false
                    persistSettings(scope, current, settingsRepo) { it.copy(egressAuth = false) }
                },
            )
            AuthOption(
                label = "Username + password",
                selected = egressAuth.value,
                enabled = !egressRunning,
                onClick = {
                    egressAuth.value = true
                    persistSettings(scope, current, settingsRepo) { it.copy(egressAuth = true) }
                },
            )
        }
        // Choosing "None" only hides these fields. Its copy changes egressAuth alone, so the
        // username and password stay in memory and in the saved settings.
        if (egressAuth.value) {
            OutlinedTextField(
                value = egressUser.value,
                onValueChange = { u ->
                    egressUser.value = u
                    persistSettings(scope, current, settingsRepo) { it.copy(egressUser = u) }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !egressRunning,
                label = { Text("Username") },
                singleLine = true,
            )
            // Like the username, the password is saved on every keystroke. It is masked on screen
            // only.
            OutlinedTextField(
                value = egressPass.value,
                onValueChange = { s ->
                    egressPass.value = s
                    persistSettings(scope, current, settingsRepo) { it.copy(egressPass = s) }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !egressRunning,
                label = { Text("Password") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true,
            )
        }
    }
}

/**
 * id is the value stored in settings. label is the text shown in the dropdown.
 */
internal data class InterfaceOption(val id: String, val label: String)

internal fun persistSettings(
    scope: CoroutineScope,
    current: MutableState<AppSettings>,
    settingsRepo: SettingsRepository,
    transform: (AppSettings) -> AppSettings,
) {
    /**
     * The transform reads current.value at call time, so successive edits build on each other in
     * memory before any save finishes. The UI state changes synchronously, and the launched save
     * writes this exact snapshot.
     */
    val next = transform(current.value)
    current.value = next
    scope.launch { settingsRepo.save(next) }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun BindInterfaceDropdown(
    options: List<InterfaceOption>,
    selectedId: String,
    enabled: Boolean,
    onSelect: (String) -> Unit,
) {
    // remember keeps the open or closed state across recompositions. It is local to this dropdown.
    var expanded by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(expanded, { expanded = it }) {
        // If no option matches, the raw selectedId is shown. This covers, for example, a saved
        // interface that is no longer in the list.
        OutlinedTextField(
            value = options.firstOrNull { it.id == selectedId }?.label ?: selectedId,
            onValueChange = {},
            modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable, enabled).fillMaxWidth(),
            enabled = enabled,
            readOnly = true,
            label = { Text("Interface") },
        )
        // Dismissing the menu, for example by tapping outside it, closes it without calling
        // onSelect.
        ExposedDropdownMenu(expanded, { expanded = false }) {
            options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option.label) },
                    onClick = {
                        expanded = false
                        onSelect(option.id)
                    },
                )
            }
        }
    }
}

@Composable
internal fun AuthOption(
    label: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // The whole row is the click target and carries the RadioButton role, so the label text also
    // toggles the option.
    Row(
        Modifier
            .fillMaxWidth()
            .selectable(selected = selected, enabled = enabled, role = Role.RadioButton, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onClick is null, so the button takes no clicks of its own and the row's selectable
        // handles them.
        RadioButton(selected = selected, onClick = null, enabled = enabled)
        Text(label)
    }
}
