package br.com.obvaro.registroseguro.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

/** Conteúdo de um cartão de [Detalhe]: [texto] em monoespaço 12 sp. Sem lógica. */
@Composable
internal fun ColumnScope.DetalheTextoMonoespaco(texto: String) {
  // Monospace keeps characters aligned in columns across lines; 12 sp fits more per line.
  Text(texto, fontFamily = FontFamily.Monospace, fontSize = 12.sp)
}
