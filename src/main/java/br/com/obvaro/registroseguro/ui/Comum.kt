package br.com.obvaro.registroseguro.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Card
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import br.com.obvaro.registroseguro.RegistroLocal
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Cartão de largura total com o [content] em coluna. */
@Composable
fun Cartao(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Card(modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

/** Linha com [texto] e um interruptor; tocar em qualquer ponto da linha alterna. */
@Composable
fun Opcao(texto: String, ligado: Boolean, aoMudar: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().toggleable(ligado, role = Role.Switch, onValueChange = aoMudar),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(texto, Modifier.weight(1f))
        Switch(ligado, null)
    }
}

/** Data e hora locais de um instante UTC em ISO 8601; o que não for data volta como veio. */
fun dataLocal(utc: String): String = runCatching {
    DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm").format(Instant.parse(utc).atZone(ZoneId.systemDefault()))
}.getOrDefault(utc)

/** Duração como m:ss, ou h:mm:ss a partir de uma hora. */
fun duracaoTexto(ms: Long): String {
    val s = ms / 1000
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}

/** Situação do registro em palavras. */
fun rotuloDe(registro: RegistroLocal): String = when (registro.estado) {
    "gravando" -> "Gravando"
    "gravado" -> "Aguardando envio"
    "vazio" -> "Sem áudio"
    "enviado" -> if (registro.statusServidor == "pronto") "Relatório pronto" else "Enviado"
    else -> registro.estado
}
