package br.com.obvaro.registroseguro.ui

import android.app.Activity
import android.content.Context
import android.widget.Toast
import br.com.obvaro.registroseguro.Ajustes
import br.com.obvaro.registroseguro.Registros
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Apaga a conta no servidor (se houver), todos os registros deste aparelho e os ajustes, e recria a tela. */
suspend fun apagarTudo(ajustes: Ajustes, context: Context) {
    // Apaga primeiro a CONTA no servidor e, só depois, os registros locais.
    // Se o servidor falhar, nada é apagado aqui e o usuário é avisado.
    runCatching {
        // A blank renewal token means there is no server account, so only local data is cleared.
        if (ajustes.tokenRenovacao.isNotBlank()) withContext(Dispatchers.IO) { apagarContaIo(context) }
        // This runs only after the server deletion returns without throwing.
        Registros.todos(context).forEach { it.apagar() }
        ajustes.limparTudo()
        // Recria a tela para refletir o estado limpo.
        (context as? Activity)?.recreate()
    }.onFailure {
        if (it is CancellationException) throw it
        Toast.makeText(context, "Sem conexão: nada foi apagado. Tente de novo.", Toast.LENGTH_LONG).show()
    }
}
