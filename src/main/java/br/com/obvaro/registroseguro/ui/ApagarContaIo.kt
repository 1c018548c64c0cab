package br.com.obvaro.registroseguro.ui

import android.content.Context
import br.com.obvaro.registroseguro.Api
import org.json.JSONObject

/**
 * Apaga a CONTA no servidor. Depois disso o app apaga os registros LOCAIS (ver [apagarTudo]).
 */
suspend fun apagarContaIo(ctx: Context): JSONObject = Api(ctx).apagarConta()
