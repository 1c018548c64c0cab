package br.com.obvaro.registroseguro.ui

import android.content.Context
import br.com.obvaro.registroseguro.Api
import br.com.obvaro.registroseguro.ErroApi
import br.com.obvaro.registroseguro.RegistroLocal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// apagado lá primeiro — o registro local de referência é o último a cair.
internal suspend fun limparRegistro(registro: RegistroLocal, voltar: () -> Unit, ctx: Context, id: String) {
    if (registro.estado == "enviado") {
        // 404 já conta como apagado.
        withContext(Dispatchers.IO) {
            runCatching { Api(ctx).apagar(id) }
                .onFailure { if (!(it is ErroApi && it.codigo == 404)) throw it }
        }
    }
    // Runs only after the server delete succeeded or returned 404; any other failure is rethrown,
    // so the local record stays.
    registro.apagar()
    voltar()
}
