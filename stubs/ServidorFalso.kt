// Stand-in of the app's server, which can't be had here: an HTTP server on 127.0.0.1, at a free
// port, serving exactly the calls that Api makes, with its state in memory. It keeps accounts and
// tokens, receives the segments, verifies their hashes, writes the PDF report of what it verified
// (it transcribes and analyses nothing) and keeps the lawyer-share consent.
package br.com.obvaro.registroseguro.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.json.JSONArray
import org.json.JSONObject

class ServidorFalso : AutoCloseable {
    private class Falha(val codigo: Int, mensagem: String) : Exception(mensagem)
    private class Resposta(val codigo: Int, val corpo: ByteArray, val tipo: String = "application/json")
    private class Conta(val id: String) {
        var renovacao = ""
        var retencaoDias = 365
    }
    private class Registro(val dono: Conta, val manifesto: JSONObject) {
        val segmentos = HashMap<Int, ByteArrayOutputStream>()
        var lex: JSONObject? = null
    }

    private val contas = HashMap<String, Conta>()
    private val acessos = HashMap<String, Pair<Conta, Long>>()
    private val registros = HashMap<String, Registro>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val base = "http://127.0.0.1:${http.address.port}"

    /** Bytes of segments received so far. */
    @Volatile var recebidos = 0L
        private set

    init {
        http.createContext("/") { ex ->
            val r = try {
                synchronized(this) { atender(ex) }
            } catch (e: Falha) {
                json(JSONObject().put("erro", e.message), e.codigo)
            } catch (e: Exception) {
                json(JSONObject().put("erro", e.toString()), 400)
            }
            ex.responseHeaders.add("Content-Type", r.tipo)
            ex.sendResponseHeaders(r.codigo, if (r.corpo.isEmpty()) -1 else r.corpo.size.toLong())
            ex.responseBody.use { it.write(r.corpo) }
        }
        http.start()
    }

    override fun close() = http.stop(0)

    private fun json(o: JSONObject, codigo: Int = 200) = Resposta(codigo, o.toString().toByteArray())

    private fun atender(ex: HttpExchange): Resposta {
        val p = ex.requestURI.path.removePrefix("/api/").split("/")
        val metodo = ex.requestMethod
        val corpo = ex.requestBody.readBytes()
        val entrada by lazy { if (corpo.isEmpty()) JSONObject() else JSONObject(String(corpo)) }
        when ("$metodo ${p.joinToString("/")}") {
            "GET hora" -> return json(JSONObject().put("ms", System.currentTimeMillis()))
            "POST conta/registrar" -> return emitir(Conta(UUID.randomUUID().toString()).also { contas[it.id] = it })
            "POST conta/renovar" -> return emitir(
                contas.values.find { it.renovacao == entrada.optString("renovacao") }
                    ?: throw Falha(401, "renovação desconhecida"),
            )
        }
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val conta = acessos[token]?.takeIf { it.second > System.currentTimeMillis() }?.first
            ?: throw Falha(401, "acesso inválido ou vencido")
        if (p[0] == "conta") return when (metodo) {
            "PATCH" -> {
                conta.retencaoDias = entrada.getInt("retencao_dias")
                json(JSONObject().put("retencao_dias", conta.retencaoDias))
            }
            "DELETE" -> {
                registros.values.removeIf { it.dono === conta }
                acessos.values.removeIf { it.first === conta }
                contas.remove(conta.id)
                json(JSONObject().put("apagado", true))
            }
            else -> json(
                JSONObject().put("usuario_id", conta.id).put("retencao_dias", conta.retencaoDias).put(
                    "registros",
                    JSONArray(registros.values.filter { it.dono === conta }.map { status(it).put("manifesto", it.manifesto).put("lex", it.lex) }),
                ),
            )
        }
        if (p.size == 1 && metodo == "POST") {
            val id = entrada.getString("id")
            if (id in registros) return json(JSONObject().put("erro", "registro já existe").put("id", id), 409)
            registros[id] = Registro(conta, entrada)
            return json(JSONObject().put("id", id), 201)
        }
        val reg = registros[p[1]]?.takeIf { it.dono === conta } ?: throw Falha(404, "registro não encontrado")
        return when ("$metodo ${p.drop(2).joinToString("/")}") {
            "GET " -> json(status(reg))
            "DELETE " -> {
                registros.remove(p[1])
                json(JSONObject().put("apagado", true))
            }
            "GET verificar" -> json(verificar(reg))
            "GET relatorio" -> Resposta(200, relatorio(reg), "application/pdf")
            "POST advogado" -> {
                if (!entrada.optBoolean("aceite")) throw Falha(400, "sem aceite")
                val caso = "lex-" + UUID.randomUUID().toString().take(8)
                reg.lex = JSONObject().put("criado_em", Instant.now().toString()).put("lex_caso_id", caso)
                    .put("versao_termo", entrada.getString("versao_termo")).put("escopo", entrada.getJSONObject("escopo"))
                json(JSONObject().put("redirecionar", "$base/lex/casos/$caso").put("lex_caso_id", caso))
            }
            "POST advogado/revogar" -> {
                reg.lex ?: throw Falha(404, "nada a revogar")
                reg.lex = null
                json(JSONObject().put("revogado", true))
            }
            else -> segmento(reg, p[3].toInt(), metodo, ex.requestURI.query, corpo)
        }
    }

    private fun emitir(conta: Conta): Resposta {
        val acesso = UUID.randomUUID().toString()
        conta.renovacao = UUID.randomUUID().toString()
        acessos[acesso] = conta to System.currentTimeMillis() + 3_600_000
        return json(
            JSONObject().put("usuario_id", conta.id).put("acesso", acesso)
                .put("renovacao", conta.renovacao).put("expira_em_s", 3600),
        )
    }

    private fun declarados(reg: Registro): List<JSONObject> =
        reg.manifesto.optJSONArray("segmentos")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.orEmpty()

    /** GET tells the bytes held; PUT ?offset=N appends at N, or answers 409 with the offset held. */
    private fun segmento(reg: Registro, ordem: Int, metodo: String, query: String?, corpo: ByteArray): Resposta {
        declarados(reg).find { it.getInt("ordem") == ordem } ?: throw Falha(404, "segmento não declarado")
        val dados = reg.segmentos.getOrPut(ordem) { ByteArrayOutputStream() }
        if (metodo == "PUT") {
            val offset = query?.removePrefix("offset=")?.toIntOrNull() ?: throw Falha(400, "sem offset")
            if (offset != dados.size()) {
                return json(JSONObject().put("erro", "offset diferente").put("offset", dados.size()), 409)
            }
            dados.write(corpo)
            recebidos += corpo.size
        }
        return json(JSONObject().put("offset", dados.size()))
    }

    private fun status(reg: Registro): JSONObject {
        val completo = declarados(reg).all { reg.segmentos[it.getInt("ordem")]?.size() == it.getInt("tamanho") }
        return JSONObject().put("id", reg.manifesto.getString("id"))
            .put("status", if (completo) "pronto" else "recebendo")
            .put("lex", reg.lex?.let { JSONObject().put("criado_em", it["criado_em"]).put("lex_caso_id", it["lex_caso_id"]) })
    }

    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    /** Recomputes each segment's SHA-256 and the manifest hash, against what the app declared. */
    private fun verificar(reg: Registro): JSONObject {
        val segs = declarados(reg).map {
            val hash = sha256(reg.segmentos[it.getInt("ordem")]?.toByteArray() ?: ByteArray(0))
            JSONObject().put("ordem", it.getInt("ordem")).put("sha256", hash).put("confere", hash == it.getString("sha256"))
        }
        val manifesto = sha256(segs.joinToString("\n") { it.getString("sha256") }.toByteArray()) ==
            reg.manifesto.optString("manifesto_hash")
        return JSONObject().put("segmentos", JSONArray(segs)).put("manifesto_confere", manifesto)
            .put("confere", manifesto && segs.all { it.getBoolean("confere") })
    }

    private fun relatorio(reg: Registro): ByteArray {
        val v = verificar(reg)
        val m = reg.manifesto
        val linhas = mutableListOf(
            "Relatório técnico preliminar", "",
            "Registro: ${m.getString("id")}",
            "Início: ${m.optString("inicio_utc")}   Fim: ${m.optString("fim_utc")}",
            "Duração: ${m.optLong("duracao_ms")} ms", "",
        )
        val segs = v.getJSONArray("segmentos")
        for (i in 0 until segs.length()) {
            val s = segs.getJSONObject(i)
            val tamanho = reg.segmentos[s.getInt("ordem")]?.size() ?: 0
            linhas += "Segmento ${s.getInt("ordem")}: $tamanho bytes, " + if (s.getBoolean("confere")) "confere" else "NÃO confere"
            linhas += "  SHA-256 ${s.getString("sha256")}"
        }
        linhas += listOf(
            "Hash do manifesto: " + if (v.getBoolean("manifesto_confere")) "confere" else "NÃO confere",
            "  ${m.optString("manifesto_hash")}", "",
            "Resultado: " + if (v.getBoolean("confere")) "íntegro" else "divergente", "",
            "Este relatório só confere o que o servidor recebeu: não transcreve nem analisa o áudio.",
        )
        return PDDocument().use { doc ->
            val pagina = PDPage().also { doc.addPage(it) }
            PDPageContentStream(doc, pagina).use { c ->
                c.beginText()
                c.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 10f)
                c.setLeading(14f)
                c.newLineAtOffset(40f, 750f)
                linhas.forEach { c.showText(it); c.newLine() }
                c.endText()
            }
            ByteArrayOutputStream().also { doc.save(it) }.toByteArray()
        }
    }
}
