/*
 * The screens the UI can show; the data classes carry a record id or a title and body.
 */
package br.com.obvaro.registroseguro.ui

sealed class Tela {
    data object Inicio : Tela()
    data object Lista : Tela()

    data class Detalhe(val id: String) : Tela()
    data class Advogado(val id: String) : Tela()
    data object Ajustes : Tela()
    data class Texto(val titulo: String, val corpo: String) : Tela()
}
