/*
 * Tests of the account, upload, notification and error paths against the ServidorFalso that the
 * Aparelho rule starts for each test. Records come from registroGravado. The tests call Api and
 * Envio.executar directly, then check the server's byte counter and answers, the stored tokens and
 * the notifications posted.
 */
package br.com.obvaro.registroseguro

import android.app.Application
import android.app.NotificationManager
import android.app.job.JobInfo
import android.app.job.JobScheduler
import br.com.obvaro.registroseguro.stubs.Aparelho
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EnvioTest {
    @get:Rule val aparelho = Aparelho()
    private val ctx: Application = RuntimeEnvironment.getApplication()
    private val avisos = ctx.getSystemService(NotificationManager::class.java)

    @Test
    fun appCriaCanaisEAgendaEnvio() {
        assertEquals(NotificationManager.IMPORTANCE_MIN, avisos.getNotificationChannel("registro_discreto").importance)
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, avisos.getNotificationChannel(App.CANAL_AVISOS).importance)
        // The test calls nothing before this, so exactly one job must already be pending.
        val job = ctx.getSystemService(JobScheduler::class.java).allPendingJobs.single()
        assertEquals(Envio::class.java.name, job.service.className)
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.networkType)
    }

    @Test
    fun contaRegistraRenovaERecaiEmContaNovaSoNo401() {
        val a = Ajustes(ctx)
        Api(ctx).exportar()
        val id = a.usuarioId
        assertTrue(id.isNotBlank())
        val acesso = a.tokenAcesso
        // An expiry of 0 makes the stored access token stale and forces a renewal on the next
        // call.
        a.tokenAcessoExpira = 0
        Api(ctx).exportar()
        assertEquals(id, a.usuarioId)
        assertNotEquals(acesso, a.tokenAcesso)
        aparelho.servidor.close()
        a.tokenAcessoExpira = 0
        // With the server closed, the renewal fails with IOException, and the account id must
        // survive that failure.
        assertThrows(IOException::class.java) { Api(ctx).exportar() }
        assertEquals(id, a.usuarioId)
        // before() starts an empty ServidorFalso and points api.base at it. That server doesn't
        // know the stored renewal token and answers 401, and only then may the app register a new
        // account.
        aparelho.before()
        Api(ctx).exportar()
        assertNotEquals(id, a.usuarioId)
    }

    @Test
    fun enviaRetomandoDoOffsetDoServidor() {
        val r = registroGravado(ctx)
        val api = Api(ctx)
        // Um envio cortado no meio: o servidor já tem a primeira parte do segmento 1.
        api.criarRegistro(r.meta().put("id", r.id))
        api.enviarParte(r.id, 1, 0, r.lerSegmento(r.segmentos()[0]), 0, 65_536)
        Envio.executar(ctx)
        assertEquals("enviado", r.estado)
        // Both segments exactly once: 65 536 bytes sent here plus 134 464 sent by Envio. The
        // server counts only bytes written at the offset it already holds.
        assertEquals(200_000L, aparelho.servidor.recebidos)
        assertTrue(api.verificar(r.id).getBoolean("confere"))
    }

    @Test
    fun avisaUmaVezQuandoORelatorioFicaPronto() {
        val r = registroGravado(ctx)
        Envio.executar(ctx)
        // A second pass with the report already ready must not post another notification, hence
        // single() below.
        Envio.executar(ctx)
        // In ServidorFalso, "pronto" means every declared segment arrived at its declared size.
        assertEquals("pronto", r.statusServidor)
        val aviso = shadowOf(avisos).allNotifications.single()
        assertEquals(App.CANAL_AVISOS, aviso.channelId)
        val abrir = shadowOf(aviso.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, abrir.component?.className)
        assertEquals(r.id, abrir.getStringExtra("registro"))
    }

    @Test
    fun errosDaApiE409() {
        val api = Api(ctx)
        val r = registroGravado(ctx)
        api.criarRegistro(r.meta().put("id", r.id))
        // A repeated create must give the server's 409 body as the result, not throw.
        assertEquals("registro já existe", api.criarRegistro(r.meta().put("id", r.id)).getString("erro"))
        val e = assertThrows(ErroApi::class.java) { api.status("nenhum") }
        assertEquals(404, e.codigo)
        assertEquals("registro não encontrado", e.message)
        val mudo = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Answers 503 with no body on every path, at a port the system picked.
        mudo.createContext("/") { it.sendResponseHeaders(503, -1); it.close() }
        mudo.start()
        System.setProperty("api.base", "http://127.0.0.1:${mudo.address.port}")
        // With no error body to read, the expected message is just the status code.
        assertEquals("erro 503", assertThrows(ErroApi::class.java) { Api(ctx).horaServidor() }.message)
        mudo.stop(0)
    }
}
