/*
 * Button label that reads micOk, showing "Permitido" while it is true and "Permitir" otherwise; it
 * recomposes when micOk changes.
 */
package br.com.obvaro.registroseguro.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.OnboardingTextoBotao(micOk: MutableState<Boolean>) {
        Text(if (micOk.value) "Permitido" else "Permitir")
    }
