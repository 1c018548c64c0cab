package br.com.obvaro.registroseguro.ui

import android.content.Context
import br.com.obvaro.registroseguro.Api
import br.com.obvaro.registroseguro.Registros

// Consulta ao servidor o status dos registros enviados que ainda não estão prontos.
internal fun sincronizarStatus(ctx: Context) {
    val api = Api(ctx)
    // A failed status call is swallowed; that record keeps its old status and is queried again
    // next sync.
    Registros.todos(ctx)
        .filter { it.estado == "enviado" && it.statusServidor != "pronto" }
        .forEach { reg ->
            runCatching { api.status(reg.id) }.onSuccess { resposta ->
                reg.alterar { it.put("status_servidor", resposta.optString("status")) }
            }
        }
}
