package br.com.obvaro.registroseguro.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import br.com.obvaro.registroseguro.Api
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Envia as opções escolhidas para o caso [id] ([Api.advogado]) e, em sucesso, tenta abrir o link
 * `redirecionar` da resposta e chama [voltar]. Mantém o estado de "enviando" em [enviando] e exibe
 * a mensagem de erro num Toast em caso de falha.
 */
internal suspend fun advogadoEnviar(
  ctx: Context,
  voltar: () -> Unit,
  enviando: MutableState<Boolean>,
  relatorio: MutableState<Boolean>,
  transcricao: MutableState<Boolean>,
  audio: MutableState<Boolean>,
  local: MutableState<Boolean>,
  id: String,
) {
  // Cleared in finally, so the flag resets on success and on failure.
  enviando.value = true
  try {
    val opcoes = JSONObject()
      .put("relatorio", relatorio.value)
      .put("transcricao", transcricao.value)
      .put("audio", audio.value)
      .put("localizacao", local.value)
    // Any failure here skips the success toast, the link and voltar.
    val resposta = withContext(Dispatchers.IO) { Api(ctx).advogado(id, opcoes) }
    Toast.makeText(ctx, "Caso enviado.", Toast.LENGTH_SHORT).show()
    // A missing link or no app to open it is swallowed, so the send still counts and voltar runs.
    runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(resposta.getString("redirecionar")))) }
    voltar()
  } catch (e: CancellationException) {
    throw e
  } catch (e: Exception) {
    Toast.makeText(ctx, e.message ?: "Falhou", Toast.LENGTH_LONG).show()
  } finally {
    enviando.value = false
  }
}
