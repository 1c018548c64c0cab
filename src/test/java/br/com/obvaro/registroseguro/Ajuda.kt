/*
 * Test helpers: registroGravado builds a closed record on disk, entregar hands the app's queued
 * service intents to a ServiceController, and Tela finds and drives Compose nodes by their text.
 * Tela keeps no nodes between calls: each lookup walks the showing dialog's window first, then the
 * activity's. esperar is Tela's only clock, and tocar and escrever wait through it before they
 * act.
 */
package br.com.obvaro.registroseguro

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.core.view.children
import java.time.Duration
import java.util.UUID
import kotlin.random.Random
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Um registro fechado como o serviço o deixa: dois segmentos cifrados, eventos, manifesto. */
fun registroGravado(ctx: Context, inicioUtc: String = agoraUtc()): RegistroLocal {
    // A random UUID as id, so two calls in one test give two separate records.
    val r = Registros.novo(ctx, UUID.randomUUID().toString())
    r.alterar { it.put("estado", "gravando").put("inicio_utc", inicioUtc) }
    for (n in 1..2) {
        // Two segments of 100 000 random bytes each, so a full upload moves 200 000 bytes, the
        // total EnvioTest expects.
        r.arquivoTemporario(n).writeBytes(Random.nextBytes(100_000))
        r.fecharSegmento(n, 60_000)
    }
    Registros.finalizar(r, System.currentTimeMillis())
    return r
}

/** Entrega ao serviço os intents que o app mandou para ele, como o sistema faria. */
fun entregar(servico: ServiceController<GravacaoService>) {
    val app = shadowOf(RuntimeEnvironment.getApplication())
    // nextStartedService removes the intent it returns, so each intent is delivered once; the loop
    // ends on the first null.
    while (true) servico.withIntent(app.nextStartedService ?: return).startCommand(0, 0)
}

/** Lê e toca a tela Compose pela semântica, andando o looper principal e o tempo real. */
class Tela(private val atividade: Activity) {
    /**
     * Depth-first search for the first view that is a RootForTest, where Compose exposes its
     * semantics; null when the window holds no Compose content.
     */
    private fun raiz(v: View): RootForTest? =
        v as? RootForTest ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull { raiz(it) }

    /** The open dialog's window first, then the activity's. */
    private fun raizes() = listOfNotNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window, atividade.window)
        .mapNotNull { raiz(it.decorView) }

    /**
     * Merged nodes (true), so a button's text and its OnClick sit on the same node, as tocar
     * needs.
     */
    private fun nos() = raizes().flatMap { it.semanticsOwner.getAllSemanticsNodes(true) }

    /**
     * Substring match over Text and EditableText, so ver("Enviado à Lex em") finds a line that
     * goes on with a date; Text may be absent, hence orEmpty.
     */
    private fun com(texto: String) = nos().filter { n ->
        (n.config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)))
            .any { texto in it.text }
    }

    fun achar(texto: String): SemanticsNode? = com(texto).firstOrNull()

    /**
     * 500 rounds give 10 s of looper time (500 × 20 ms), plus real sleep that lets calls on other
     * threads, such as those to the local server, finish.
     */
    fun esperar(condicao: () -> Boolean) {
        repeat(500) {
            // Compose asks for a new layout through a redraw, which Robolectric doesn't run.
            raizes().forEach { (it as View).requestLayout() }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // Checked only after a round, so esperar { true } just lays out and idles once,
            // settling the screen before an absence check.
            if (condicao()) return
            Thread.sleep(10)
        }
        fail("a tela não chegou lá: " + nos().map { it.config.getOrNull(SemanticsProperties.Text) } + ShadowToast.getTextOfLatestToast())
    }

    fun ver(texto: String) = esperar { achar(texto) != null }

    fun tocar(texto: String) {
        // Looked up anew on each call, since a node found before the wait can belong to an earlier
        // composition.
        val clicavel = { com(texto).firstOrNull { SemanticsActions.OnClick in it.config } }
        esperar { clicavel() != null }
        clicavel()!!.config[SemanticsActions.OnClick].action!!()
    }

    fun escrever(atual: String, novo: String) {
        ver(atual)
        // SetText replaces the whole text; atual only locates the field, so escrever("365", "30")
        // turns 365 into 30.
        achar(atual)!!.config[SemanticsActions.SetText].action!!(AnnotatedString(novo))
    }
}
