package br.com.obvaro.registroseguro.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import br.com.obvaro.registroseguro.AcionarActivity
import br.com.obvaro.registroseguro.Ajustes
import br.com.obvaro.registroseguro.GravacaoService

/** Versão dos termos que o primeiro uso aceita (Textos.TERMOS). */
private const val VERSAO_TERMOS = "1"

/**
 * Raiz da interface. Nada aparece enquanto [liberado] for falso. No primeiro uso mostra o aviso,
 * os termos e a permissão do microfone; depois navega entre as [Tela]s numa pilha, e voltar
 * desempilha. Um id em [abrirRegistro] abre o Detalhe dele e é consumido.
 */
@Composable
fun Raiz(liberado: Boolean, abrirRegistro: MutableState<String?>) {
    val ctx = LocalContext.current
    val ajustes = remember { Ajustes(ctx) }
    val pilha = remember { mutableStateListOf<Tela>(Tela.Inicio) }
    var aceito by remember { mutableStateOf(ajustes.termosAceitosVersao.isNotBlank()) }
    val ir: (Tela) -> Unit = { pilha.add(it) }
    val voltar: () -> Unit = { if (pilha.size > 1) pilha.removeAt(pilha.lastIndex) }
    LaunchedEffect(abrirRegistro.value) {
        abrirRegistro.value?.let { pilha.add(Tela.Detalhe(it)); abrirRegistro.value = null }
    }
    BackHandler(liberado && pilha.size > 1, voltar)
    Surface(Modifier.fillMaxSize()) {
        if (!liberado) return@Surface
        Column(Modifier.safeDrawingPadding()) {
            val tela = pilha.last()
            when {
                tela is Tela.Texto -> Pagina { Titulo(tela.titulo); Text(tela.corpo) }
                !aceito -> PrimeiroUso(ir) { ajustes.termosAceitosVersao = VERSAO_TERMOS; aceito = true }
                tela is Tela.Inicio -> Inicio(ir)
                tela is Tela.Lista -> Lista(ir)
                tela is Tela.Detalhe -> Detalhe(tela.id, ir, voltar)
                tela is Tela.Advogado -> Advogado(tela.id, voltar)
                tela is Tela.Ajustes -> AjustesTela(ajustes, ir)
            }
        }
    }
}

/** Uma tela que rola, com margens e espaço entre os itens. */
@Composable
internal fun Pagina(conteudo: @Composable ColumnScope.() -> Unit) = Column(
    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
    content = conteudo,
)

@Composable
internal fun Titulo(texto: String) = Text(texto, style = MaterialTheme.typography.headlineSmall)

@Composable
internal fun LinksTermos(ir: (Tela) -> Unit) {
    TextButton({ ir(Tela.Texto("Termos de uso", Textos.TERMOS)) }) { Text("Termos de uso") }
    TextButton({ ir(Tela.Texto("Política de privacidade", Textos.PRIVACIDADE)) }) { Text("Política de privacidade") }
}

@Composable
private fun PrimeiroUso(ir: (Tela) -> Unit, aceitar: () -> Unit) = Pagina {
    val ctx = LocalContext.current
    val micOk = remember {
        mutableStateOf(ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
    }
    // Os avisos de relatório pronto também pedem permissão (Android 13+).
    val pedir = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        micOk.value = it[Manifest.permission.RECORD_AUDIO] == true
    }
    Titulo("Registro Seguro")
    Cartao { Text(Textos.AVISO_GRAVACAO) }
    LinksTermos(ir)
    Text("O app precisa do microfone para gravar.")
    Button({ pedir.launch(arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)) }, enabled = !micOk.value) { OnboardingTextoBotao(micOk) }
    Button(aceitar, Modifier.fillMaxWidth()) { Text("Li e aceito os termos") }
}

@Composable
private fun Inicio(ir: (Tela) -> Unit) = Pagina {
    val ctx = LocalContext.current
    val rodando = GravacaoService.rodando
    Titulo("Registro Seguro")
    Button(
        { AcionarActivity.alternar(ctx) },
        Modifier.fillMaxWidth().height(72.dp),
        colors = if (rodando) ButtonDefaults.buttonColors(containerColor = Vermelho) else ButtonDefaults.buttonColors(),
    ) { Text(if (rodando) "Parar registro" else "Registrar") }
    Cartao { Text(Textos.AVISO_GRAVACAO) }
    Cartao { Text(Textos.AVISO_IA) }
    OutlinedButton({ ir(Tela.Lista) }, Modifier.fillMaxWidth()) { Text("Meus registros") }
    OutlinedButton({ ir(Tela.Ajustes) }, Modifier.fillMaxWidth()) { Text("Ajustes") }
}
