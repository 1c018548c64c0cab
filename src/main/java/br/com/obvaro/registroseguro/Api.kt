/*
 * Sends requests to a server whose base URL comes from the "api.base" system property, falling
 * back to a fixed default. Each request is opened by abrir and read by ler, which returns the body
 * or throws ErroApi for statuses of 400 and above other than 409. json adds an optional JSON body
 * and parses the reply. token() keeps the access token that Ajustes stores until it expires, and
 * then renews it or registers a new account. Public methods either return parsed JSON or raw bytes
 * for the report and export routes.
 */
package br.com.obvaro.registroseguro

import android.content.Context
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Cliente da API. Renova o token sozinho, quando preciso, e não trata o 409 como erro.
 */
class Api(ctx: Context) {
    private val ajustes = Ajustes(ctx.applicationContext)
    /**
     * Trailing slashes are removed because every path passed in starts with "/", so the joined URL
     * would otherwise contain "//".
     */
    private val base = System.getProperty("api.base", "https://api.example").trimEnd('/')

    private fun abrir(caminho: String, metodo: String, token: String?): HttpURLConnection {
        val c = URL(base + caminho).openConnection() as HttpURLConnection
        c.requestMethod = metodo
        c.connectTimeout = 15_000
        c.readTimeout = 60_000
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        return c
    }
    /** Lê a resposta. 409 vem devolvido aos chamadores. */
    private fun ler(c: HttpURLConnection): ByteArray {
        val codigo = c.responseCode
        // Statuses below 400 are read from inputStream and all others from errorStream; a null
        // stream gives an empty array.
        val corpo = (if (codigo < 400) c.inputStream else c.errorStream)
            ?.use { it.readBytes() } ?: ByteArray(0)
        if (codigo >= 400 && codigo != 409)
            // The message is the body's "erro" field when the body parses as JSON and the field is
            // not blank; otherwise it is "erro 503" for status 503.
            throw ErroApi(codigo, runCatching { JSONObject(String(corpo)).optString("erro") }
                .getOrNull().orEmpty().ifBlank { "erro $codigo" })
        return corpo
    }
    private fun json(metodo: String, caminho: String, corpo: JSONObject? = null, auth: Boolean = true): JSONObject {
        // With auth = false no Authorization header is sent; the renew and register routes use
        // this, so token() does not call itself for those requests.
        val c = abrir(caminho, metodo, if (auth) token() else null)
        if (corpo != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(corpo.toString().toByteArray()) }
        }
        val dados = ler(c)
        // An empty body, such as a 409 with no content, becomes an empty JSONObject instead of a
        // parse error.
        return if (dados.isEmpty()) JSONObject() else JSONObject(String(dados))
    }

    /** Renova o token antes de expirar, e registra uma conta nova se não houver
     *  nada renovável. */
    @Synchronized
    private fun token(): String {
        if (ajustes.tokenAcesso.isNotBlank() &&
            System.currentTimeMillis() < ajustes.tokenAcessoExpira) return ajustes.tokenAcesso
        // If the stored renewal token is blank, this yields null, and the elvis operator goes
        // straight to registration.
        val renovado = ajustes.tokenRenovacao.takeIf { it.isNotBlank() }?.let {
            runCatching {
                json("POST", "/api/conta/renovar", JSONObject().put("renovacao", it), auth = false)
            }.getOrElse {
                // Só cai para uma conta nova se a recusa for 401; recusa de rede não
                // pode descartar a identidade renovável.
                if (it !is ErroApi || it.codigo != 401) throw it
                // Returning null here makes the elvis operator below register a new account.
                null
            }
        } ?: json("POST", "/api/conta/registrar", JSONObject(), auth = false)
        // The object stored here comes from either the renew or the register response, and both
        // must contain all four keys read by guardar.
        guardar(renovado)
        return ajustes.tokenAcesso
    }

    private fun guardar(t: JSONObject) {
        ajustes.usuarioId = t.getString("usuario_id")
        ajustes.tokenAcesso = t.getString("acesso")
        ajustes.tokenRenovacao = t.getString("renovacao")
        // For example, expira_em_s = 3600 stores an expiry 3540 s from now. A value of 60 or less
        // stores an expiry at or before now, so the next call renews again.
        ajustes.tokenAcessoExpira = System.currentTimeMillis() +
            (t.getLong("expira_em_s") - 60) * 1000 // 60 s de folga
    }

    @Throws(JSONException::class)
    fun horaServidor(): Long = json("GET", "/api/hora", auth = false).getLong("ms")

    fun criarRegistro(dados: JSONObject): JSONObject = json("POST", "/api/registros", dados)

    fun offset(id: String, ordem: Int): JSONObject =
        json("GET", "/api/registros/$id/segmentos/$ordem")

    /** Envia os bytes de [bytes] entre [de] e [ate] para a posição [offset]. */
    @Throws(IOException::class, JSONException::class)
    fun enviarParte(id: String, ordem: Int, offset: Int, bytes: ByteArray, de: Int, ate: Int): JSONObject {
        // The token is fetched directly because this body is raw audio, not JSON.
        val c = abrir("/api/registros/$id/segmentos/$ordem?offset=$offset", "PUT", token())
        c.doOutput = true
        c.setRequestProperty("Content-Type", "audio/mp4")
        // This is the byte count from de up to but not including ate; for example, de = 100 and
        // ate = 612 sends 512 bytes.
        val len = ate - de
        c.setFixedLengthStreamingMode(len)
        c.outputStream.use { it.write(bytes, de, len) }
        return JSONObject(String(ler(c)))
    }

    fun status(id: String): JSONObject = json("GET", "/api/registros/$id")

    fun verificar(id: String): JSONObject = json("GET", "/api/registros/$id/verificar")

    /**
     * The report comes back as raw bytes, and a 409 body is returned the same way as a success.
     */
    fun relatorio(id: String): ByteArray = ler(abrir("/api/registros/$id/relatorio", "GET", token()))

    fun apagar(id: String): JSONObject = json("DELETE", "/api/registros/$id")

    /** Dá o consentimento para o advogado, restrito ao [escopo]. */
    fun advogado(id: String, escopo: JSONObject): JSONObject = json(
        "POST", "/api/registros/$id/advogado",
        JSONObject()
            .put("aceite", true)
            .put("versao_termo", "consentimento-lex-v1")
            .put("escopo", escopo),
    )

    fun revogar(id: String): JSONObject = json("POST", "/api/registros/$id/advogado/revogar", JSONObject())

    // --- conta ---

    fun retencao(dias: Int): JSONObject =
        json("PATCH", "/api/conta", JSONObject().put("retencao_dias", dias))

    fun exportar(): ByteArray = ler(abrir("/api/conta/exportar", "GET", token()))

    fun apagarConta(): JSONObject = json("DELETE", "/api/conta")
}
