package br.com.obvaro.registroseguro.ui

import android.content.Context
import br.com.obvaro.registroseguro.Api
import org.json.JSONObject

/** Consulta `Api(context).status(id)`; devolve null se a consulta falhar. */
internal suspend fun detalheStatus(context: Context, id: String): JSONObject? =
  runCatching { Api(context).status(id) }.getOrNull()
