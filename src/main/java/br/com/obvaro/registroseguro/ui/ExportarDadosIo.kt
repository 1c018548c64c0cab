package br.com.obvaro.registroseguro.ui

import android.content.Context
import br.com.obvaro.registroseguro.Api

/** Baixa do servidor os seus dados exportados. */
suspend fun exportarDadosIo(ctx: Context): ByteArray = Api(ctx).exportar()
