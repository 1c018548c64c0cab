package br.com.obvaro.registroseguro

import java.security.MessageDigest

/**
 * Eventos em cadeia de hash: cada evento carrega o hash do anterior, então apagar ou
 * reordenar qualquer entrada rompe tudo que vem depois.
 */
object Cadeia {
    /**
     * The genesis hash is 64 zeros, the length of a hex SHA-256, so it stands in for the previous
     * hash of the first event.
     */
    val GENESE = "0".repeat(64)

    fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    fun sha256(texto: String): String = sha256(texto.toByteArray(Charsets.UTF_8))

    fun hashEvento(anterior: String, seq: Int, tipo: String, momento: String, dados: String): String =
        sha256("$anterior|$seq|$tipo|$momento|$dados")

    /** Um elo da cadeia. */
    data class Evento(
        val seq: Int,
        val tipo: String,
        val momentoUtc: String,
        val dados: String,
        val hashAnterior: String,
        val hash: String,
    )

    fun novo(anterior: Evento?, tipo: String, dados: String, momento: String): Evento {
        // Numbering starts at 1 and goes up by one for each link.
        val seq = (anterior?.seq ?: 0) + 1
        val ant = anterior?.hash ?: GENESE
        return Evento(seq, tipo, momento, dados, ant, hashEvento(ant, seq, tipo, momento, dados))
    }

    /** Índice do primeiro evento quebrado, ou -1 se a cadeia está íntegra. */
    fun conferir(eventos: List<Evento>): Int {
        var ant = GENESE
        eventos.forEachIndexed { i, e ->
            if (e.seq != i + 1 || e.hashAnterior != ant) return i
            if (hashEvento(ant, e.seq, e.tipo, e.momentoUtc, e.dados) != e.hash) return i
            ant = e.hash
        }
        return -1
    }

    fun hashManifesto(hashesSegmentos: List<String>): String =
        sha256(hashesSegmentos.joinToString("\n"))
}
