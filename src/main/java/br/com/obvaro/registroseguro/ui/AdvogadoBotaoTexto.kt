package br.com.obvaro.registroseguro.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Conteúdo do botão "Enviar e abrir a Lex": o rótulo troca para "Enviando…" enquanto [enviando] está
 * verdadeiro. Sem lógica do clique.
 */
@Composable
internal fun RowScope.AdvogadoBotaoTexto(
  enviando: MutableState<Boolean>,
) {
  // Reads enviando.value, so the label recomposes when advogadoEnviar sets or clears the flag.
  Text(if (enviando.value) "Enviando…" else "Enviar e abrir a Lex")
}
