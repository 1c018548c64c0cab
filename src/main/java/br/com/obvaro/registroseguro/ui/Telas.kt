package br.com.obvaro.registroseguro.ui

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import br.com.obvaro.registroseguro.Ajustes
import br.com.obvaro.registroseguro.Api
import br.com.obvaro.registroseguro.Prontidao
import br.com.obvaro.registroseguro.RegistroLocal
import br.com.obvaro.registroseguro.Registros
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Roda a ação fora da composição; uma falha vira Toast. */
@Composable
private fun acoes(): (suspend () -> Unit) -> Unit {
    val ctx = LocalContext.current
    val escopo = rememberCoroutineScope()
    return { f ->
        escopo.launch {
            try { f() } catch (e: CancellationException) { throw e } catch (e: Exception) { Toast.makeText(ctx, e.message ?: "Falhou", Toast.LENGTH_LONG).show() }
        }
    }
}

@Composable
internal fun Lista(ir: (Tela) -> Unit) {
    val ctx = LocalContext.current
    var itens by remember { mutableStateOf(Registros.todos(ctx)) }
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) { sincronizarStatus(ctx) }
        itens = Registros.todos(ctx)
    }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { Titulo("Meus registros") }
        if (itens.isEmpty()) item { Text("Nenhum registro ainda.") }
        items(itens.size, ListaItemChave({ (it as RegistroLocal).id }, itens), ListaItemTipo(ListaItemChaveNula, itens)) { i ->
            ListaItemConteudo(this, i, itens) { ir(Tela.Detalhe(it)) }
        }
    }
}

@Composable
internal fun Detalhe(id: String, ir: (Tela) -> Unit, voltar: () -> Unit) = Pagina {
    val ctx = LocalContext.current
    val acao = acoes()
    val reg = remember(id) { Registros.pegar(ctx, id) }
    if (reg == null) {
        Text("Registro não encontrado.")
        return@Pagina
    }
    val meta = remember(id) { reg.meta() }
    val (integro, detalhe) = remember(id) { reg.verificarLocal() }
    var status by remember(id) { mutableStateOf<JSONObject?>(null) }
    var verificacao by remember(id) { mutableStateOf("") }
    val atualizar: suspend () -> Unit = { status = withContext(Dispatchers.IO) { detalheStatus(ctx, id) } }
    LaunchedEffect(id) { if (reg.estado == "enviado") atualizar() }

    Titulo(dataLocal(meta.optString("inicio_utc")))
    Text("${duracaoTexto(meta.optLong("duracao_ms"))} · ${rotuloDe(reg)}")
    Cartao {
        Text(if (integro) "Autoverificação: íntegro" else "Autoverificação: alterado", fontWeight = FontWeight.Bold)
        Text(detalhe)
    }
    Cartao { DetalheTextoMonoespaco(reg.eventos().joinToString("\n") { "${it.seq} ${it.momentoUtc} ${it.tipo} ${it.dados}" }) }
    status?.let { s ->
        Cartao {
            Text("Servidor: ${s.optString("status")}")
            if (verificacao.isNotEmpty()) Text(verificacao)
        }
        s.optJSONObject("lex")?.let { lex ->
            Cartao {
                DetalheEnvioLex(lex)
                OutlinedButton({ acao { withContext(Dispatchers.IO) { detalheRevogar(ctx, id) }; atualizar() } }) { Text("Revogar") }
            }
        }
    }
    if (reg.estado == "enviado") {
        Button({
            acao {
                val v = withContext(Dispatchers.IO) { Api(ctx).verificar(id) }
                verificacao = if (v.optBoolean("confere")) "O servidor confere os hashes." else "O servidor NÃO confere os hashes."
            }
        }, Modifier.fillMaxWidth()) { Text("Verificar no servidor") }
        Button({ acao { abrirRelatorio(ctx, id) } }, Modifier.fillMaxWidth()) { Text("Relatório (PDF)") }
        Button({ ir(Tela.Advogado(id)) }, Modifier.fillMaxWidth()) { Text("Achar advogado") }
    }
    OutlinedButton(
        { acao { limparRegistro(reg, voltar, ctx, id) } },
        Modifier.fillMaxWidth(),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = Vermelho),
    ) { Text("Apagar") }
}

/** Baixa o relatório para o cache "relatorios" e o abre como PDF. */
private suspend fun abrirRelatorio(ctx: Context, id: String) {
    val bytes = withContext(Dispatchers.IO) { Api(ctx).relatorio(id) }
    val arquivo = File(File(ctx.cacheDir, "relatorios").apply { mkdirs() }, "relatorio-$id.pdf").apply { writeBytes(bytes) }
    val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.arquivos", arquivo)
    val ver = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    ctx.startActivity(Intent.createChooser(ver, "Relatório"))
}

@Composable
internal fun Advogado(id: String, voltar: () -> Unit) = Pagina {
    val ctx = LocalContext.current
    val escopo = rememberCoroutineScope()
    val temLocal = remember(id) { Registros.pegar(ctx, id)?.meta()?.has("localizacao") == true }
    val enviando = remember { mutableStateOf(false) }
    val relatorio = remember { mutableStateOf(true) }
    val transcricao = remember { mutableStateOf(false) }
    val audio = remember { mutableStateOf(false) }
    val local = remember { mutableStateOf(false) }
    Titulo("Achar advogado")
    Cartao { AdvogadoOpcoesCartao(temLocal, relatorio, transcricao, audio, local) }
    Cartao { Text(Textos.CONSENTIMENTO_LEX) }
    Button(
        { escopo.launch { advogadoEnviar(ctx, voltar, enviando, relatorio, transcricao, audio, local, id) } },
        Modifier.fillMaxWidth(),
        enabled = !enviando.value,
    ) { AdvogadoBotaoTexto(enviando) }
}

@Composable
internal fun AjustesTela(ajustes: Ajustes, ir: (Tela) -> Unit) = Pagina {
    val ctx = LocalContext.current
    val acao = acoes()
    var biometria by remember { mutableStateOf(ajustes.biometria) }
    var atalho by remember { mutableStateOf(ajustes.atalhoVolume) }
    var dias by remember { mutableStateOf(ajustes.retencaoDias.toString()) }
    var confirmar by remember { mutableStateOf(false) }
    Titulo("Ajustes")
    Cartao {
        Opcao("Desbloquear com biometria", biometria) { biometria = it; ajustes.biometria = it }
        Opcao("Registrar pelos botões de volume (baixar duas vezes)", atalho) {
            atalho = it
            ajustes.atalhoVolume = it
            if (it) Prontidao.garantir(ctx)
        }
    }
    Cartao {
        OutlinedTextField(dias, { dias = it.filter(Char::isDigit) }, label = { Text("Retenção no servidor (dias)") })
        Button({
            acao {
                withContext(Dispatchers.IO) { Api(ctx).retencao(dias.toInt()) }
                ajustes.retencaoDias = dias.toInt()
                Toast.makeText(ctx, "Retenção salva.", Toast.LENGTH_SHORT).show()
            }
        }, enabled = dias.isNotEmpty()) { Text("Salvar retenção") }
    }
    OutlinedButton({ acao { compartilharExportacao(ctx) } }, Modifier.fillMaxWidth()) { Text("Exportar meus dados") }
    OutlinedButton({ confirmar = true }, Modifier.fillMaxWidth()) { Text("Apagar tudo") }
    LinksTermos(ir)
    if (confirmar) AlertDialog(
        onDismissRequest = { confirmar = false },
        confirmButton = { TextButton({ confirmar = false; acao { apagarTudo(ajustes, ctx) } }) { Text("Apagar") } },
        dismissButton = { TextButton({ confirmar = false }) { Text("Cancelar") } },
        title = { Text("Apagar tudo?") },
        text = { Text("A conta no servidor, os registros deste aparelho e os ajustes serão apagados.") },
    )
}
