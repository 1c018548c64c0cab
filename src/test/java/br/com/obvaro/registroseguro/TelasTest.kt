/*
 * Screen tests of MainActivity, driven through Tela by visible text: unlock, first use, list and
 * detail, report, sharing with a lawyer, deletion, settings, and opening a record from an intent.
 * abrir builds a new activity and Tela, first accepting terms version 1 unless told not to, and
 * fechar tears everything down after each test. enviado adds one Envio pass so the server holds
 * the record, and iniciada reads back the activity the app started.
 */
package br.com.obvaro.registroseguro

import android.app.Application
import android.content.Intent
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.FileProvider
import br.com.obvaro.registroseguro.stubs.Aparelho
import br.com.obvaro.registroseguro.ui.Textos
import br.com.obvaro.registroseguro.ui.advogadoEnviar
import br.com.obvaro.registroseguro.ui.dataLocal
import android.os.Looper
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class TelasTest {
    @get:Rule val aparelho = Aparelho()
    private val ctx: Application = RuntimeEnvironment.getApplication()
    private lateinit var atividade: ActivityController<MainActivity>
    private lateinit var tela: Tela

    private fun abrir(aceito: Boolean = true, registro: String? = null) {
        if (aceito) Ajustes(ctx).termosAceitosVersao = "1"
        atividade = Robolectric.buildActivity(MainActivity::class.java, Intent(ctx, MainActivity::class.java).putExtra("registro", registro)).setup()
        tela = Tela(atividade.get())
    }

    /**
     * Compose keeps the main Choreographer of the sandbox's first test: end with no frame pending,
     * or the next test's screen never recomposes. FileProvider keeps the first test's folders.
     */
    @After
    fun fechar() {
        atividade.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    }

    /** A próxima activity que o app iniciou. */
    private fun iniciada(): Intent {
        var i: Intent? = null
        // Polls until the app starts an activity; nextStartedActivity removes it, so each start is
        // read once.
        tela.esperar { shadowOf(atividade.get()).nextStartedActivity?.also { i = it } != null }
        return i!!
    }

    private fun enviado(): RegistroLocal = registroGravado(ctx).also { Envio.executar(ctx) }
    /**
     * The screens show a record's start time through dataLocal, so the tests find records by that
     * string.
     */
    private fun data(r: RegistroLocal) = dataLocal(r.meta().getString("inicio_utc"))

    @Test
    fun desbloqueio() {
        abrir()
        tela.ver("Registrar")
        Ajustes(ctx).biometria = true
        abrir()
        // With biometrics on, a new activity opens the prompt first.
        assertNotNull(atividade.get().supportFragmentManager.findFragmentByTag("androidx.biometric.BiometricFragment"))
        // One round to settle; then Registrar must stay hidden until authentication succeeds.
        tela.esperar { true }
        assertNull(tela.achar("Registrar"))
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        tela.ver("Registrar")
        // Going to the background and back must lock the screen again.
        atividade.pause().stop().start().resume()
        tela.esperar { true }
        assertNull(tela.achar("Registrar"))
    }

    @Test
    fun primeiroUso() {
        abrir(aceito = false)
        tela.ver(Textos.AVISO_GRAVACAO)
        tela.tocar("Termos de uso")
        tela.ver("Termos de uso — versão 1")
        // Back from the terms returns to the first-use screen, where the accept button is.
        atividade.get().onBackPressedDispatcher.onBackPressed()
        tela.tocar("Li e aceito os termos")
        tela.ver("Meus registros")
        assertEquals("1", Ajustes(ctx).termosAceitosVersao)
    }

    @Test
    fun listaMaisNovoPrimeiroEDetalhe() {
        val antigo = registroGravado(ctx, "2026-01-05T10:00:00.000Z")
        val novo = registroGravado(ctx, "2026-03-05T10:00:00.000Z")
        abrir()
        tela.tocar("Meus registros")
        tela.ver(data(antigo))
        // The newer record must sit higher, that is, have a smaller top in root coordinates.
        assertTrue(tela.achar(data(novo))!!.boundsInRoot.top < tela.achar(data(antigo))!!.boundsInRoot.top)
        tela.tocar(data(novo))
        tela.ver("Autoverificação: íntegro")
    }

    @Test
    fun relatorioSalvoEAberto() {
        val r = enviado()
        abrir(registro = r.id)
        tela.tocar("Relatório (PDF)")
        // The started intent carries the real one in EXTRA_INTENT, as a chooser from
        // Intent.createChooser does; the inner intent views the PDF.
        val ver = iniciada().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW, ver.action)
        assertEquals("application/pdf", ver.type)
        // The report must also be saved under cacheDir/relatorios and start with the %PDF header.
        val pdf = File(ctx.cacheDir, "relatorios/relatorio-${r.id}.pdf").readBytes()
        assertEquals("%PDF", String(pdf, 0, 4))
    }

    @Test
    fun compartilhaComAdvogadoERevoga() {
        val r = enviado()
        abrir(registro = r.id)
        tela.tocar("Achar advogado")
        tela.tocar("Áudio original")
        tela.tocar("Enviar e abrir a Lex")
        // The link ServidorFalso returns points under its /lex/ path.
        assertTrue(iniciada().dataString!!.startsWith(aparelho.servidor.base + "/lex/"))
        tela.ver("Enviado à Lex em")
        // The server's export must hold the consent as sent: audio chosen above, transcription
        // left off.
        val escopo = JSONObject(String(Api(ctx).exportar())).getJSONArray("registros").getJSONObject(0)
            .getJSONObject("lex").getJSONObject("escopo")
        assertEquals(true, escopo.getBoolean("audio"))
        assertEquals(false, escopo.getBoolean("transcricao"))
        tela.tocar("Revogar")
        // ServidorFalso puts lex as null once revoked, and org.json's put with null removes the
        // key, so has("lex") becomes false.
        tela.esperar { !Api(ctx).status(r.id).has("lex") }
        // Leaving the screen mid-send cancels it with no error toast.
        val avisos = ShadowToast.shownToastCount()
        val s = mutableStateOf(false)
        // cancel() cancels runBlocking's own job first, so advogadoEnviar runs already cancelled
        // and must throw without showing a toast.
        assertThrows(CancellationException::class.java) { runBlocking { cancel(); advogadoEnviar(ctx, {}, s, s, s, s, s, r.id) } }
        assertEquals(avisos, ShadowToast.shownToastCount())
    }

    @Test
    fun apagaNoServidorEDepoisAqui() {
        val r = enviado()
        abrir(registro = r.id)
        tela.tocar("Apagar")
        // The test waits for the local copy to go, then expects the server's copy to be gone too.
        tela.esperar { Registros.pegar(ctx, r.id) == null }
        assertEquals(404, assertThrows(ErroApi::class.java) { Api(ctx).status(r.id) }.codigo)
    }

    @Test
    fun ajustesRetencaoExportacaoEApagarTudo() {
        registroGravado(ctx)
        abrir()
        tela.tocar("Ajustes")
        tela.escrever("365", "30")
        tela.tocar("Salvar retenção")
        tela.esperar { Ajustes(ctx).retencaoDias == 30 }
        // The new retention must reach the server as well.
        assertEquals(30, JSONObject(String(Api(ctx).exportar())).getInt("retencao_dias"))
        tela.tocar("Exportar meus dados")
        assertEquals("application/json", iniciada().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type)
        val acesso = Ajustes(ctx).tokenAcesso
        tela.tocar("Apagar tudo")
        // Tela searches the dialog first, so this hits the dialog's Apagar and not Apagar tudo
        // behind it, which also contains the text.
        tela.tocar("Apagar")
        tela.esperar { Registros.todos(ctx).isEmpty() && Ajustes(ctx).tokenAcesso.isEmpty() }
        // Puts back the old token with no expiry, so Api uses it without renewing; the server has
        // deleted the account and answers 401.
        Ajustes(ctx).apply { tokenAcesso = acesso; tokenAcessoExpira = Long.MAX_VALUE }
        assertEquals(401, assertThrows(ErroApi::class.java) { Api(ctx).exportar() }.codigo)
    }

    @Test
    fun abreRegistroPedidoPorIntent() {
        val primeiro = registroGravado(ctx, "2026-01-05T10:00:00.000Z")
        val segundo = registroGravado(ctx, "2026-03-05T10:00:00.000Z")
        abrir(registro = primeiro.id)
        tela.ver(data(primeiro))
        // A new intent to the running activity must switch it to the second record.
        atividade.newIntent(Intent().putExtra("registro", segundo.id))
        tela.ver(data(segundo))
        tela.ver("Autoverificação: íntegro")
    }
}
