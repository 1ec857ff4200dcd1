/*
 * Renders the home screen of saved secret names: a title bar, a search field whose text is owned
 * by the caller and reported back through onQueryChange, an optional prompt to import a public
 * key, and either an empty message or a grid of rows. The screen holds no state of its own beyond
 * remembered callbacks; every action goes out through the lambdas it is given. Each grid row binds
 * the generic callbacks to one secret's name, and the QR action also builds a server URL from the
 * base URL, the encoded name and the API key. The add button appears only while hasPublicKey is
 * true.
 */
package ad.pky.app.shadowauth.ui.screens

import ad.pky.app.shadowauth.data.SecretSummary
import ad.pky.app.shadowauth.ui.components.NeuButton
import ad.pky.app.shadowauth.ui.components.NeuSurface
import ad.pky.app.shadowauth.ui.theme.BrandAccent
import ad.pky.app.shadowauth.ui.theme.StatusWarn
import ad.pky.app.shadowauth.ui.theme.TextMuted
import ad.pky.app.shadowauth.ui.theme.TextPrimary
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URLEncoder

/**
 * Home: a brand row (shadowauth + settings), then the search field seated in its own row
 * beneath it. Tapping a key row copies it; per-row shortcuts are QR, edit and delete.
 * Width adapts: 1 column on phones, 2 on portrait tablets, and 3 on landscape tablets.
 */
@Composable
fun HomeScreen(
    query: String,
    secrets: List<SecretSummary>,
    hasPublicKey: Boolean,
    serverBaseUrl: String,
    apiKey: String,
    onQueryChange: (String) -> Unit,
    onCopy: (String) -> Unit,
    onEdit: (String) -> Unit,
    onDelete: (String) -> Unit,
    onShowQr: (String, String) -> Unit,
    onAdd: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    // The Box lets the add button overlay the Column's content.
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().animateContentSize().padding(20.dp)) {
            // Brand row: brand text + settings IconButton.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "shadowauth",
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                    color = BrandAccent,
                    modifier = Modifier.weight(1f),
                )
                IconButton(onClick = onOpenSettings) {
                    Icon(Icons.Filled.Settings, contentDescription = "Settings", tint = TextPrimary)
                }
            }
            // SpacerH adds fixed vertical gaps because the Column has no spacedBy arrangement.
            SpacerH(14)

            // Search gets its own whole row.
            NeuSurface(Modifier.fillMaxWidth()) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A null content description marks the search icon as decorative, so
                    // accessibility services skip it.
                    Icon(Icons.Filled.Search, null, tint = TextMuted)
                    NeuTextField(query, onQueryChange, Modifier.weight(1f).padding(start = 8.dp), placeholder = "Search keys…", singleLine = true)
                }
            }
            SpacerH(16)

            // This banner reuses onOpenSettings, so it and the gear icon lead to the same place.
            if (!hasPublicKey) {
                NeuSurface(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp)) {
                        Text("Public key not imported", style = MaterialTheme.typography.titleMedium, color = TextPrimary)
                        Text(
                            "Connect shadowauth.server in Settings so the list matches secrets in your vault.",
                            style = MaterialTheme.typography.bodyMedium, color = TextMuted, modifier = Modifier.padding(top = 4.dp),
                        )
                        NeuButton(onClick = onOpenSettings, modifier = Modifier.padding(top = 12.dp), accentGlow = true) {
                            Text("Open Settings", Modifier.padding(horizontal = 10.dp, vertical = 8.dp))
                        }
                    }
                }
                SpacerH(16)
            }

            // The message depends only on the query text. A whitespace-only query such as "  "
            // counts as blank and shows the no-secrets message rather than no matches.
            if (secrets.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        if (query.isBlank()) "No secrets stored yet." else "No matches.",
                        color = TextMuted,
                    )
                }
            } else {
                val cfg = LocalConfiguration.current
                // Smallest width ≥ 600dp ≈ a tablet; landscape tablets get 3 columns.
                val isTablet = cfg.smallestScreenWidthDp >= 600
                // Worked cases: a phone with smallestScreenWidthDp 411 gets 1 column. A tablet
                // with smallest width 800 at 1280x800 gets 3 columns, and the same tablet at
                // 800x1280 gets 2.
                val columns = when {
                    !isTablet -> 1
                    cfg.screenWidthDp > cfg.screenHeightDp -> 3   // landscape tablet
                    else -> 2                                      // portrait tablet
                }
                // The 96dp bottom padding exceeds the add button's footprint of 64dp plus 24dp
                // padding, which is 88dp. This lets the last row scroll clear of the button.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(columns),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 96.dp),   // clear the FAB
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The name is the item key, so names must be unique within the list. The grid
                    // uses the key to keep each item's state across reorders and filtering.
                    items(secrets, key = { it.name }) { secret ->
                        val onCopyRow = remember(onCopy, secret) { { onCopy(secret.name) } }
                        // Each row's lambdas are remembered per secret and inputs, so unchanged
                        // rows get the same instances and SecretRow can skip recomposition. This
                        // one also rebuilds its URL if the base URL or API key changes.
                        val onQrRow = remember(secret, serverBaseUrl, apiKey, onShowQr) {
                            {
                                // URLEncoder applies form encoding, which turns spaces into '+',
                                // so '+' is swapped for %20 to suit a path segment. For example,
                                // "my key" becomes "my+key" and then "my%20key". A literal '+' in
                                // a name was already encoded as %2B, so the swap leaves it alone.
                                val url = "$serverBaseUrl/api/secrets/${
                                    URLEncoder.encode(secret.name, "UTF-8").replace("+", "%20")
                                }?api_key=$apiKey"
                                onShowQr(secret.name, url)
                            }
                        }
                        val onEditRow = remember(onEdit, secret) { { onEdit(secret.name) } }
                        val onDeleteRow = remember(onDelete, secret) { { onDelete(secret.name) } }
                        SecretRow(secret, onCopyRow, onQrRow, onEditRow, onDeleteRow)
                    }
                }
            }
        }

        // Declared after the Column inside the Box, so it draws above the grid and stays pinned
        // while the list scrolls.
        // Adding needs the public key to encrypt with, so the button shows only once one is set.
        if (hasPublicKey) NeuButton(
            onClick = onAdd,
            modifier = Modifier.align(Alignment.BottomEnd).padding(24.dp).size(64.dp),
        ) {
            // The fillMaxSize, wrapContentSize and size chain centres a 26dp icon inside the 64dp
            // button.
            Icon(Icons.Filled.Add, "Add secret", tint = BrandAccent, modifier = Modifier.fillMaxSize().wrapContentSize().size(26.dp))
        }
    }
}

/**
 * SecretRow draws one secret as a full-width button whose click copies the secret. The three
 * trailing icon buttons handle their own taps, so tapping them runs QR, edit or delete instead of
 * copy.
 */
@Composable
private fun SecretRow(
    secret: SecretSummary,
    onCopy: () -> Unit,
    onShowQr: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    // The key name IS the copy tap target (tap anywhere on the row but a shortcut icon). The only
    // shortcuts are QR, edit, and delete.
    NeuButton(onClick = onCopy, modifier = Modifier.fillMaxWidth(), accentGlow = true) {
        // The weighted Column takes all width left over by the fixed-size icons, so a long name is
        // cut to one line with an ellipsis instead of pushing the icons off the row.
        Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(secret.name, fontSize = 16.sp, fontWeight = FontWeight.Medium, color = TextPrimary,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text("tap to copy", fontSize = 12.sp, color = TextMuted)
            }
            // This copy icon is a plain Icon, not a button, so a tap on it reaches the surrounding
            // button and copies the secret.
            Icon(Icons.Filled.ContentCopy, "Copy", tint = BrandAccent, modifier = Modifier.size(20.dp))
            IconButton(onClick = onShowQr) {
                Icon(Icons.Filled.QrCode2, contentDescription = "QR", tint = TextPrimary)
            }
            IconButton(onClick = onEdit) {
                Icon(Icons.Filled.Edit, contentDescription = "Edit", tint = TextPrimary)
            }
            IconButton(onClick = onDelete) {
                // Delete uses the warning tint to set it apart from the other actions.
                Icon(Icons.Filled.Delete, contentDescription = "Delete", tint = StatusWarn)
            }
        }
    }
}

/**
 * SpacerH sets only a height, so inside a Column it adds that many dp of vertical gap and takes up
 * no width.
 */
@Composable
internal fun SpacerH(dp: Int) {
    Box(Modifier.height(dp.dp))
}
