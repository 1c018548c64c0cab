/*
 * Stores each record in its own folder named by id under the app's no-backup storage, wraps it in
 * RegistroLocal, and keeps the active id in a separate text file. recuperarOrfao reads that marker
 * and closes a record still in state "gravando" when the service is neither running nor shutting
 * down. It logs and deletes leftover .m4a files, then calls finalizar, which writes the end time,
 * total duration, manifest hash and final state into the metadata.
 */
package br.com.obvaro.registroseguro

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/**
 * Formats epoch milliseconds as UTC with fixed width, e.g. 0 gives 1970-01-01T00:00:00.000Z. A new
 * SimpleDateFormat is built per call because instances are not thread-safe.
 */
fun agoraUtc(ms: Long = System.currentTimeMillis()): String {
    val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
    fmt.timeZone = TimeZone.getTimeZone("UTC")
    return fmt.format(Date(ms))
}

/** Monta JSON a partir de pares; valores nulos viram JSONObject.NULL. */
fun jsonDe(vararg pares: Pair<String, Any?>): String {
    val o = JSONObject()
    for ((k, v) in pares) o.put(k, v ?: JSONObject.NULL)
    return o.toString()
}

object Registros {
    fun raiz(ctx: Context): File =
        File(ctx.noBackupFilesDir, "registros").apply { mkdirs() }

    fun novo(ctx: Context, id: String): RegistroLocal =
        RegistroLocal(File(raiz(ctx), id).apply { mkdirs() })

    fun pegar(ctx: Context, id: String): RegistroLocal? {
        val d = File(raiz(ctx), id)
        return if (d.isDirectory) RegistroLocal(d) else null
    }

    /**
     * Only folders holding meta.json count as records. Sorting the inicio_utc strings works as
     * newest-first because the fixed-width UTC format orders lexically the same as in time. A null
     * listFiles result yields an empty list.
     */
    fun todos(ctx: Context): List<RegistroLocal> =
        raiz(ctx).listFiles()
            ?.filter { it.isDirectory && File(it, "meta.json").exists() }
            ?.map { RegistroLocal(it) }
            ?.sortedByDescending { it.meta().optString("inicio_utc") }
            ?: emptyList()

    private fun arqAtivo(ctx: Context) = File(ctx.noBackupFilesDir, "ativo.txt")
    fun marcarAtivo(ctx: Context, id: String?) {
        val f = arqAtivo(ctx)
        if (id == null) f.delete() else f.writeText(id)
    }
    /**
     * Returns null when the marker file is missing or holds only whitespace.
     */
    fun ativo(ctx: Context): String? =
        arqAtivo(ctx).takeIf { it.exists() }?.readText()?.trim()?.ifBlank { null }

    /** Recuperação: se o processo morreu gravando, fecha o registro órfão. */
    fun recuperarOrfao(ctx: Context) {
        // Leaves a live or stopping recording alone, so only a process that died mid-recording is
        // cleaned up.
        if (GravacaoService.rodando || GravacaoService.encerrando) return
        val id = ativo(ctx) ?: return
        val reg = pegar(ctx, id)
        if (reg != null && reg.estado == "gravando") {
            // Descarta os segmentos .m4a restantes na pasta, registrando cada um como evento.
            val m4as = reg.pasta.listFiles { f -> f.name.endsWith(".m4a") }
            m4as?.forEach { arq ->
                reg.evento(
                    "segmento_incompleto_descartado",
                    jsonDe(
                        "arquivo" to arq.name,
                        "bytes" to arq.length(),
                        "sha256" to Cadeia.sha256(arq.readBytes()),
                    )
                )
                arq.delete()
            }
            reg.evento("encerrado_pelo_sistema")
            finalizar(reg, System.currentTimeMillis())
        }
        // Clears the marker on every path that gets here, even when the record is missing or
        // already closed.
        marcarAtivo(ctx, null)
    }

    fun finalizar(r: RegistroLocal, fimMs: Long) {
        r.evento("parada")
        r.alterar { m ->
            val hashes = r.segmentos().map { it.getString("sha256") }
            m.put("fim_utc", agoraUtc(fimMs))
            // The duration is the sum of segment durations, not fimMs minus the start time.
            m.put("duracao_ms", r.segmentos().sumOf { it.getLong("duracao_ms") })
            m.put("manifesto_hash", Cadeia.hashManifesto(hashes))
            m.put("estado", if (hashes.isEmpty()) "vazio" else "gravado")
        }
    }
}
