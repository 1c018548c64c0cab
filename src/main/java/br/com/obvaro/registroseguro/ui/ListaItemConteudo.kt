/*
 * Draws one clickable card for the record at index i. The card shows the start time from the
 * record's meta in bold, then the duration and label in a muted colour. Tapping the card passes
 * the record's id to abrir.
 */
package br.com.obvaro.registroseguro.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import br.com.obvaro.registroseguro.RegistroLocal

@Composable
internal fun ListaItemConteudo(scope: LazyItemScope, i: Int, itens: List<RegistroLocal>, abrir: (String) -> Unit) {
        val local = itens[i]
        val meta = local.meta()
        // The click lambda is remembered per abrir and record, so it is rebuilt only when one of
        // them changes.
        val clicar = remember(abrir, local) { { abrir(local.id) } }
        Cartao(Modifier.clickable(onClick = clicar)) {
            Text(dataLocal(meta.optString("inicio_utc")), fontWeight = FontWeight.Bold)
            Text(
                "${duracaoTexto(meta.optLong("duracao_ms"))} · ${rotuloDe(local)}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
