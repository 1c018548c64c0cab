package br.com.obvaro.registroseguro.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

/** Conteúdo do cartão "Enviado à Lex" de [Detalhe]: data formatada e identificador do caso. Sem lógica. */
@Composable
internal fun ColumnScope.DetalheEnvioLex(lex: JSONObject) {
  // optString gives empty text instead of throwing for missing keys, so absent fields print blank.
  Text("Enviado à Lex em ${dataLocal(lex.optString("criado_em"))} (caso ${lex.optString("lex_caso_id")}).")
}
