package br.com.obvaro.registroseguro.ui

import android.content.Context
import br.com.obvaro.registroseguro.Api
import org.json.JSONObject

/** Revoga o caso [id] ([Api.revogar]) e devolve o JSON da resposta. */
internal suspend fun detalheRevogar(context: Context, id: String): JSONObject = Api(context).revogar(id)
