/*
 * Maps a list index to the type computed for that item.
 */
package br.com.obvaro.registroseguro.ui

class ListaItemTipo(val tipo: (Any) -> Any?, val itens: List<Any>) : (Int) -> Any? {
    override fun invoke(p1: Int) = tipo(itens.get(p1))
}
