/*
 * Tests of recording through each trigger the app offers: the in-app toggle, the Quick Settings
 * tile, the widget and the volume buttons. They also cover recovery of a recording left open and
 * the local self-check. The main looper is paused, so time moves only through passar, and
 * MicrofoneFalso turns that time into segment bytes. Every start reaches the service as an intent,
 * which entregar hands to the one ServiceController built per test; the tile and the widget go
 * first through AcionarActivity, which acionar creates.
 */
package br.com.obvaro.registroseguro

import android.Manifest
import android.app.Application
import android.appwidget.AppWidgetManager
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.media.VolumeProvider
import android.media.session.MediaSession
import android.os.Looper
import android.widget.TextView
import br.com.obvaro.registroseguro.stubs.Aparelho
import java.io.File
import java.time.Duration
import kotlin.experimental.xor
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class GravacaoTest {
    @get:Rule val aparelho = Aparelho()
    private val ctx: Application = RuntimeEnvironment.getApplication()
    private val servico = Robolectric.buildService(GravacaoService::class.java).create()

    private fun passar(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Abre a AcionarActivity que o app pediu e entrega ao serviço o que ela mandou. */
    private fun acionar() {
        val intent = shadowOf(ctx).nextStartedActivity
        assertEquals(AcionarActivity::class.java.name, intent.component?.className)
        Robolectric.buildActivity(AcionarActivity::class.java, intent).create()
        entregar(servico)
    }

    @Before
    fun aceitar() {
        // Terms and microphone permission are given up front, so no test stops at consent or at
        // the permission check.
        Ajustes(ctx).termosAceitosVersao = "1"
        shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @Test
    fun gravaPeloAppEmSegmentosCifrados() {
        AcionarActivity.alternar(ctx)
        entregar(servico)
        assertTrue(GravacaoService.rodando)
        // Two full segments and 20 s into a third, so stopping here yields the 3 segments checked
        // below.
        passar(2 * GravacaoService.SEGMENTO_MS + 20_000)
        AcionarActivity.alternar(ctx)
        entregar(servico)
        assertFalse(GravacaoService.rodando)
        val r = Registros.todos(ctx).single()
        assertEquals("gravado", r.estado)
        assertEquals(3, r.segmentos().size)
        // Each segment's declared sha256 must match the hash of the bytes lerSegmento returns.
        r.segmentos().forEach { assertEquals(it.getString("sha256"), Cadeia.sha256(r.lerSegmento(it))) }
        assertTrue(r.verificarLocal().first)
        assertTrue(r.pasta.list()!!.none { it.endsWith(".m4a") })
        // The test takes -1 as an unbroken event chain.
        assertEquals(-1, Cadeia.conferir(r.eventos()))
        assertNull(Registros.ativo(ctx))
    }

    @Test
    fun ladrilhoIniciaEPara() {
        val tile = Robolectric.buildService(AtalhoTile::class.java).create().get()
        // The first click starts and the second stops; onStartListening lets the tile refresh its
        // label before each check.
        for (gravando in listOf(true, false)) {
            tile.onClick()
            acionar()
            tile.onStartListening()
            assertEquals(gravando, GravacaoService.rodando)
            assertEquals(if (gravando) "Parar registro" else "Registrar", tile.qsTile.label)
        }
    }

    @Test
    fun widgetMostraEstadoEAciona() {
        val widgets = shadowOf(AppWidgetManager.getInstance(ctx))
        val id = widgets.createWidget(WidgetGravar::class.java, R.layout.widget_gravar)
        // Text and colour are what the widget shows before its click; gravando is the state that
        // must hold after that click.
        for ((gravando, texto, cor) in listOf(Triple(true, "Registrar", 0xFF1F4FBF), Triple(false, "Parar", 0xFFB3261E))) {
            val v = widgets.getViewFor(id)
            assertEquals(texto, v.findViewById<TextView>(R.id.widget_texto).text)
            // 0xFF1F4FBF is above Int.MAX_VALUE, so Kotlin types it as Long; toInt() gives the
            // signed ARGB value the drawable reports.
            assertEquals(cor.toInt(), (v.findViewById<android.view.View>(R.id.widget_botao).background as GradientDrawable).color!!.defaultColor)
            v.findViewById<android.view.View>(R.id.widget_botao).performClick()
            acionar()
            assertEquals(gravando, GravacaoService.rodando)
        }
    }

    @Test
    fun botoesDeVolumeNoModoPronto() {
        Ajustes(ctx).atalhoVolume = true
        Prontidao.garantir(ctx)
        entregar(servico)
        assertTrue(GravacaoService.pronto)
        // Reads the private sessao and the framework's mVolumeProvider by field name, so the test
        // can press volume keys directly.
        val sessao = ReflectionHelpers.getField<MediaSession>(servico.get(), "sessao")
        val volume = ReflectionHelpers.getField<VolumeProvider>(sessao, "mVolumeProvider")
        // A press 2 s after another doesn't start a recording; the next press, right after, does.
        // Five seconds later two quick presses stop it, and the record ends "gravado".
        volume.onAdjustVolume(AudioManager.ADJUST_LOWER)
        passar(2_000)
        volume.onAdjustVolume(AudioManager.ADJUST_LOWER)
        assertFalse(GravacaoService.rodando)
        volume.onAdjustVolume(AudioManager.ADJUST_LOWER)
        assertTrue(GravacaoService.rodando)
        passar(5_000)
        repeat(2) { volume.onAdjustVolume(AudioManager.ADJUST_LOWER) }
        assertFalse(GravacaoService.rodando)
        assertEquals("gravado", Registros.todos(ctx).single().estado)
        servico.destroy()
        assertFalse(GravacaoService.pronto)
    }

    @Test
    fun recuperaOrfao10sDepoisDeAppIniciar() {
        // A record left as if the process died mid-recording: state gravando, marked active, and a
        // 500-byte unfinished file.
        val r = Registros.novo(ctx, "orfao")
        r.alterar { it.put("estado", "gravando").put("inicio_utc", agoraUtc()) }
        Registros.marcarAtivo(ctx, r.id)
        r.arquivoTemporario(1).writeBytes(ByteArray(500))
        // Still untouched at 9 s; the test expects recovery only once 10 s have passed.
        passar(9_000)
        assertEquals("gravando", r.estado)
        passar(1_000)
        // The only segment was unfinished and is discarded, so the record ends "vazio" and is no
        // longer active.
        assertEquals("vazio", r.estado)
        assertFalse(r.arquivoTemporario(1).exists())
        assertEquals(listOf("segmento_incompleto_descartado", "encerrado_pelo_sistema", "parada"), r.eventos().map { it.tipo })
        assertNull(Registros.ativo(ctx))
    }

    @Test
    fun segmentoCurtoEAlteracoesNaAutoverificacao() {
        val r = Registros.novo(ctx, "x")
        r.arquivoTemporario(1).writeBytes(ByteArray(31))
        // A 31-byte file is refused and logged as an empty segment.
        assertFalse(r.fecharSegmento(1, 10))
        assertEquals("segmento_vazio_descartado", r.eventos().single().tipo)
        r.arquivoTemporario(2).writeBytes(Random.nextBytes(100))
        assertTrue(r.fecharSegmento(2, 10))
        Registros.finalizar(r, 0)
        assertTrue(r.verificarLocal().first)
        val enc = r.arquivoCifrado(2)
        val original = enc.readBytes()
        // Flips the low bit of byte 20 of the encrypted file; it is restored below, so the log
        // check stands alone.
        enc.writeBytes(original.copyOf().also { it[20] = it[20] xor 1 })
        assertEquals(false to "segmentos alterados: 1", r.verificarLocal())
        enc.writeBytes(original)
        val log = File(r.pasta, "eventos.jsonl")
        // Editing the log's text must break the chain, and the test expects the break to be
        // reported at event 2.
        log.writeText(log.readText().replace("seg-2", "seg-9"))
        assertEquals(false to "log quebrado no evento 2", r.verificarLocal())
    }
}
