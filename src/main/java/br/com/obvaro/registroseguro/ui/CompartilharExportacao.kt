/*
 * Downloads the user's exported data off the main thread, writes it to a cache file and opens the
 * system share chooser for it; any failure other than cancellation is shown as a toast.
 */
package br.com.obvaro.registroseguro.ui

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Exporta os seus dados (JSON) e abre o compartilhamento do sistema.
 */
suspend fun compartilharExportacao(context: Context) {
    runCatching {
        val bytes = withContext(Dispatchers.IO) { exportarDadosIo(context) }
        val dir = File(context.cacheDir, "relatorios").apply { mkdirs() }
        // The name is fixed, so each export overwrites the previous file.
        val arquivo = File(dir, "meus-dados.json").apply { writeBytes(bytes) }
        // If no FileProvider with this authority serves the file, getUriForFile throws and the
        // toast appears.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.arquivos", arquivo)
        // The read-permission flag lets the receiving app open the URI.
        val enviar = Intent(Intent.ACTION_SEND)
            .setType("application/json")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(enviar, "Exportar meus dados"))
    }.onFailure { if (it is CancellationException) throw it; Toast.makeText(context, it.message ?: "Falhou", Toast.LENGTH_LONG).show() }
}
