/*
 * Shows a bottom sheet for entering a secret's key name and value, both to create a new entry and
 * to update an existing one. A non-null editingName switches to edit mode: the title and button
 * text change, and the name field is pre-filled and locked. Both fields live in local Compose
 * state. The sheet reports back only through onSave, which gets the trimmed name and the raw value
 * when both fields are non-blank, and through onDismiss, which is forwarded from the sheet's
 * dismiss request.
 */
package ad.pky.app.shadowauth.ui.screens

import ad.pky.app.shadowauth.ui.components.NeuButton
import ad.pky.app.shadowauth.ui.components.NeuSurface
import ad.pky.app.shadowauth.ui.theme.BrandAccent
import ad.pky.app.shadowauth.ui.theme.PureBlack
import ad.pky.app.shadowauth.ui.theme.TextMuted
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddEditSheet(
    editingName: String?,
    onDismiss: () -> Unit,
    onSave: (name: String, value: String) -> Unit,
) {
    // Skipping the partially expanded state makes the sheet open straight to full height, with no
    // half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The name is seeded from editingName only on first composition. Because remember has no key,
    // a later change to editingName while the sheet stays shown does not reset the field.
    var name by remember { mutableStateOf(editingName ?: "") }
    // The value always starts empty, even when editing, so an update has to supply the whole value
    // again.
    var value by remember { mutableStateOf("") }
    val isEditing = editingName != null

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = PureBlack,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
        ) {
            Text(
                text = if (isEditing) "Edit secret" else "New secret",
                color = BrandAccent,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )

            Box(Modifier.height(16.dp))

            Text("Key name", color = TextMuted, fontSize = 13.sp)
            Box(Modifier.height(6.dp))
            NeuSurface(Modifier.fillMaxWidth()) {
                // In edit mode every keystroke is dropped, which keeps name equal to editingName
                // so the update targets the same key.
                NeuTextField(
                    value = name,
                    onValueChange = { if (!isEditing) name = it },
                    placeholder = "e.g. OPENAI_API_KEY",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 16.dp),
                )
            }

            Box(Modifier.height(16.dp))

            Text("Value", color = TextMuted, fontSize = 13.sp)
            Box(Modifier.height(6.dp))
            NeuSurface(Modifier.fillMaxWidth()) {
                NeuTextField(
                    value = value,
                    onValueChange = { value = it },
                    placeholder = "Secret value (will be encrypted)",
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 56.dp)
                        .padding(horizontal = 16.dp, vertical = 16.dp),
                    singleLine = false,
                )
            }

            Box(Modifier.height(24.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
            ) {
                // A tap with either field blank does nothing and shows no message. Only the name
                // is trimmed, so typing "  API_KEY " with value " abc" calls onSave("API_KEY", "
                // abc"). The sheet never hides itself here, which leaves closing after a save to
                // the caller.
                NeuButton(onClick = {
                    if (name.isNotBlank() && value.isNotBlank()) {
                        onSave(name.trim(), value)
                    }
                }) {
                    Text(
                        if (isEditing) "Update" else "Save",
                        modifier = Modifier.padding(horizontal = 28.dp, vertical = 14.dp),
                        color = BrandAccent,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }

            Box(Modifier.height(12.dp))
        }
    }
}
