/*
 * Picks a fixed dark or light Material 3 palette from the system dark-mode setting and wraps
 * content in it. Vermelho is exported separately for use outside the scheme.
 */
package br.com.obvaro.registroseguro.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val Vermelho = Color(0xFFD64545)

/**
 * Surface matches background, so screens and surfaces share one dark tone.
 */
private val Escuro: ColorScheme = darkColorScheme(
    primary = Color(0xFF7FA8FF),
    onPrimary = Color(0xFF0B1A33),
    secondary = Color(0xFF9FB0C8),
    background = Color(0xFF0E1726),
    onBackground = Color(0xFFE8EEF7),
    surface = Color(0xFF0E1726),
    onSurface = Color(0xFFE8EEF7),
    surfaceVariant = Color(0xFF16223A),
    onSurfaceVariant = Color(0xFFB5C3D8),
    error = Color(0xFFFF8A80),
)
/**
 * No error color is set here, so the default light error color of lightColorScheme applies.
 */
private val Claro: ColorScheme = lightColorScheme(
    primary = Color(0xFF1F4FBF),
    onPrimary = Color.White,
    secondary = Color(0xFF4A5A70),
    background = Color(0xFFF5F7FB),
    onBackground = Color(0xFF0E1726),
    surface = Color(0xFFF5F7FB),
    onSurface = Color(0xFF0E1726),
    surfaceVariant = Color(0xFFE6ECF5),
    onSurfaceVariant = Color(0xFF3B4A60),
)

@Composable
fun Tema(conteudo: @Composable () -> Unit) {
    MaterialTheme(colorScheme = if (isSystemInDarkTheme()) Escuro else Claro, content = conteudo)
}
