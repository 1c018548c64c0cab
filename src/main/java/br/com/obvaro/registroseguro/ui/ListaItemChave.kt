/*
 * Maps a list index to the key computed for that item.
 */
package br.com.obvaro.registroseguro.ui

class ListaItemChave(val chave: (Any) -> Any, val itens: List<Any>) : (Int) -> Any {
    override fun invoke(p1: Int) = chave(itens.get(p1))
}
