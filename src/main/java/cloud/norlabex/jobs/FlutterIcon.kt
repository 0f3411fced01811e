package cloud.norlabex.jobs

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws the icon straight from its codepoint with the bundled Flutter
// MaterialIcons font. Unknown names fall back to "help_outline".
@Composable
fun FlutterIcon(name: String, contentDescription: String? = null, size: Dp = 24.dp,
                color: Color = LocalContentColor.current) {
    // Divide by the font scale so the glyph keeps the slot's size
    // whatever the user's font scale is.
    val fontSize = (size.value / LocalDensity.current.fontScale).sp
    // getValue throws if "help_outline" is itself missing from the map, so that entry must always
    // exist.
    val codepoint = FlutterIconCodepoints[name] ?: FlutterIconCodepoints.getValue("help_outline")
    // toChars yields a surrogate pair for codepoints above 0xFFFF, so the string may hold two
    // chars.
    val char = String(Character.toChars(codepoint))
    val family = FontFamily(Font(R.font.flutter_material_icons))
    // Clearing semantics keeps screen readers from reading the raw glyph; with a null description
    // the icon stays silent.
    Box(
        modifier = Modifier.size(size).clearAndSetSemantics { contentDescription?.let { this.contentDescription = it } },
        contentAlignment = Alignment.Center,
    ) {
        // Setting line height to the font size and dropping font padding keeps the text box no
        // taller than the glyph, so it centres in the slot.
        Text(
            text = char,
            color = color,
            style = TextStyle(
                fontFamily = family,
                fontSize = fontSize,
                lineHeight = fontSize,
                letterSpacing = 0.sp,
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ),
        )
    }
}
