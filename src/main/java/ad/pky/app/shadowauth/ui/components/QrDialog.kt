/*
 * Shows a QR code in a dialog. qrBitmap encodes the text with ZXing at its minimum size, one pixel
 * per module, and QrDialog remembers that bitmap per content string. It scales the bitmap up to
 * 240dp without smoothing, under a title and above a Close button that calls onDismiss.
 */
package ad.pky.app.shadowauth.ui.components

import ad.pky.app.shadowauth.ui.theme.BrandAccent
import ad.pky.app.shadowauth.ui.theme.TextPrimary
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/** A dialog with [title] over a QR code that encodes [content]. */
@Composable
fun QrDialog(title: String, content: String, onDismiss: () -> Unit) {
    // Keyed on content, so the bitmap is rebuilt only when the encoded text changes, not on every
    // recomposition.
    val qr = remember(content) { qrBitmap(content).asImageBitmap() }
    Dialog(onDismissRequest = onDismiss) {
        NeuSurface {
            Column(Modifier.padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(title, color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // FilterQuality.None scales the tiny bitmap with nearest-neighbour sampling, so
                // module edges stay sharp enough to scan.
                Image(qr, "QR code", Modifier.padding(vertical = 16.dp).size(240.dp), filterQuality = FilterQuality.None)
                NeuButton(onClick = onDismiss) {
                    Text("Close", Modifier.padding(horizontal = 28.dp, vertical = 12.dp), color = BrandAccent)
                }
            }
        }
    }
}

/** Black modules on white, one pixel a module, with the quiet zone around them. */
private fun qrBitmap(content: String): Bitmap {
    // A requested size of 0 by 0 makes ZXing return the smallest matrix for the content, which
    // gives one pixel per module.
    val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 0, 0)
    // Pixels are filled in row order: index i maps to x = i % width and y = i / width. For
    // example, with width 29, i = 30 is module (1, 1).
    val pixels = IntArray(matrix.width * matrix.height) { i ->
        if (matrix.get(i % matrix.width, i / matrix.width)) android.graphics.Color.BLACK else android.graphics.Color.WHITE
    }
    return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
}
