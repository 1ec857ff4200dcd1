/*
 * Draws the settings page as a stateless composable. It renders the Settings and server state
 * passed in and sends every change back through a callback, so edits appear only once the caller
 * passes back updated settings. Only the port text and the key paste boxes keep local state. The
 * private helpers below give each section, switch row, text field, button and hint the same
 * framing and colours.
 */
package ad.pky.app.shadowauth.ui.screens

import ad.pky.app.shadowauth.data.ApiKeyGen
import ad.pky.app.shadowauth.data.Settings
import ad.pky.app.shadowauth.ui.components.NeuButton
import ad.pky.app.shadowauth.ui.components.NeuSurface
import ad.pky.app.shadowauth.ui.theme.BrandAccent
import ad.pky.app.shadowauth.ui.theme.PureBlack
import ad.pky.app.shadowauth.ui.theme.TextMuted
import ad.pky.app.shadowauth.ui.theme.TextPrimary
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The caller must recompose this with fresh settings after each callback. Fields such as the API
 * key and passphrase show the settings value, not what was typed.
 */
@Composable
fun SettingsScreen(
    settings: Settings,
    serverRunning: Boolean,
    serverUrl: String,
    ignoringBattery: Boolean,
    onBack: () -> Unit,
    onApiKeyChange: (String) -> Unit,
    onApiKeyRegenerate: () -> Unit,
    onImportPublicKey: (String) -> Unit,
    onImportPrivateKey: (String) -> Unit,
    onPassphraseChange: (String) -> Unit,
    onServerToggle: (Boolean) -> Unit,
    onServerPortChange: (Int) -> Unit,
    onAutostartToggle: (Boolean) -> Unit,
    onRequestBatteryExemption: () -> Unit,
    onCopy: (label: String, text: String) -> Unit,
    onShareUrl: (String) -> Unit,
    onOpenUrl: (String) -> Unit,
    onShowQr: (title: String, content: String) -> Unit,
    onGithubLogin: () -> Unit,
    onGithubLogout: () -> Unit,
) {
    // verticalScroll comes before padding, so the padding scrolls with the content instead of
    // staying fixed around it.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { ComposableSingletonsSettingsScreen.backIcon() }
            Text("Settings", fontSize = 28.sp, fontWeight = FontWeight.Bold, color = BrandAccent)
        }
        SpacerH(14)

        Section {
            SwitchRow("Local API server", serverRunning, onServerToggle, title = true)
            SpacerH(8)
            Hint("Port")
            SpacerH(6)
            // Keyed on the stored port, so the text resets when the saved value changes. While the
            // user types, partial values such as "" or "0" stay local without being saved.
            var portText by remember(settings.serverPort) { mutableStateOf(settings.serverPort.toString()) }
            Field(portText, { text ->
                if (text.length <= 5 && text.all { it in '0'..'9' }) {
                    portText = text
                    text.toIntOrNull()?.takeIf { it in 1..65535 }?.let(onServerPortChange)
                }
            }, numeric = true)
            SpacerH(8)
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The weight lets the URL take the width the three icons leave and end in an
                // ellipsis when it is longer.
                Text(serverUrl, color = TextPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                IconButton(onClick = { onShareUrl(serverUrl) }) { ComposableSingletonsSettingsScreen.shareLinkIcon() }
                IconButton(onClick = { onShowQr("API server", serverUrl) }) { ComposableSingletonsSettingsScreen.showQrIcon() }
                IconButton(onClick = { onOpenUrl(serverUrl) }) {
                    Icon(Icons.Filled.OpenInBrowser, contentDescription = "Open in browser", tint = TextPrimary)
                }
            }
            SpacerH(8)
            SwitchRow("Start server on boot", settings.bootAutostart, onAutostartToggle)
            // The battery exemption button and its hint appear only while the app is not yet
            // exempt.
            if (!ignoringBattery) {
                SpacerH(8)
                NeuButton(onClick = onRequestBatteryExemption) {
                    Box(Modifier.padding(horizontal = 16.dp)) { ComposableSingletonsSettingsScreen.disableBatteryOptimizationText() }
                }
                SpacerH(6)
                Hint("Keeps the server running in the background.")
            }
        }
        SpacerH(16)

        Section("API key") {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Only text that ApiKeyGen.isValid accepts reaches onApiKeyChange. Because the
                // field shows settings.apiKey, a rejected keystroke leaves the text as it was.
                Field(settings.apiKey, { if (ApiKeyGen.isValid(it)) onApiKeyChange(it) }, Modifier.weight(1f))
                IconButton(onClick = { onCopy("API key", settings.apiKey) }) { ComposableSingletonsSettingsScreen.copyApiKeyIcon() }
                IconButton(onClick = onApiKeyRegenerate) { ComposableSingletonsSettingsScreen.regenerateApiKeyIcon() }
            }
            SpacerH(6)
            Hint("1-8 lowercase hex characters; sent as X-API-Key or ?api_key=")
        }
        SpacerH(16)

        Section("OpenPGP") {
            KeyImport(
                if (settings.hasPublicKey) "Public key: imported" else "Public key: not set",
                "Paste ASCII-armoured public key", "Import public key", onImportPublicKey,
            )
            SpacerH(16)
            KeyImport(
                if (settings.hasPrivateKey) "Private key: imported" else "Private key: not set",
                "Paste ASCII-armoured private key", "Import private key", onImportPrivateKey,
            )
            SpacerH(16)
            Field(settings.gpgPassphrase, onPassphraseChange, placeholder = "Private key passphrase", password = true)
        }
        SpacerH(16)

        Section("GitHub sync") {
            // A linked account shows its login and a log-out button; otherwise the hint and link
            // button appear.
            if (settings.hasGithub) {
                Text("@${settings.githubLogin}", color = TextPrimary, fontWeight = FontWeight.Medium)
                SpacerH(8)
                ActionButton("Log out", onGithubLogout)
            } else {
                Hint("Sync the encrypted vault to a private repository.")
                SpacerH(8)
                ActionButton("Link GitHub", onGithubLogin)
            }
        }
    }
}

@Composable
private fun Section(title: String? = null, content: @Composable ColumnScope.() -> Unit) {
    NeuSurface(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            if (title != null) {
                Text(title, style = MaterialTheme.typography.titleMedium, color = BrandAccent)
                SpacerH(10)
            }
            content()
        }
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit, title: Boolean = false) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            label,
            style = if (title) MaterialTheme.typography.titleMedium else MaterialTheme.typography.bodyLarge,
            color = if (title) BrandAccent else TextPrimary,
            modifier = Modifier.weight(1f),
        )
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(checkedThumbColor = PureBlack, checkedTrackColor = BrandAccent),
        )
    }
}

@Composable
private fun KeyImport(status: String, placeholder: String, buttonLabel: String, onImport: (String) -> Unit) {
    // Each KeyImport call keeps its own pasted text, so the public and private key boxes stay
    // apart.
    var text by remember { mutableStateOf("") }
    Text(status, color = TextPrimary)
    SpacerH(8)
    Field(text, { text = it }, placeholder = placeholder, singleLine = false)
    SpacerH(10)
    ActionButton(buttonLabel) {
        // Blank pastes are ignored, and the text is trimmed before import. The box is cleared
        // afterwards, so the pasted key does not stay on screen.
        if (text.isNotBlank()) {
            onImport(text.trim())
            text = ""
        }
    }
}

@Composable
private fun Field(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier.fillMaxWidth(),
    placeholder: String = "",
    singleLine: Boolean = true,
    password: Boolean = false,
    numeric: Boolean = false,
) {
    NeuSurface(modifier) {
        NeuTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = if (singleLine) 0.dp else 56.dp)
                .padding(horizontal = 16.dp, vertical = 16.dp),
            placeholder = placeholder,
            singleLine = singleLine,
            password = password,
            numeric = numeric,
        )
    }
}

@Composable
private fun ActionButton(label: String, onClick: () -> Unit) {
    NeuButton(onClick = onClick) {
        Text(label, Modifier.padding(horizontal = 16.dp, vertical = 10.dp), color = BrandAccent, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun Hint(text: String) {
    Text(text, style = MaterialTheme.typography.bodyMedium, color = TextMuted)
}
