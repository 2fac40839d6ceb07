/*
 * Builds the app's Material 3 theme from two fixed colour schemes and a typography that puts the
 * serif family on headline and larger title styles. ProperMotionTheme picks Dark or Light from the
 * system dark-mode setting and passes that scheme and the typography to MaterialTheme, so
 * composables inside it read these values through MaterialTheme. No dynamic colour is used, so the
 * palette does not change with the device wallpaper.
 */
package app.norsalio

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily

// The "proper motion" palette.
private val Light = lightColorScheme(
    primary = Color(0xFF185FA5),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD6E4F5),
    onPrimaryContainer = Color(0xFF0E3A66),
    secondary = Color(0xFF4A6380),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFE7EEF6),
    onSecondaryContainer = Color(0xFF1E4E80),
    tertiary = Color(0xFF8A5E12),
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFF5E9CF),
    onTertiaryContainer = Color(0xFF7A5410),
    background = Color(0xFFFAF8F3),        // warm cream
    onBackground = Color(0xFF1D1D1B),
    surface = Color(0xFFFAF8F3),
    onSurface = Color(0xFF1D1D1B),
    surfaceVariant = Color(0xFFEFEBE2),
    onSurfaceVariant = Color(0xFF5F5E5A),
    surfaceTint = Color(0xFF185FA5),
    outline = Color(0xFF8C8A83),
    outlineVariant = Color(0xFFE8E3D8),
    surfaceContainer = Color(0xFFF3F0E8),
    surfaceContainerHigh = Color(0xFFEEEAE1),
    surfaceContainerHighest = Color(0xFFFFFFFF),
    surfaceContainerLow = Color(0xFFF7F4EE),
    surfaceContainerLowest = Color(0xFFFFFFFF),
)

/**
 * Sets the same roles as Light. Roles left out of both, such as the error and inverse colours,
 * take the library's defaults. Its surface containers get darker from Highest down to Lowest.
 */
private val Dark = darkColorScheme(
    primary = Color(0xFF85B7EB),
    onPrimary = Color(0xFF0E2236),
    primaryContainer = Color(0xFF1F3A57),
    onPrimaryContainer = Color(0xFFD6E4F5),
    secondary = Color(0xFFA9CBEF),
    onSecondary = Color(0xFF0E2236),
    secondaryContainer = Color(0xFF1F2D3D),
    onSecondaryContainer = Color(0xFFA9CBEF),
    tertiary = Color(0xFFE8C77A),
    onTertiary = Color(0xFF2A2005),
    tertiaryContainer = Color(0xFF3A311C),
    onTertiaryContainer = Color(0xFFE8C77A),
    background = Color(0xFF1A1A19),
    onBackground = Color(0xFFF0EFEC),
    surface = Color(0xFF1A1A19),
    onSurface = Color(0xFFF0EFEC),
    surfaceVariant = Color(0xFF34332F),
    onSurfaceVariant = Color(0xFFB4B2A9),
    surfaceTint = Color(0xFF85B7EB),
    outline = Color(0xFF8A877F),
    outlineVariant = Color(0xFF34332F),
    surfaceContainer = Color(0xFF242422),
    surfaceContainerHigh = Color(0xFF2A2A27),
    surfaceContainerHighest = Color(0xFF2C2C29),
    surfaceContainerLow = Color(0xFF1F1F1D),
    surfaceContainerLowest = Color(0xFF141413),
)

// Serif display type for headlines and titles.
private val Type: Typography = Typography().run {
    // FontFamily.Serif is the platform's generic serif, so no font file is bundled.
    val serif = FontFamily.Serif
    // Only the family changes. Sizes, weights and line heights stay at the Material defaults, and
    // the titleSmall, body, label and display styles keep the default family.
    copy(
        headlineLarge = headlineLarge.copy(fontFamily = serif),
        headlineMedium = headlineMedium.copy(fontFamily = serif),
        headlineSmall = headlineSmall.copy(fontFamily = serif),
        titleLarge = titleLarge.copy(fontFamily = serif),
        titleMedium = titleMedium.copy(fontFamily = serif),
    )
}

@Composable
fun ProperMotionTheme(content: @Composable () -> Unit) {
    // The colour scheme follows isSystemInDarkTheme as it is read during composition.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) Dark else Light,
        typography = Type,
        content = content,
    )
}
