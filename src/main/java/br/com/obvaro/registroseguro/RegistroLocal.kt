package br.com.obvaro.registroseguro

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Um registro no aparelho: uma pasta com
 * - meta.json          → estado e segmentos
 * - eventos.jsonl      → cadeia hash da linha do tempo
 * - seg-N.m4a          → segmento em claro (enquanto está sendo gravado)
 * - seg-N.enc          → segmento fechado, cifrado
 *
 * O meta é gravado via temporário + rename; as escritas são serializadas
 * no monitor do objeto.
 */
class RegistroLocal(val pasta: File) {

    private val arqMeta = File(pasta, "meta.json")
    private val arqEventos = File(pasta, "eventos.jsonl")

    val id: String get() = pasta.name

    /**
     * A missing meta yields an empty object, so segmentos() returns an empty list.
     */
    fun meta(): JSONObject =
        if (arqMeta.exists()) JSONObject(arqMeta.readText()) else JSONObject()

    @Synchronized
    fun salvarMeta(m: JSONObject) {
        val tmp = File(pasta, "meta.json.tmp")
        tmp.writeText(m.toString())
        // The rename within the same folder replaces meta.json in one step, so readers see the old
        // or the new content, never a half-written file.
        tmp.renameTo(arqMeta)
    }

    /** Atualiza campos do meta de forma serializada. */
    @Synchronized
    fun alterar(f: (JSONObject) -> Unit) {
        // meta is read, changed and saved under one monitor, so concurrent alterar calls cannot
        // lose each other's fields.
        val m = meta()
        f(m)
        salvarMeta(m)
    }

    val estado: String get() = meta().optString("estado")
    val statusServidor: String get() = meta().optString("status_servidor", "")

    fun eventos(): List<Cadeia.Evento> =
        if (!arqEventos.exists()) emptyList()
        else arqEventos.readLines().filter { it.isNotBlank() }.map {
            val j = JSONObject(it)
            Cadeia.Evento(
                j.getInt("seq"), j.getString("tipo"), j.getString("momento_utc"),
                j.getString("dados"), j.getString("hash_anterior"), j.getString("hash"),
            )
        }

    /** Acrescenta um evento à cadeia (append-only). */
    @Synchronized
    fun evento(tipo: String, dados: String = "{}") {
        // The last event is re-read under the lock, so each new event links to the hash actually
        // written last.
        val ev = Cadeia.novo(eventos().lastOrNull(), tipo, dados, agoraUtc())
        arqEventos.appendText(
            JSONObject()
                .put("seq", ev.seq).put("tipo", ev.tipo)
                .put("momento_utc", ev.momentoUtc).put("dados", ev.dados)
                .put("hash_anterior", ev.hashAnterior).put("hash", ev.hash)
                .toString() + "\n",
        )
    }

    fun segmentos(): List<JSONObject> =
        meta().optJSONArray("segmentos")?.let { arr -> (0 until arr.length()).map { arr.getJSONObject(it) } }
            ?: emptyList()

    /** Arquivo em claro do segmento (grava aqui). */
    fun arquivoTemporario(ordem: Int): File = File(pasta, "seg-$ordem.m4a")

    /** Arquivo cifrado do segmento. */
    fun arquivoCifrado(ordem: Int): File = File(pasta, "seg-$ordem.enc")

    /**
     * Fecha um segmento recém-encerrado: calcula o hash dos bytes em claro
     * e cifra. Retorna false (e descarta) se o arquivo não existe ou é curto
     * demais — não entra no manifesto.
     */
    fun fecharSegmento(ordem: Int, duracaoMs: Long): Boolean {
        val tmp = arquivoTemporario(ordem)
        // Files under 32 bytes count as empty and are dropped.
        if (!tmp.exists() || tmp.length() < 32) {
            tmp.delete()
            evento("segmento_vazio_descartado", jsonDe("arquivo" to "seg-$ordem"))
            return false
        }
        val claro = tmp.readBytes()
        // The hash is taken over the plain bytes, before encryption, so verification compares it
        // with the decrypted content.
        val sha = Cadeia.sha256(claro)
        Cofre.cifrarArquivo(tmp, arquivoCifrado(ordem))
        var ordemSeg = 0
        alterar { m ->
            val arr = m.optJSONArray("segmentos") ?: JSONArray().also { a -> m.put("segmentos", a) }
            // ordem counts only kept segments, while arquivo keeps the file number. If seg-1 is
            // discarded and seg-2 kept, the entry is ordem 1, arquivo 2.
            ordemSeg = arr.length() + 1
            arr.put(
                JSONObject()
                    .put("ordem", ordemSeg).put("arquivo", ordem).put("sha256", sha)
                    .put("tamanho", claro.size).put("duracao_ms", duracaoMs),
            )
        }
        evento(
            "segmento_fechado",
            jsonDe(
                "ordem" to ordemSeg,
                "arquivo" to "seg-$ordem",
                "sha256" to sha,
                "bytes" to claro.size,
                "duracao_ms" to duracaoMs,
            ),
        )
        return true
    }

    /** Lê o segmento cifrado em claro. */
    fun lerSegmento(seg: JSONObject): ByteArray =
        Cofre.decifrar(arquivoCifrado(seg.getInt("arquivo")).readBytes())

    /**
     * Autoverificação local: hash de cada segmento decifrado contra o manifesto,
     * recomposição do hash consolidado e re-verificação da cadeia de eventos.
     */
    fun verificarLocal(): Pair<Boolean, String> {
        val segs = segmentos()
        val alterados = segs.filterNot {
            // A read or decryption failure marks the segment as altered instead of throwing.
            runCatching { Cadeia.sha256(lerSegmento(it)) == it.getString("sha256") }.getOrDefault(false)
        }
        val hashConsolidado = Cadeia.hashManifesto(segs.map { it.getString("sha256") })
        val hashOk = hashConsolidado == meta().optString("manifesto_hash")
        // -1 means the chain is intact; otherwise this is a 0-based index, reported as 1-based
        // below.
        val quebra = Cadeia.conferir(eventos())
        val ok = alterados.isEmpty() && hashOk && quebra == -1
        val detalhe = if (ok) "${segs.size} segmento(s) conferem; log íntegro"
        else listOfNotNull(
            if (alterados.isNotEmpty()) "segmentos alterados: " + alterados.joinToString { it.getInt("ordem").toString() } else null,
            if (!hashOk) "hash consolidado não confere" else null,
            if (quebra != -1) "log quebrado no evento ${quebra + 1}" else null,
        ).joinToString("; ")
        return ok to detalhe
    }

    /** Apaga a pasta inteira do registro. */
    fun apagar(): Boolean = pasta.deleteRecursively()
}
