/*
 * Renders a borderless text input whose text is held by the caller, which receives every edit
 * through onValueChange and passes the new value back in. The flags choose a masking
 * transformation and a keyboard type, and the decoration box draws a muted placeholder beneath the
 * entered text.
 */
package ad.pky.app.shadowauth.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.sp
import ad.pky.app.shadowauth.ui.theme.BrandAccent
import ad.pky.app.shadowauth.ui.theme.TextMuted
import ad.pky.app.shadowauth.ui.theme.TextPrimary

/**
 * Champ de texte sans bordure, basé sur BasicTextField.
 * Affiche le placeholder tant que la valeur est vide.
 */
@Composable
fun NeuTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    singleLine: Boolean = true,
    password: Boolean = false,
    numeric: Boolean = false
) {
    // The placeholder below uses the same 15 sp size, so the hint and the typed text line up.
    val textStyle = TextStyle(color = TextPrimary, fontSize = 15.sp)
    // Masking changes only what is shown, so value and onValueChange still carry the plain text.
    val visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None
    // numeric only requests a number keyboard and does not filter typed or pasted characters.
    val keyboardOptions = if (numeric) KeyboardOptions(keyboardType = KeyboardType.Number) else KeyboardOptions.Default

    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        textStyle = textStyle,
        singleLine = singleLine,
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        cursorBrush = SolidColor(BrandAccent),
        decorationBox = { innerTextField ->
            Box(contentAlignment = Alignment.TopStart) {
                // The hint disappears once value holds one character, and an empty placeholder
                // draws nothing.
                if (value.isEmpty() && placeholder.isNotEmpty()) {
                    Text(
                        text = placeholder,
                        color = TextMuted,
                        fontSize = 15.sp
                    )
                }
                // Drawn after the placeholder, so the text and cursor sit on top of it in the same
                // Box.
                innerTextField()
            }
        }
    )
}
