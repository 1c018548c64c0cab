/*
 * Key function that returns null for any item it receives.
 */
package br.com.obvaro.registroseguro.ui

object ListaItemChaveNula : (Any) -> Any? {
    override fun invoke(p1: Any) = null
}
