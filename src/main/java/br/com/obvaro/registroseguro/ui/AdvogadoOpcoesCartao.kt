package br.com.obvaro.registroseguro.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Conteúdo do cartão de opções da tela Advogado: os [Opcao]s de relatório, transcrição, áudio
 * original e — só se [temLocal] — localização. Sem lógica de envio.
 */
@Composable
internal fun ColumnScope.AdvogadoOpcoesCartao(
  temLocal: Boolean,
  relatorio: MutableState<Boolean>,
  transcricao: MutableState<Boolean>,
  audio: MutableState<Boolean>,
  local: MutableState<Boolean>,
) {
  // Each toggle writes straight back into the caller's state.
  Opcao("Relatório (PDF com resumo e indícios)", relatorio.value) { relatorio.value = it }
  Opcao("Transcrição completa", transcricao.value) { transcricao.value = it }
  Opcao("Áudio original", audio.value) { audio.value = it }
  // Without a location the toggle is hidden, but local keeps its value and advogadoEnviar still
  // sends it as localizacao.
  if (temLocal) Opcao("Localização da gravação", local.value) { local.value = it }
}
